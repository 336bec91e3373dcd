/*
 * Turns the string-array resource R.array.rules into input/output Rule pairs. Consecutive entries
 * form a chain in which each entry answers the one before it, and an entry equal to "init" ends
 * the chain.
 */
package mibelio.chatapplib.fake;

import mibelio.chatapplib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LearnTools {
    private static final String DELIMITER = "init";

    public static List<Rule> learnRule(Context context) {
        TypedArray sourceArray = context.getResources().obtainTypedArray(R.array.rules);

        List<Rule> ruleSet = new ArrayList<>();

        // Previous entry of the current chain. It is null at the start and after each "init", so
        // the first entry of a chain makes no rule and only becomes an input.
        String before = null;
        for (int i = 0; i < sourceArray.length(); i++) {
            String source = sourceArray.getString(i);
            Log.d("RULE", source + "-> added");
            if (source.equals(DELIMITER)) {
                //delimiter
                before = null;
            } else {
                // each '#'-separated variant of the previous line maps to each variant of this line
                if (before != null) {
                    String[] before_split = before.split("#");
                    String[] source_split = source.split("#");
                    for (String s : before_split) {
                        for (String s2 : source_split) {
                            // Example: entries "a#b", "c", "d" give the rules (a,c), (b,c) and
                            // then (c,d).
                            ruleSet.add(new Rule(s, s2));
                        }
                    }
                }
                before = source;
            }
        }

        // A TypedArray has to be recycled once read.
        sourceArray.recycle();

        return ruleSet;
    }
}
