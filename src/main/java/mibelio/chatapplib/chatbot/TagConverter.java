/*
 * Turns angle-bracket tags in chatbot text into display forms. Patterns are applied with
 * matches(), so only a string that is entirely one tag counts. convertToText drops such tags and
 * passes other text through. convertToMessage maps known emotion and object tags to "TAG:"
 * markers, with a few synonyms folded into joy or disgust, image tags to "IMG_URL:" plus their
 * payload, emotion tags to their inner tag, and every other tag to null. convertToImage picks a
 * drawable for a bare tag, with a fallback.
 */
package mibelio.chatapplib.chatbot;

import mibelio.chatapplib.R;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagConverter {

    /**
     * Greedy group: "<image:a>b>" captures "a>b".
     */
    private static final Pattern tagImagePattern = Pattern.compile("<image:(.*)>");
    private static final Pattern tagLinkPattern = Pattern.compile("<link:(.*)>");
    private static final Pattern tagEmotionPattern = Pattern.compile("<emotion:(.*)>");
    /**
     * The reluctant first group stops at the first colon: "<x:y:z>" gives "x" and "y:z".
     */
    private static final Pattern tagCatPattern = Pattern.compile("<(.*?):(.*)>");
    private static final Pattern tagPattern = Pattern.compile("<(.*)>");

    /**
     * "<joy>" yields null, "hello" yields "hello", and "hi <joy>" is returned unchanged because
     * the whole string must match.
     */
    public static String convertToText(String tag) {
        Matcher tagMatcher = tagPattern.matcher(tag);
        if(tagMatcher.matches()) {
            return null;
        }
        else {
            return tag;
        }
    }

    public static String convertToMessage(String tag,Context context) {
        // Exact comparisons come first, so a known tag is never caught by the generic patterns
        // below.
        if(tag.equals("<invocation>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<food>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<cake>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<joy>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<date>")) {
            // Both "<date>" and "<tsukiau>" come out as the joy marker.
            return "TAG:<joy>";
        }
        else if(tag.equals("<tsukiau>")) {
            return "TAG:<joy>";
        }
        else if(tag.equals("<-tsukiau>")) {
            // The negated form maps to disgust.
            return "TAG:<disgust>";
        }
        else if(tag.equals("<anger>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<fear>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<surprise>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<disgust>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<sadness>")) {
            return "TAG:"+tag;
        }
        else if(tag.equals("<vide>")) {
            return "TAG:"+tag;
        }
        Matcher tagImageMatcher = tagImagePattern.matcher(tag);
        if(tagImageMatcher.matches()) {
            // "<image:abc.png>" becomes "IMG_URL:abc.png".
            return "IMG_URL:"+tagImageMatcher.group(1);
        }
        Matcher emotionMatcher = tagEmotionPattern.matcher(tag);
        if(emotionMatcher.matches()) {
            // Strips the "emotion:" prefix and recurses: "<emotion:anger>" becomes "<anger>" and
            // then "TAG:<anger>", while "<emotion:xyz>" ends as null. Each call is shorter, so
            // recursion ends.
            return TagConverter.convertToMessage("<"+emotionMatcher.group(1)+">",context);
        }
        Matcher tagLinkMatcher = tagLinkPattern.matcher(tag);
        if(tagLinkMatcher.matches()) {
            return null;
        }
        Matcher tagCatMatcher = tagCatPattern.matcher(tag);
        if(tagCatMatcher.matches()) {
            return null;
        }
        // Any remaining whole-string tag yields null; text that is not wholly one tag is returned
        // as is.
        Matcher tagMatcher = tagPattern.matcher(tag);
        if(tagMatcher.matches()) {
            return null;
        }
        else {
            return tag;
        }
    }

    /**
     * Expects the bare tag, without a "TAG:" prefix. "<vide>" reuses the surprise face, and any
     * other input, including "<date>", gets the fallback image.
     */
    public static int convertToImage(String tag) {
        if(tag.equals("<food>")) {
            return R.drawable.fritte;
        }
        else if(tag.equals("<cake>")) {
            return R.drawable.cake;
        }
        else if(tag.equals("<joy>")) {
            return R.drawable.face_joie;
        }
        else if(tag.equals("<anger>")) {
            return R.drawable.face_colere;
        }
        else if(tag.equals("<fear>")) {
            return R.drawable.face_peur;
        }
        else if(tag.equals("<surprise>")) {
            return R.drawable.face_surprise;
        }
        else if(tag.equals("<disgust>")) {
            return R.drawable.face_degout;
        }
        else if(tag.equals("<sadness>")) {
            return R.drawable.face_tristesse;
        }
        else if(tag.equals("<vide>")) {
            return R.drawable.face_surprise;
        }
        return R.drawable.monstre_ferme;
    }
}
