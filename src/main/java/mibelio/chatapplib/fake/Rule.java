/*
 * Scores how closely a text matches the rule's input, using the Apache Commons Text Levenshtein
 * distance capped at 5 edits, so that ResponseGenerator can rank the rule's output.
 */
package mibelio.chatapplib.fake;

import android.util.Log;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class Rule {
    private final String input;
    private final String output;

    private static final LevenshteinDistance LEVENSHTEIN_DISTANCE =
            new LevenshteinDistance(5);

    public Rule(String input, String output) {
        this.input = input;
        this.output = output;
    }

    public String getOutput() {
        return output;
    }

    /**
     *
     * @param value the input text
     * @return score
     */
    public double getScore(String value) {
        if(value.isEmpty()){
            return 0.;
        }
        String low_input = input.toLowerCase();
        String low_value = value.toLowerCase();
        if (input.equals(value)) {
            return 2.;
        }
        // With the threshold of 5, apply returns -1 when more than 5 edits are needed, and that
        // case falls through to 0.
        int dist = LEVENSHTEIN_DISTANCE.apply(low_value, low_input);
        if (dist == 0) {
            return 2.;
        } else if (dist >= 0 && dist <= 5) {
            // Share of the text's characters left unedited. "hello" against "hallo" is 1 edit, so
            // (5-1)/5 = 0.8. A 2-character text with 1 edit gives 0.5 and scores 0.
            double score = (double) (low_value.length() - dist) / low_value.length();
            if (score <= 0.5) {
                return 0.;
            }
            Log.d("RULE", low_input + " - " + low_value + "->" + score);
            return score;
        }
        return 0.;
    }
}
