/*
 * Checks MainActivity's launch paths from a new install: the contract dialog and its stored
 * acceptance, a chat opened from the launch intent, the fragment for each bottom tab, the image
 * cache around onTrimMemory, and the profile editor for a user with a contract but no profile.
 * setUp resets static state before each test.
 */
package hima.app.alpaga.mamatomo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.storage.FirebaseStorage;

import hima.app.alpaga.mamatomo.fragment.FoodFragment;
import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.MessagesFragment;
import mibelio.chatapplib.fragment.ProfileEditFragment;
import mibelio.chatapplib.fragment.WallFragment;
import mibelio.chatapplib.tool.Buffer;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Before
    public void setUp() {
        Fixtures.newInstall();
    }

    @Test
    public void contractNavigationUserExtraAndTrimMemory() {
        // A launch extra without "user" is ignored.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("userName", "名前")).setup();
        Fixtures.idle();
        assertNull(shadowOf(first.get()).getNextStartedActivity());
        AlertDialog contract = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(contract.isShowing());
        contract.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        // Acceptance is checked where it is kept, in the default shared preferences under
        // HASCONTRACT.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first.get()).getBoolean("HASCONTRACT", false));
        first.pause().stop().destroy();

        // Clears recorded dialogs, so the null check below sees only dialogs from the second
        // launch.
        ShadowAlertDialog.reset();
        // newInstall resets the statics but not the default shared preferences that hold
        // HASCONTRACT from the first launch. The second launch is expected to show no contract
        // dialog.
        Fixtures.newInstall();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user", "u1").putExtra("userName", "名前")).setup();
        Fixtures.idle();
        MainActivity activity = again.get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // getNextStartedActivity removes the intent it returns, so the check after recreate sees
        // only intents started since then.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u1", chat.getStringExtra("user"));

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] tabs = {R.id.navigation_food, R.id.navigation_dashboard, R.id.navigation_notifications, R.id.navigation_home};
        Class<?>[] shown = {FoodFragment.class, MessagesFragment.class, ProfileEditFragment.class, WallFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            // Idling after each switch lets the fragment transaction run before the content
            // fragment is read.
            Fixtures.idle();
            assertEquals(shown[i], activity.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
        }

        // A cached image is handed over at once; after onTrimMemory it is loaded again.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String path = Buffer.getImageUrl("u1", "0");
        FirebaseStorage.getInstance().getReference().child(path).putBytes(png.toByteArray());
        // The first load has to fetch from Storage and answers through getDrawableWait. The second
        // finds the drawable cached and answers through getDrawableNow.
        assertEquals("wait", load(activity, path));
        assertEquals("now", load(activity, path));
        // After the trim, the cache no longer answers at once for this path.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("wait", load(activity, path));
        // Recreated, e.g. on rotation, it does not open the chat again.
        again.recreate();
        Fixtures.idle();
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        again.pause().stop().destroy();
    }

    @Test
    public void contractWithoutProfileOpensProfileEditor() {
        // The contract is accepted, while newInstall leaves hasProfile false.
        Preferences.hasContract = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.idle();
        MainActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ProfileEditFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.first_time), shadowOf(dialog).getTitle().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Returns which callback ran last, "now" or "wait", once the looper has idled, or null if
     * neither ran by then.
     */
    private static String load(MainActivity activity, String path) {
        String[] how = {null};
        Buffer.getDrawable(activity, path, new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable drawable) {
                how[0] = "now";
            }

            @Override
            public void getDrawableWait(Drawable drawable) {
                how[0] = "wait";
            }
        });
        Fixtures.idle();
        return how[0];
    }
}
