/*
 * Gson fills this from the cluster key; it stays null when the JSON lacks that key.
 */
package com.evvofen.writer.app.ws.contextsynonyms.model;

import java.util.List;

/**
 * The synonyms (or antonyms) of the looked-up text for one part of speech.
 */
public class SynonymResult {
    private List<SynonymCluster> cluster;

    public List<SynonymCluster> getCluster() {
        return cluster;
    }
}
