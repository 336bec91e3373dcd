/*
 * Picks a reply for a text from the rules loaded by setUp. Every rule whose Rule.getScore beats
 * MINSCORE adds its score to its output's total, and the output with the highest total wins. setUp
 * must run first with a Context; until then replyTo finds no rules and returns null.
 */
package mibelio.chatapplib.fake;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ResponseGenerator {
    /**
     * Loaded once and shared by all callers; later setUp calls keep the first list.
     */
    private static List<Rule> rules = null;
    private static final List<Rule> keywordRules = null;
    private static final Random rand = new Random();
    /**
     * Rule.getScore returns 0, 2 or a value above 0.5, so this bound passes every nonzero score.
     */
    private static final double MINSCORE = 0.2;

    public static String replyTo(String input){
        return generateReply(input);
    }

    public static void setUp(Context context) {
        if (rules == null) {
            rules = LearnTools.learnRule(context);
        }
    }

    private static void addToMap(Map<String, Double> map, String key, double value) {
        if (map.containsKey(key)) {
            map.put(key, value + map.get(key));
        } else {
            map.put(key, value);
        }
    }

    private static String generateReply(String input) {
        Map<String, Double> output_score = new HashMap<>();

        //check distance
        if (rules != null) {
            for (Rule rule : rules) {
                double score = rule.getScore(input);
                if (score > MINSCORE) {
                    addToMap(output_score, rule.getOutput(), score);
                }
            }
        }
        //check keywords
        if (keywordRules != null) {
            for (Rule rule : keywordRules) {
                double score = rule.getScore(input);
                if (score > MINSCORE) {
                    addToMap(output_score, rule.getOutput(), score);
                }
            }
        }

        double bestOutputScore = 0.0;
        List<String> bestKeys = new ArrayList<>();
        // Example: if "x" totals 0.8 + 2 = 2.8 and "y" also totals 2.8, both are kept and one of
        // them is chosen at random.
        for (String key : output_score.keySet()) {
            double score = output_score.get(key);
            if (score > bestOutputScore) {
                bestOutputScore = score;
                bestKeys.clear();
                bestKeys.add(key);
            } else if (score == bestOutputScore) {
                bestKeys.add(key);
            }
        }

        // Empty when no rule scored above MINSCORE.
        if (bestKeys.isEmpty()) {
            return null;
        } else {
            return bestKeys.get(rand.nextInt(bestKeys.size()));
        }
    }
}
