// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

import java.nio.ByteBuffer;

public class StandardBufferAllocator implements IBufferAllocator {
    @Override
    public ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size);
    }
}
