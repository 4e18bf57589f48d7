/*
 * Holds a mistake's from/to range and a flag; sizeOf counts 4+4+1 = 9 bytes.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

public class Mistake {
    public int from;
    public int to;

    public boolean canAddToDict;

    public int sizeOf(){
        return 4 + 4 + 1;
    }
}
