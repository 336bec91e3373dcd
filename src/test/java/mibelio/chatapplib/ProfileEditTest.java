/*
 * Drives the profile editor on MainActivity's profile tab. save fills name and age and taps send;
 * picture writes a 1280×960 one-colour PNG to the cache and returns its file Uri for the
 * fragment's result handler. editsProfile works through validation, the notification switch,
 * rewarded points, the place picked through the map dialog, picture upload checked by a local
 * image-check server, a reset, and a rotation with the map open. firstOpenLoadsStoredProfile
 * checks that a remote profile fills the screen when none is cached and that remote changes stop
 * reaching it after the screen is destroyed.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import hima.app.alpaga.mamatomo.Fixtures;
import hima.app.alpaga.mamatomo.MainActivity;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.RestrictionImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.VisionServer;

/** The profile editor, on MainActivity's profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    /**
     * Set by each test before save or picture are used.
     */
    private Activity a;

    private void save(String name, String age) {
        ((EditText) a.findViewById(R.id.profilEditName)).setText(name);
        ((EditText) a.findViewById(R.id.profilEditAge)).setText(age);
        a.findViewById(R.id.profilSendButton).performClick();
        Fixtures.idle();
    }

    private Uri picture(int color) throws Exception {
        // Naming the file by colour keeps the two pictures in separate files.
        File file = new File(a.getCacheDir(), "p" + color + ".png");
        // 1280 wide, so the uploaded copy's width of 640 below shows it was reduced to half.
        Bitmap b = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void editsProfile() throws Exception {
        Fixtures.signedIn("me8", "ママ");
        HttpServer vision = VisionServer.start(0);
        // The check server's port is read back so picture checks go to it.
        RestrictionImage.ROOT_URL = "http://127.0.0.1:" + vision.getAddress().getPort() + "/";
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        Fixtures.idle();
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        Fixtures.idle();
        Fragment f = c.get().getSupportFragmentManager().findFragmentById(R.id.content);
        String id = Preferences.id;
        String refused = a.getString(R.string.restrictionError);

        // No name, under 18, a restricted word: each refused, nothing saved.
        save("", "30");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        save("ハナ", "17");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        save("LINEください", "30");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(Fixtures.read("mamtomo/profiles/" + id));
        save("ハナ", "30");
        assertEquals("ハナ", Fixtures.read("mamtomo/profiles/" + id + "/name"));

        // Notifications are on by default: a tap turns them off.
        a.findViewById(R.id.switchNotification).performClick();
        Fixtures.idle();
        // Reading false remotely confirms the switch started on.
        assertEquals(false, Fixtures.read("mamtomo/notification/" + id + "/accept"));

        a.findViewById(R.id.buttonPoint).performClick();
        Fixtures.idle();
        assertEquals(RewardedAd.REWARD_AMOUNT, Preferences.points);
        // The remote value reads back as a Long, so the int constant is widened to compare.
        assertEquals((long) RewardedAd.REWARD_AMOUNT, Fixtures.read("mamtomo/profiles/" + id + "/point"));

        // Place from the device's last location, through MapFragment.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.0);
        here.setLongitude(135.5);
        // Only the last known location is set, so the map takes its position from it.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        a.findViewById(R.id.buttonPlace).performClick();
        Fixtures.idle();
        DialogFragment map = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("dialog");
        map.getDialog().findViewById(R.id.buttonSetPlace).performClick();
        Fixtures.idle();
        // Delta 0: the coordinates are copied unchanged.
        assertEquals(35.0, Preferences.lat, 0);
        assertEquals(135.5, Preferences.lng, 0);
        // Closed before the location came: the late answer is dropped.
        FragmentManager fm = c.get().getSupportFragmentManager();
        a.findViewById(R.id.buttonPlace).performClick();
        // The dialog must exist before dismiss, and the dismissal must complete before idling.
        fm.executePendingTransactions();
        ((DialogFragment) fm.findFragmentByTag("dialog")).dismiss();
        fm.executePendingTransactions();
        // Nothing is asserted: a late location answer after dismissal must not throw.
        Fixtures.idle();

        // A plain picture is reduced, passes the check and is uploaded; a skin-toned one does not.
        f.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picture(0xff3050a0)));
        assertTrue(Fixtures.waitFor(() -> Fixtures.stored(Buffer.getImageUrl(id, "2")) != null));
        byte[] jpeg = Fixtures.stored(Buffer.getImageUrl(id, "2"));
        // 1280 becomes 640 wide.
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        f.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picture(0xffe0a890)));
        assertTrue(Fixtures.waitFor(() -> Preferences.uploadBadImageCount == 1));
        // The refused picture is never stored.
        assertNull(Fixtures.stored(Buffer.getImageUrl(id, "3")));

        // Reset writes "(*_*)" as the name locally and remotely, removes the stored picture and
        // sets lat to -1.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menuReset));
        Fixtures.idle();
        assertEquals("(*_*)", ((TextView) a.findViewById(R.id.profilEditName)).getText().toString());
        assertEquals("(*_*)", Fixtures.read("mamtomo/profiles/" + id + "/name"));
        assertNull(Fixtures.stored(Buffer.getImageUrl(id, "2")));
        assertEquals(-1, Preferences.lat, 0);
        // The device turned while the map is open.
        a.findViewById(R.id.buttonPlace).performClick();
        Fixtures.idle();
        // Recreating with the map dialog open must not throw; there is no assertion after it.
        c.recreate();
        Fixtures.idle();
        c.pause().stop().destroy();
        vision.stop(0);
    }

    @Test
    public void firstOpenLoadsStoredProfile() throws Exception {
        Fixtures.signedIn("me8", "ママ");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        // The wall's purchase check saves the profile, which marks it as cached: wait for it.
        assertTrue(Fixtures.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(a).contains("HASPROFILE")));
        // No profile cached on this device, one stored remotely.
        Preferences.hasProfile = false;
        String id = Preferences.id;
        FirebaseDatabase.getInstance().getReference("mamtomo/profiles/" + id)
                .setValue(new Profile(id, "ユキ", "yuki", "1", "30", "東京", "よろしく", 0, -1, -1));
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        Fixtures.idle();
        assertEquals("ユキ", ((TextView) a.findViewById(R.id.profilEditName)).getText().toString());

        // Pulled twice; once the screen is gone, remote changes no longer reach the local profile.
        Fixtures.pullToRefresh(a.findViewById(R.id.swipe));
        // A second pull must not leave a duplicate listener that still writes after destroy.
        Fixtures.pullToRefresh(a.findViewById(R.id.swipe));
        Fixtures.idle();
        c.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("mamtomo/profiles/" + id + "/name").setValue("ハナ");
        Fixtures.idle();
        // The remote rename to ハナ came after destroy, so the local name stays ユキ.
        assertEquals("ユキ", Preferences.userName);
    }
}
