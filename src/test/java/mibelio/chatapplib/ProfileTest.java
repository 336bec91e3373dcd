/*
 * Drives ProfileActivity under Robolectric for another user's profile: each test signs in as me7,
 * writes the viewed user's data into FirebaseDatabase and FirebaseStorage, opens the screen
 * through open and then checks views, the map marker, started intents and database writes after
 * menu actions. Every test ends by pausing, stopping and destroying the controller. The second
 * test counts registered database listeners around the whole lifecycle, and the third opens the
 * user "robot", which has no stored profile.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import hima.app.alpaga.mamatomo.Fixtures;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** Another user's profile in ProfileActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The viewed user's id goes in the "user" extra; setup() runs create, start and resume, so the
     * views exist when this returns.
     */
    private ActivityController<ProfileActivity> open(String user) {
        return Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("user", user)).setup();
    }

    @Test
    public void showsProfileAndActsOnUser() {
        Fixtures.signedIn("me7", "ママ");
        // The profile node and the image must be written before the screen opens, so its first
        // reads find them.
        FirebaseDatabase.getInstance().getReference("mamtomo/profiles/p7")
                .setValue(new Profile("p7", "ユキ", "yuki", "1", "30", "東京", "よろしく", 0, 35.5, 139.5));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4x4 bitmap compressed to PNG gives real image bytes; they are stored only under the
        // key for image "1", so the first image view gets a drawable and the second stays empty.
        FirebaseStorage.getInstance().getReference().child(Buffer.getImageUrl("p7", "1")).putBytes(png.toByteArray());
        ActivityController<ProfileActivity> c = open("p7");
        Fixtures.idle();
        ProfileActivity a = c.get();
        assertEquals("ユキ", ((TextView) a.findViewById(R.id.profilName)).getText().toString());
        assertEquals("30", ((TextView) a.findViewById(R.id.profilAge)).getText().toString());
        assertEquals(a.getString(R.string.sexF), ((TextView) a.findViewById(R.id.profilSex)).getText().toString());
        assertEquals("よろしく", ((TextView) a.findViewById(R.id.profilProfil)).getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.profilImage1)).getDrawable());
        assertNull(((ImageView) a.findViewById(R.id.profilImage2)).getDrawable());

        // Tap to enlarge: the popup shows the same image.
        a.findViewById(R.id.profilImage1).performClick();
        Fixtures.idle();
        assertNotNull(((ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fullimage)).getDrawable());

        // Placed on the map, since lat >= 0.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.hostContent);
        // The one-slot array lets the lambda hand the map out; map[0] is read at once, so the test
        // relies on getMapAsync calling back before it returns here, or map[0] stays null and the
        // next line throws.
        GoogleMap[] map = {null};
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertEquals(35.5, map[0].getMarkers().get(0).getPosition().latitude, 0);

        a.findViewById(R.id.profilSendButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p7", next.getStringExtra("user"));

        // Block toggles: the first selection adds p7 to Preferences.blockedUsers and writes true
        // under mamtomo/block/me7/p7, the second removes it and writes false, so the node keeps a
        // false value instead of being deleted.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menuBlock));
        Fixtures.idle();
        assertTrue(Preferences.blockedUsers.contains("p7"));
        assertEquals(true, Fixtures.read("mamtomo/block/me7/p7"));
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menuBlock));
        Fixtures.idle();
        assertFalse(Preferences.blockedUsers.contains("p7"));
        assertEquals(false, Fixtures.read("mamtomo/block/me7/p7"));

        // Reporting is checked one way only: p7 joins Preferences.signaledUsers and true is
        // written under mamtomo/signal/me7/p7.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menuSignal));
        Fixtures.idle();
        assertTrue(Preferences.signaledUsers.contains("p7"));
        assertEquals(true, Fixtures.read("mamtomo/signal/me7/p7"));
        c.pause().stop().destroy();
    }

    @Test
    public void southernPlaceShownAndNoListenerLeft() throws Exception {
        Fixtures.signedIn("me7", "ママ");
        FirebaseDatabase.getInstance().getReference("mamtomo/profiles/p8")
                .setValue(new Profile("p8", "ミサ", "misa", "1", "30", "", "", 0, -33.9, 151.2));
        // The private registrations list of FirebaseDatabase is read by reflection and counted
        // before the screen opens; the same list object is counted again at the end, so any
        // listener left behind by the screen, its refreshes or its rebuilt view makes the sizes
        // differ.
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        List<?> listeners = (List<?>) registrations.get(FirebaseDatabase.getInstance());
        int before = listeners.size();
        ActivityController<ProfileActivity> c = open("p8");
        Fixtures.idle();
        FragmentManager fm = c.get().getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.hostContent);
        GoogleMap[] map = {null};
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // A southern latitude is placed as well, keeping -33.9 as given.
        assertEquals(-33.9, map[0].getMarkers().get(0).getPosition().latitude, 0);

        // Pulled twice, and the view made again as on coming back to it: all released at the end.
        Fixtures.pullToRefresh(c.get().findViewById(R.id.swipe));
        Fixtures.pullToRefresh(c.get().findViewById(R.id.swipe));
        // Detaching and attaching with commitNow tears down and rebuilds the fragment's view at
        // once, so whatever the view sets up is set up again and must also be released.
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
        Fixtures.idle();
        c.pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void robotWithoutProfileOpensChatbot() {
        Fixtures.signedIn("me7", "ママ");
        ActivityController<ProfileActivity> c = open("robot");
        Fixtures.idle();
        ProfileActivity a = c.get();
        // No profile node: the fields stay empty and no map is placed.
        assertEquals("", ((TextView) a.findViewById(R.id.profilName)).getText().toString());
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.hostContent);
        // With no profile, no map fragment is added at all.
        assertNull(f.getChildFragmentManager().findFragmentById(R.id.map));
        // For this user the send button starts ChatbotActivity instead of MessageActivity.
        a.findViewById(R.id.profilSendButton).performClick();
        assertEquals(ChatbotActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().destroy();
    }
}
