/*
 * Checks the rule classes the screens call, each test on its own: Restriction word filters and
 * posting interval, Rule scoring and ResponseGenerator replies, rules learned by LearnTools,
 * TagConverter output, RestrictionImage verdicts, Preferences persistence and
 * MessageRecyclerViewAdapter ordering. Before each test Fixtures.newInstall runs and a plain
 * AppCompatActivity is built only to serve as a Context.
 */
package mibelio.chatapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import hima.app.alpaga.mamatomo.Fixtures;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.LearnTools;
import mibelio.chatapplib.fake.ResponseGenerator;
import mibelio.chatapplib.fake.Rule;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;
import mibelio.chatapplib.tool.RestrictionImage;

/** The rules the screens rest on: word and interval checks, fake replies, bot tags, image safety, stored profile, message order. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Only used as a Context for preferences and the classes under test; rebuilt before every
     * test.
     */
    private Activity activity;

    @Before
    public void setUp() {
        Fixtures.newInstall();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void restrictionWordsAndPostingInterval() {
        // isAccepted is true when a listed word appears, matched without regard to case; letters
        // split by spaces slip past it and are caught only by isNotAcceptedStrict, which also
        // catches the katakana form split by dots.
        assertTrue(Restriction.isAccepted("今度LINEしよう"));
        assertTrue(Restriction.isAccepted("KaKaO交換"));
        assertFalse(Restriction.isAccepted("こんにちは、元気？"));
        assertFalse(Restriction.isAccepted("L I N E"));
        assertTrue(Restriction.isNotAcceptedStrict("L I N E"));
        assertTrue(Restriction.isNotAcceptedStrict("ラ・イ・ン教えて"));
        assertFalse(Restriction.isNotAcceptedStrict("こんにちは、元気？"));

        long before = System.currentTimeMillis();
        // On a fresh install the first checkDate returns false and records the current time in
        // Preferences.lastDate; a call right after returns true and leaves that time unchanged.
        assertFalse(Restriction.checkDate());
        long recorded = Preferences.lastDate;
        assertTrue(recorded >= before);
        assertTrue(Restriction.checkDate());
        assertEquals(recorded, Preferences.lastDate);

        // saveDate persists lastDate, so after zeroing it loadUserProfile restores the recorded
        // time and the interval still applies.
        Preferences.saveDate(activity);
        Preferences.lastDate = 0;
        Preferences.loadUserProfile(activity);
        assertEquals(recorded, Preferences.lastDate);
        assertTrue(Restriction.checkDate());
    }

    @Test
    public void ruleScoresAndReplyPick() {
        Rule rule = new Rule("Hello", "out");
        // An exact match, ignoring case, scores 2.0; for the same length, one letter of five
        // differing gives 0.8, two give 0.6 and three give 0, and a different length or empty
        // input gives 0.
        assertEquals(2.0, rule.getScore("Hello"), 0);
        assertEquals(2.0, rule.getScore("hELLO"), 0);
        assertEquals(0.8, rule.getScore("hallo"), 1e-9);
        assertEquals(0.6, rule.getScore("hxllx"), 1e-9);
        assertEquals(0.0, rule.getScore("hxxxo"), 0);
        assertEquals(0.0, rule.getScore("completely different text"), 0);
        assertEquals(0.0, rule.getScore(""), 0);

        // setUp takes the activity as Context; replyTo gives null for input no rule answers.
        ResponseGenerator.setUp(activity);
        assertEquals("どういたしまして！", ResponseGenerator.replyTo("ありがとう"));
        assertEquals("わかります…たまには休んでくださいね", ResponseGenerator.replyTo("疲れました"));
        assertNull(ResponseGenerator.replyTo("zzzzzzzzzz"));
    }

    /**
     * True only when some rule outputs out and scores in at 2.0, an exact match, so partial
     * matches never count.
     */
    private static boolean has(List<Rule> rules, String in, String out) {
        for (Rule r : rules)
            if (r.getOutput().equals(out) && r.getScore(in) == 2.0)
                return true;
        return false;
    }

    @Test
    public void learnedChainsStopAtInit() {
        // Two inputs lead to the same output and one input to two outputs; the loop checks that
        // "init" is never a rule's input or output and that "何してますか" and "おやすみ" are never outputs.
        List<Rule> rules = LearnTools.learnRule(activity);
        assertTrue(has(rules, "こんにちは", "こんにちは！ママ友になりましょう"));
        assertTrue(has(rules, "よろしく", "こんにちは！ママ友になりましょう"));
        assertTrue(has(rules, "こんにちは！ママ友になりましょう", "いいですよ"));
        assertTrue(has(rules, "こんにちは！ママ友になりましょう", "よろしくお願いします"));
        assertTrue(has(rules, "お疲れさまです", "ありがとう！また話しましょうね"));
        assertFalse(has(rules, "わかります…たまには休んでくださいね", "何してますか"));
        assertFalse(has(rules, "ありがとう！また話しましょうね", "ありがとう"));
        for (Rule r : rules) {
            assertFalse(r.getOutput().equals("init") || r.getScore("init") == 2.0);
            assertFalse(r.getOutput().equals("何してますか") || r.getOutput().equals("おやすみ"));
        }
    }

    @Test
    public void botTagConversions() {
        // convertToText gives null for a tag and passes plain text through unchanged.
        assertNull(TagConverter.convertToText("<joy>"));
        assertEquals("やあ", TagConverter.convertToText("やあ"));

        assertEquals("TAG:<food>", TagConverter.convertToMessage("<food>", activity));
        // Some tags are renamed: <date> and <emotion:tsukiau> become <joy> and <-tsukiau> becomes
        // <disgust>; an image tag becomes IMG_URL: plus its address, and unknown emotions, links,
        // cat tags and unlisted tags give null.
        assertEquals("TAG:<joy>", TagConverter.convertToMessage("<date>", activity));
        assertEquals("TAG:<disgust>", TagConverter.convertToMessage("<-tsukiau>", activity));
        assertEquals("IMG_URL:http://x/a.png", TagConverter.convertToMessage("<image:http://x/a.png>", activity));
        assertEquals("TAG:<anger>", TagConverter.convertToMessage("<emotion:anger>", activity));
        assertEquals("TAG:<joy>", TagConverter.convertToMessage("<emotion:tsukiau>", activity));
        assertNull(TagConverter.convertToMessage("<emotion:unknown>", activity));
        assertNull(TagConverter.convertToMessage("<link:http://x>", activity));
        assertNull(TagConverter.convertToMessage("<cat:hima>", activity));
        assertNull(TagConverter.convertToMessage("<other>", activity));
        assertEquals("やあ", TagConverter.convertToMessage("やあ", activity));

        assertEquals(R.drawable.cake, TagConverter.convertToImage("<cake>"));
        assertEquals(R.drawable.face_surprise, TagConverter.convertToImage("<vide>"));
        // Any tag convertToImage does not map falls back to monstre_ferme.
        assertEquals(R.drawable.monstre_ferme, TagConverter.convertToImage("<other>"));
    }

    /**
     * Builds a response holding one image result; a null adult level leaves that result with no
     * SafeSearch annotation at all.
     */
    private static BatchAnnotateImagesResponse safe(String adult, String racy, String violence) {
        SafeSearchAnnotation s = adult == null ? null
                : new SafeSearchAnnotation().setAdult(adult).setRacy(racy).setViolence(violence);
        return new BatchAnnotateImagesResponse().setResponses(
                Collections.singletonList(new AnnotateImageResponse().setSafeSearchAnnotation(s)));
    }

    @Test
    public void imageSafety() {
        // Any one of adult, racy or violence at LIKELY or VERY_LIKELY marks the image bad;
        // POSSIBLE does not.
        assertTrue(RestrictionImage.isBad(safe("LIKELY", "UNLIKELY", "VERY_UNLIKELY")));
        assertTrue(RestrictionImage.isBad(safe("UNLIKELY", "VERY_LIKELY", "UNLIKELY")));
        assertTrue(RestrictionImage.isBad(safe("UNLIKELY", "POSSIBLE", "LIKELY")));
        assertFalse(RestrictionImage.isBad(safe("POSSIBLE", "POSSIBLE", "UNLIKELY")));
        // A missing annotation, or a response with no responses list, gives false instead of
        // throwing.
        assertFalse(RestrictionImage.isBad(safe(null, null, null)));
        assertFalse(RestrictionImage.isBad(new BatchAnnotateImagesResponse()));
    }

    @Test
    public void profileSaveLoadAndEarlyReturn() {
        Preferences.id = "me";
        Preferences.userName = "はな";
        Preferences.userAge = "31";
        Preferences.userText = "よろしく";
        Preferences.points = 7;
        Preferences.lat = 35.5;
        Preferences.isPremium = true;
        Preferences.hasContract = true;
        Preferences.blockedUsers.add("bad");
        Preferences.saveUserProfile(activity);
        // Two good additions and one bad are counted and stored with the profile.
        Preferences.addGoodImage(activity);
        Preferences.addGoodImage(activity);
        Preferences.addBadImage(activity);

        Fixtures.newInstall();
        // The values come back although newInstall ran in between, so they are read from
        // SharedPreferences; hasProfile is true here though the test never set it.
        Preferences.loadUserProfile(activity);
        assertEquals("me", Preferences.id);
        assertEquals("はな", Preferences.userName);
        assertEquals("31", Preferences.userAge);
        assertEquals("よろしく", Preferences.userText);
        assertEquals(7, Preferences.points);
        assertEquals(35.5, Preferences.lat, 1e-6);
        assertTrue(Preferences.isPremium && Preferences.hasProfile && Preferences.hasContract);
        assertTrue(Preferences.blockedUsers.contains("bad"));
        assertEquals(2, Preferences.uploadGoodImageCount);
        assertEquals(1, Preferences.uploadBadImageCount);

        // A stored false profile flag stops loading right after the premium flag.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit().putBoolean("HASPROFILE", false).commit();
        Fixtures.newInstall();
        Preferences.loadUserProfile(activity);
        assertTrue(Preferences.isPremium);
        assertFalse(Preferences.hasProfile || Preferences.hasContract);
        // The null id, "(*_*)" name and zero counts are what loading leaves when it stops early.
        assertNull(Preferences.id);
        assertEquals("(*_*)", Preferences.userName);
        assertEquals(0, Preferences.points);
        assertEquals(0, Preferences.uploadGoodImageCount);
    }

    private static Message msg(String id, long date, String text) {
        // Only the id varies; user and name are derived from it.
        return new Message(id, "u" + id, "n" + id, true, text, new Date(date));
    }

    @Test
    public void messagesNewestFirstOnePerId() {
        MessageRecyclerViewAdapter adapter = new MessageRecyclerViewAdapter(activity);
        // Items are kept sorted by date, newest first, whatever the order of adding.
        adapter.addItem(msg("a", 1000, "一"));
        adapter.addItem(msg("b", 3000, "二"));
        adapter.addItem(msg("c", 2000, "三"));
        assertEquals(Arrays.asList("b", "c", "a"), ids(adapter));

        // Adding an id already present replaces that item and re-sorts by its new date: a at 5000
        // moves first and the count stays 3.
        adapter.addItem(msg("a", 5000, "改"));
        assertEquals(Arrays.asList("a", "b", "c"), ids(adapter));
        assertEquals("改", adapter.getItems().get(0).getMessage());
        assertEquals(3, adapter.getItemCount());

        // Removal matches by id alone; the date and text given here differ from the stored item.
        adapter.remove(msg("b", 0, null));
        assertEquals(Arrays.asList("a", "c"), ids(adapter));
    }

    private static List<String> ids(MessageRecyclerViewAdapter adapter) {
        return adapter.getItems().stream().map(Message::getId).collect(Collectors.toList());
    }
}
