package com.evvofen.writer.bi;

/**
 * Holder of four swipe counters. The fields are package-private, so only
 * com.evvofen.writer.bi can read them.
 */
public class SwipeDetails{
    int swipeCount ;
    int charCount ;
    int numOfUnidentified;
    int numOfCancellations;

    public SwipeDetails(int swipeCount, int charCount, int numOfUnidentified, int numOfCancellations) {
        this.swipeCount = swipeCount;
        this.charCount = charCount;
        this.numOfUnidentified = numOfUnidentified;
        this.numOfCancellations = numOfCancellations;
    }
}
