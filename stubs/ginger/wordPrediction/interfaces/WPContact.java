// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

/** A contact whose name and organization words are offered as completions. */
public class WPContact {
    private final String iName;
    private final String iOrganization;

    public WPContact(String name, String organization) {
        iName = name;
        iOrganization = organization;
    }

    public String getName() { return iName; }
    public String getOrganization() { return iOrganization; }
}
