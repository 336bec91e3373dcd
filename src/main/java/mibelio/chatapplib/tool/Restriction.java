package mibelio.chatapplib.tool;

import mibelio.chatapplib.data.Preferences;

import java.util.Locale;

/**
 * Word and posting-interval checks. Note the sense of isAccepted: it is true when the text holds a
 * refused word, and its callers refuse the text then.
 */
public class Restriction {
    /**
     * Minimum time between two posts, in milliseconds.
     */
    private static final long MIN_INTERVAL = 30 * 1000L;

    /**
     * Words the library refuses. Apps append their own.
     */
    public static String[] wordList = new String[]{"LINE", "ライン", "カカオ", "kakao", "メアド", "電話番号", "援交", "セフレ", "sex"};

    /**
     * True when the text holds a listed word, ignoring case.
     */
    public static boolean isAccepted(String text) {
        // Both the text and each word are lowered with Locale.ROOT, so the match ignores case the
        // same way on every device locale, and listed words may be in any case.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : wordList) {
            if (lower.contains(word.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * As isAccepted, after dropping spaces and punctuation, so "L I N E" or "ラ・イ・ン" are caught
     * too.
     */
    public static boolean isNotAcceptedStrict(String text) {
        // With spaces and punctuation removed, "L I N E" becomes "LINE" before the word check.
        return isAccepted(text.replaceAll("[\\p{IsWhite_Space}\\p{IsPunctuation}\\p{Punct}]", ""));
    }

    /**
     * True while the last post is less than MIN_INTERVAL old. Otherwise now becomes
     * Preferences.lastDate, which Preferences.saveDate then stores, and the result is false.
     */
    public static boolean checkDate() {
        long now = System.currentTimeMillis();
        if (now - Preferences.lastDate < MIN_INTERVAL) {
            return true;
        }
        // Only an accepted post moves lastDate, so refused tries do not restart the wait. For
        // example, a post at 0 s, a try at 20 s is refused, and a try at 31 s passes.
        Preferences.lastDate = now;
        return false;
    }
}
