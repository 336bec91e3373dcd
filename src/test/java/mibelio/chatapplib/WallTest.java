/*
 * Runs the wall screen of MainActivity end to end against a local chatbot server started before
 * each test and closed after it. The test seeds three posts in FirebaseDatabase and an image in
 * FirebaseStorage, then checks the listed rows, the screens their clicks open, posting through the
 * chatbot popup, each refusal toast, and a voice post from permission request to upload. The
 * helpers seed posts, post text through the edit box and send button, and read back row texts or a
 * row's view.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;

import hima.app.alpaga.mamatomo.Fixtures;
import hima.app.alpaga.mamatomo.MainActivity;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.WallFragment;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChatbotServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallTest {
    private ServerSocket bot;

    @Before
    public void setUp() throws Exception {
        Fixtures.signedIn("me", "ママ");
        // Port 0 lets the system choose a free port; the static server and port of TaiwaSocket are
        // pointed at it so the app's chatbot traffic reaches this server.
        bot = ChatbotServer.start(0);
        TaiwaSocket.server = "127.0.0.1";
        TaiwaSocket.port = bot.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the server socket so the next test can start its own.
        bot.close();
    }

    @Test
    public void wallListsPostsAndPostingChecksEachPost() throws Exception {
        long now = System.currentTimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is stored at the path the p2 post names after its IMG: prefix, so that row can
        // load a picture.
        FirebaseStorage.getInstance().getReference().child("mamtomo/images/u2/1").putBytes(png.toByteArray());
        seed("p1", "u1", "こんにちは", now - 1000);
        seed("p2", "u2", "IMG:mamtomo/images/u2/1", now - 2000);
        seed("p3", "bad", "ブロックした人", now - 3000);
        // Blocking bad before the screen opens keeps p3 off the list, leaving two rows in
        // newest-first order.
        Preferences.blockedUsers.add("bad");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.idle();
        MainActivity activity = controller.get();
        WallFragment wall = (WallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        View view = wall.getView();
        RecyclerView list = view.findViewById(R.id.recyclerView);
        MessageRecyclerViewAdapter adapter = (MessageRecyclerViewAdapter) list.getAdapter();
        assertEquals(List.of("こんにちは", "IMG:mamtomo/images/u2/1"), texts(adapter));
        ImageView image = row(list, adapter, "p2").findViewById(R.id.messageImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());

        row(list, adapter, "p1").performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u1", profile.getStringExtra("user"));
        view.findViewById(R.id.buttonLove).performClick();
        Intent category = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("love", category.getStringExtra("category"));

        // A post reaches the wall and the chatbot, whose reply offers the chatbot screen.
        post(view, "今日は公園に行きました");
        // The reply comes back from the local server, so waitFor polls until a showing popup holds
        // the posted text.
        assertTrue(Fixtures.waitFor(() -> {
            Dialog popup = ShadowDialog.getLatestDialog();
            return popup != null && popup.isShowing()
                    && ((TextView) popup.findViewById(R.id.alertTextMessage)).getText().toString().equals("今日は公園に行きました");
        }));
        assertEquals("今日は公園に行きました", texts(adapter).get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSpeak).performClick();
        assertEquals(ChatbotActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Too short, a refused word, and too soon after the last post.
        String[] refused = {"あ", "デートしませんか", "二回目の投稿です"};
        // Texts and toasts pair by index; the list keeps three rows, the two seeded and the post
        // above.
        int[] toasts = {R.string.error, R.string.restrictionError, R.string.dateError};
        for (int i = 0; i < refused.length; i++) {
            post(view, refused[i]);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, texts(adapter).size());

        // Voice post: record, stop (uploads the recording), send.
        Preferences.lastDate = 0;
        // Refused once before: asked again, the recorder not opened.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The latest dialog is kept so the test can see that the once-refused case opens none and
        // only requests the permission.
        Dialog before = ShadowDialog.getLatestDialog();
        wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuSound));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertSame(before, ShadowDialog.getLatestDialog());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuSound));
        Dialog voice = ShadowDialog.getLatestDialog();
        voice.findViewById(R.id.recordButton).performClick();
        // Three bytes are written to the recording file between the two taps, so stopping uploads
        // exactly these bytes, which the stored check below compares.
        Files.write(new File(activity.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mpg4").toPath(), new byte[]{1, 2, 3});
        voice.findViewById(R.id.recordButton).performClick();
        ((EditText) voice.findViewById(R.id.messageEditText)).setText("声の投稿");
        // The send passes the interval check only because lastDate was cleared above; the earlier
        // post would otherwise make it refused.
        voice.findViewById(R.id.sendButton).performClick();
        Fixtures.idle();
        Message sound = adapter.getItems().get(0);
        assertEquals("sound", sound.type);
        // Fixtures.stored reads back what the message's sound field points to.
        assertArrayEquals(new byte[]{1, 2, 3}, Fixtures.stored(sound.sound));
        controller.pause().stop().destroy();
    }

    private static void seed(String key, String user, String text, long date) {
        FirebaseDatabase.getInstance().getReference("mamtomo/wall/messages/" + key)
                .setValue(Map.of("userFireID", user, "userName", user, "message", text, "type", "text", "date", date));
    }

    private static void post(View wall, String text) {
        ((EditText) wall.findViewById(R.id.wallTextEdit)).setText(text);
        wall.findViewById(R.id.wallSendButton).performClick();
        Fixtures.idle();
    }

    /** The rows' texts, newest first, leaving out the fake post shown now and then. */
    private static List<String> texts(MessageRecyclerViewAdapter adapter) {
        // Rows with id fake are dropped so the checks do not depend on whether that row is
        // showing.
        return adapter.getItems().stream().filter(m -> !m.getId().equals("fake"))
                .map(Message::getMessage).collect(Collectors.toList());
    }

    private static View row(RecyclerView list, MessageRecyclerViewAdapter adapter, String id) {
        // indexOf finds the row through a Message carrying only the id, so it relies on messages
        // being equal by id; the holder is null if that row is not laid out, and reading itemView
        // then throws.
        int position = adapter.getItems().indexOf(new Message(id, null, null, true, null, null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
