// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

import java.nio.ByteBuffer;

/** Gives the buffers that dictionary files are read into. */
public interface IBufferAllocator {
    ByteBuffer allocate(int size);
}
