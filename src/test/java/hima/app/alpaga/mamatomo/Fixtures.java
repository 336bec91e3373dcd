package hima.app.alpaga.mamatomo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import hima.app.alpaga.mamatomo.firebase.FirebaseTool;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.RestrictionImage;

/** Shared test steps: static state back to a new install's, and waiting on the main looper. */
public final class Fixtures {
    private Fixtures() {
    }

    /**
     * A new install: default profile statics, an empty database, an unpaid store, no cached images,
     * and the servers' settings on this machine (a closed port until a test starts a stand-in server).
     */
    public static void newInstall() {
        TaiwaSocket.server = "127.0.0.1";
        TaiwaSocket.port = 9;
        RestrictionImage.ROOT_URL = "http://127.0.0.1:9/";
        FirebaseTool.URL = "http://127.0.0.1:9/fcm/send";
        // Both database roots are emptied, and then the looper is idled so the removals apply
        // before the test runs.
        FirebaseDatabase.getInstance().getReference("mamtomo").removeValue();
        FirebaseDatabase.getInstance().getReference("kankoku").removeValue();
        idle();
        // A null id means no user is signed in yet.
        Preferences.id = null;
        Preferences.userID = "";
        Preferences.userAge = "20";
        Preferences.userSex = "1";
        Preferences.userPlace = "";
        Preferences.userText = "";
        Preferences.userName = "(*_*)";
        Preferences.isPremium = false;
        Preferences.hasProfile = false;
        Preferences.hasContract = false;
        Preferences.points = 0;
        Preferences.signaledUsers.clear();
        Preferences.blockedUsers.clear();
        // With lastDate at 0, Restriction.checkDate accepts the first post at once.
        Preferences.lastDate = 0;
        Preferences.uploadGoodImageCount = 0;
        Preferences.uploadBadImageCount = 0;
        Preferences.DISPLAY_ROBOT = false;
        Preferences.DISPLAY_RECOMP = true;
        Preferences.APPBASENAME = "mamtomo";
        Preferences.lat = -1;
        Preferences.lng = -1;
        BillingClient.ownProductForTest(null);
        // Empties the image cache, so the first Buffer.getDrawable of a path waits for a download.
        Buffer.clearBuffer();
    }

    /** A user who accepted the contract and saved a profile, with the given id. */
    public static void signedIn(String id, String name) {
        // The signed-in fields are set on top of the new-install values, so nothing is left over
        // from an earlier test.
        newInstall();
        Preferences.id = id;
        Preferences.userName = name;
        Preferences.hasContract = true;
        Preferences.hasProfile = true;
    }

    /** The value stored at a database path now, as the app's listeners would read it. */
    public static Object read(String path) {
        // A one-element array lets the anonymous listener hand its value out.
        Object[] value = {null};
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling delivers the current value. The listener is then removed so it does not fire
        // during later steps.
        idle();
        ref.removeEventListener(listener);
        // This is null when nothing is stored at the path or the read was cancelled.
        return value[0];
    }

    /** The bytes stored at a Storage path, or null, once the download answered on the main looper. */
    public static byte[] stored(String path) {
        // The download is capped at 1 << 24 bytes (16 MiB). A larger object fails, and the method
        // then returns null.
        Task<byte[]> download = FirebaseStorage.getInstance().getReference().child(path).getBytes(1 << 24);
        idle();
        return download.isSuccessful() ? download.getResult() : null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads, servers), 10 s at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** What a pull on the layout does: its refresh listener runs (the layout keeps it private). */
    public static void pullToRefresh(View swipe) throws ReflectiveOperationException {
        // The field is found by name. If the layout renames it, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
