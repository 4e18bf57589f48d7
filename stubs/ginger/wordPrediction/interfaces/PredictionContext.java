// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction.interfaces;

public class PredictionContext {
    public static final PredictionContext Default = new PredictionContext(FieldType.Text);

    private final FieldType iFieldType;

    public PredictionContext(FieldType fieldType) {
        iFieldType = fieldType;
    }

    public FieldType fieldType() {
        return iFieldType;
    }
}
