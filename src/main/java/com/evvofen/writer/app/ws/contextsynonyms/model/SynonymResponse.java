/*
 * Gson fills the fields from the JSON keys of the same names, and an absent key leaves its field
 * null. Callers read the three lists by index: entry i of pos.desc pairs with entry i of results
 * and of antonyms.
 */
package com.evvofen.writer.app.ws.contextsynonyms.model;

import java.util.List;

/**
 * A contextual synonyms answer: the looked-up text, its parts of speech (pos.desc, codes such as
 * "n", "v", "adj", "adv") and, at the same index as each part of speech, its synonyms (results)
 * and antonyms.
 */
public class SynonymResponse {
    private String input;
    private Pos pos;
    private List<SynonymResult> results;
    private List<SynonymResult> antonyms;

    /**
     * Wraps the list because the JSON nests it as pos.desc.
     */
    public static class Pos {
        private List<String> desc;

        public List<String> getDesc() {
            return desc;
        }
    }

    public String getInput() {
        return input;
    }

    public Pos getPos() {
        return pos;
    }

    public List<SynonymResult> getResults() {
        return results;
    }

    public List<SynonymResult> getAntonyms() {
        return antonyms;
    }
}
