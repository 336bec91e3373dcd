/*
 * Keeps the current user's profile, moderation lists, counters and display flags as process-wide
 * static fields, and mirrors them to the default SharedPreferences of the given activity.
 * loadUserProfile fills the fields from storage, saveUserProfile writes most of them back, and
 * setProfile and getProfile copy them from or into a Profile. The image counters and lastDate also
 * have their own small writers, and updateToken replaces id asynchronously with the Firebase
 * Messaging token. All callers share the same static state, so a load, an edit or a save is seen
 * by every other user of the class.
 */
package mibelio.chatapplib.data;

import mibelio.chatapplib.R;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

public class Preferences {
    public final static int notificationID = 10;
    private final static String TAG = "Preferences";
    private static final String USERAGE = "USERAGE";
    private static final String USERSEX = "USERSEX";
    private static final String USERPLACE = "USERPLACE";
    private static final String USERTEXT = "USERTEXT";
    private static final String USEROUTID = "USEROUTID";
    private static final String USERID = "USERID";
    private static final String USERNAME = "USERNAME";
    private static final String PREMIUMBOOL = "PREMIUMBOOL";
    private static final String HASPROFILE = "HASPROFILE";
    private static final String HASCONTRACT = "HASCONTRACT";
    private static final String POINTS = "POINTS";
    private static final String USERSSIGNALED = "USERSSIGNALED";
    private static final String USERSBLOCKED = "USERSBLOCKED";
    private static final String LASTDATE = "LASTDATE";
    private static final String GOODIMAGE = "GOODIMAGE";
    private static final String BADIMAGE = "BADIMAGE";
    private static final String LAT = "LAT";
    private static final String LNG = "LNG";

    /**
     * Filled from storage or from a Profile, and overwritten by updateToken once the messaging
     * token arrives; saved under the USERID key.
     */
    public static String id;
    public static String userID = "";
    public static String userAge = "20";
    public static String userSex = "1";
    public static String userPlace = "";
    public static String userText = "";
    public static String userName = "(*_*)";

    public static boolean isPremium;

    public static boolean hasProfile;
    public static boolean hasContract;

    public static int points;

    /**
     * Loading adds to these sets rather than replacing them, so two loads give the union of the
     * stored ids and the ids already in memory.
     */
    public static Set<String> signaledUsers = new HashSet<>();
    public static Set<String> blockedUsers = new HashSet<>();

    public static long lastDate;

    public static int uploadGoodImageCount;
    public static int uploadBadImageCount;

    public static boolean DISPLAY_INTER = true;
    public static boolean DISPLAY_BANNER = true;
    public static boolean DISPLAY_RECOMP = true;
    public static boolean DISPLAY_ROBOT = false;

    public static String APPBASENAME = "kankoku";
    /**
     * Built once at class initialisation; assigning APPBASENAME later leaves SKU unchanged.
     */
    public static String SKU = APPBASENAME + "_deai2.premium_token";
    /**
     * -1 is the initial value and also the fallback passed to getFloat when loading.
     */
    public static double lat = -1;
    public static double lng = -1;

    public static void loadUserProfile(Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        // Each key is read only if present, so a missing key leaves the field at its current or
        // initial value instead of a fallback.
        if (sharedPref.contains(PREMIUMBOOL)) {
            isPremium = sharedPref.getBoolean(PREMIUMBOOL, false);
        }
        if (sharedPref.contains(HASPROFILE)) {
            hasProfile = sharedPref.getBoolean(HASPROFILE, false);
            // A stored false stops the load here, leaving contract, identity, location, lists and
            // counters untouched; with no HASPROFILE key at all the load goes on, e.g. a fresh
            // install still reads any other key that exists.
            if (!hasProfile) return;
        }
        if (sharedPref.contains(HASCONTRACT)) {
            hasContract = sharedPref.getBoolean(HASCONTRACT, false);
        }
        if (sharedPref.contains(USERID)) {
            id = sharedPref.getString(USERID, null);
        }
        if (sharedPref.contains(USERNAME)) {
            userName = sharedPref.getString(USERNAME, activity.getString(R.string.defaultName));
        }
        if (sharedPref.contains(USEROUTID)) {
            userID = sharedPref.getString(USEROUTID, null);
        }
        if (sharedPref.contains(USERSEX)) {
            userSex = sharedPref.getString(USERSEX, null);
        }
        if (sharedPref.contains(USERAGE)) {
            userAge = sharedPref.getString(USERAGE, null);
        }
        if (sharedPref.contains(USERPLACE)) {
            userPlace = sharedPref.getString(USERPLACE, null);
        }
        if (sharedPref.contains(USERTEXT)) {
            userText = sharedPref.getString(USERTEXT, null);
        }
        if (sharedPref.contains(LAT)) {
            // The value was narrowed to float when saved, so what comes back keeps only float
            // precision, about seven significant digits, before widening to double.
            lat = sharedPref.getFloat(LAT, -1);
        }
        if (sharedPref.contains(LNG)) {
            lng = sharedPref.getFloat(LNG, -1);
        }
        if (sharedPref.contains(POINTS)) {
            points = sharedPref.getInt(POINTS, 0);
        }
        if (sharedPref.contains(USERSBLOCKED)) {
            blockedUsers.addAll(sharedPref.getStringSet(USERSBLOCKED, new HashSet<String>()));
        }
        if (sharedPref.contains(USERSSIGNALED)) {
            signaledUsers.addAll(sharedPref.getStringSet(USERSSIGNALED, new HashSet<String>()));
        }
        if (sharedPref.contains(LASTDATE)) {
            lastDate = sharedPref.getLong(LASTDATE, 0);
        }
        if (sharedPref.contains(GOODIMAGE)) {
            uploadGoodImageCount = sharedPref.getInt(GOODIMAGE, 0);
        }
        if (sharedPref.contains(BADIMAGE)) {
            uploadBadImageCount = sharedPref.getInt(BADIMAGE, 0);
        }
    }

    public static void setProfile(Profile profile) {
        id = profile.getId();
        userID = profile.getProfileID();
        userName = profile.getName();
        userSex = profile.getSex();
        userAge = profile.getAge();
        userPlace = profile.getPlace();
        userText = profile.getProfile();
        lat = profile.getLat();
        lng = profile.getLng();
        points = profile.getPoint();
    }

    public static void saveUserProfile(Activity activity) {
        // A null activity makes the save a no-op, without touching hasProfile.
        if (activity == null) return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(USERID, id);
        editor.putString(USERNAME, userName);
        editor.putString(USEROUTID, userID);
        editor.putString(USERSEX, userSex);
        editor.putString(USERAGE, userAge);
        editor.putString(USERPLACE, userPlace);
        editor.putString(USERTEXT, userText);
        editor.putFloat(LAT, (float) lat);
        editor.putFloat(LNG, (float) lng);
        editor.putInt(POINTS, points);

        // Saving marks a profile as present both in memory and on disk, so later loads get past
        // the early return in loadUserProfile.
        Preferences.hasProfile = true;
        editor.putBoolean(HASPROFILE, true);
        editor.putBoolean(HASCONTRACT, hasContract);
        editor.putBoolean(PREMIUMBOOL, isPremium);
        // Copies are stored so later changes to the static sets do not alter the set handed to the
        // editor. The image counters are not written here; addGoodImage and addBadImage persist
        // them.
        editor.putStringSet(USERSSIGNALED, new HashSet<>(signaledUsers));
        editor.putStringSet(USERSBLOCKED, new HashSet<>(blockedUsers));
        editor.putLong(LASTDATE, lastDate);

        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

    /**
     * The count is raised in memory before it is persisted, in the default shared preferences
     * that loadUserProfile reads. Unlike saveUserProfile, there is no null check on activity.
     */
    public static void addGoodImage(Activity activity) {
        uploadGoodImageCount++;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(GOODIMAGE, uploadGoodImageCount);
        editor.apply();
    }

    public static void addBadImage(Activity activity) {
        // Same pattern as addGoodImage: raise the count in memory, then persist only the BADIMAGE
        // key.
        uploadBadImageCount++;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(BADIMAGE, uploadBadImageCount);
        editor.apply();
    }

    public static void saveDate(Activity activity) {
        // Persists only lastDate; the caller must set the field beforehand.
        if (activity == null) return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LASTDATE, lastDate);
        editor.apply();
    }

    public static void updateToken() {
        // Returns at once and the result arrives later on the listener, so a saveUserProfile
        // called before completion stores the previous id.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure id keeps its old value and only a warning is logged.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        id = task.getResult();
                        Log.d(TAG, id);
                    }
                });
    }

    public static Profile getProfile() {
        // Argument order follows Profile's ten-argument constructor, with points before lat and
        // lng.
        return new Profile(id, userName, userID, userSex, userAge, userPlace, userText, points, lat, lng);
    }
}
