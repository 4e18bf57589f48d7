/*
 * Gson fills this entry of a SynonymResult cluster by field name: the synonym text and its two
 * flags, read only through getters.
 */
package com.evvofen.writer.app.ws.contextsynonyms.model;

/**
 * One synonym of a result, flagged when it is rude or colloquial.
 */
public class SynonymCluster {
    private String synonym;
    private boolean rude;
    private boolean colloquial;

    public String getSynonym() {
        return synonym;
    }

    public boolean isRude() {
        return rude;
    }

    public boolean isColloquial() {
        return colloquial;
    }
}
