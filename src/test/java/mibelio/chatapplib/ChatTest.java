/*
 * Drives MessageActivity's chat fragment under Robolectric while two local HTTP servers answer the
 * image checks and the push sends, and the realtime database is seeded through FirebaseDatabase
 * and Fixtures. setUp points RestrictionImage and FirebaseTool at those servers' ports, routes
 * Link2App notifications through FirebaseTool, and captures System.out so the tests can read what
 * was pushed; tearDown undoes both. Each test opens the activity with an Intent naming the other
 * user. It then works the screen through attach, send, pick and texts, where texts lists rows
 * newest first. db writes a value and idles so listeners have run before the next step.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.sun.net.httpserver.HttpServer;

import hima.app.alpaga.mamatomo.Fixtures;
import hima.app.alpaga.mamatomo.firebase.FirebaseTool;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.link2app.Link2App;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.RestrictionImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.FcmServer;
import server.VisionServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    /**
     * Collects everything printed to stdout during a test; pushes() decodes it as UTF-8 and the
     * assertions search it for fields of each notification.
     */
    private final ByteArrayOutputStream pushes = new ByteArrayOutputStream();
    /**
     * Holds the real System.out so tearDown can put it back; otherwise later tests would keep
     * printing into this test's buffer.
     */
    private PrintStream out;
    private HttpServer vision;
    private HttpServer fcm;
    /**
     * controller, chat and adapter are reassigned by open and attach; after recreate the old
     * fragment and adapter belong to a destroyed activity, so attach must run again.
     */
    private ActivityController<MessageActivity> controller;
    private Fragment chat;
    private MessageRecyclerViewAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The display name ママ is what prefixes pushed texts, as in "ママ：元気ですか" below.
        Fixtures.signedIn("me", "ママ");
        // Port 0 lets the system pick a free port, read back through getAddress when building the
        // URLs.
        vision = VisionServer.start(0);
        fcm = FcmServer.start(0);
        RestrictionImage.ROOT_URL = "http://127.0.0.1:" + vision.getAddress().getPort() + "/";
        FirebaseTool.URL = "http://127.0.0.1:" + fcm.getAddress().getPort() + "/fcm/send";
        // Sends from the chat now reach the local push server over HTTP instead of the real
        // service.
        Link2App.notification = FirebaseTool::sendNotification;
        out = System.out;
        // Autoflush makes each print land in the buffer at once, and UTF-8 matches the decoding in
        // pushes(), so Japanese text compares correctly.
        System.setOut(new PrintStream(pushes, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        // Restored first, so stdout is back even if stopping a server fails.
        System.setOut(out);
        vision.stop(0);
        fcm.stop(0);
    }

    @Test
    public void chatWithAnotherUser() throws Exception {
        // Seeds one unread message from other (date 1000) and my reply (date 2000); the dates
        // decide the row order checked below.
        db("mamtomo/users/other/send/me/k1", Map.of("user", "other", "userName", "相手", "message", "こんにちは", "new", true, "date", 1000L));
        db("mamtomo/users/me/send/other/k2", Map.of("user", "me", "userName", "ママ", "message", "はい", "date", 2000L));
        // With accept false, messages sent now must produce no push.
        db("mamtomo/notification/other/accept", false);
        // The question_response extra makes the chat add a QUESTION_RESPONSE row on opening.
        open(new Intent().putExtra("user", "other").putExtra("userName", "相手").putExtra("question_response", true));
        // Turning the screen restores the chat without sending the automatic response again.
        controller.recreate();
        // recreate built a new fragment and list, so both are looked up again.
        attach();
        Activity activity = controller.get();
        assertEquals("相手", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        // Newest first: the automatic row, then はい (2000), then こんにちは (1000); a single
        // QUESTION_RESPONSE shows recreate did not send it twice.
        assertEquals(List.of("QUESTION_RESPONSE", "はい", "こんにちは"), texts());

        // A blank text adds no row and the next one does, so 3 rows become 4.
        send("   ");
        send("通知なしで送る");
        assertEquals(4, texts().size());
        db("mamtomo/notification/other/accept", true);
        // Sent after accept turned true, so this one is pushed.
        send("元気ですか");
        assertEquals("元気ですか", texts().get(0));
        assertEquals("相手", Fixtures.read("mamtomo/users/me/messages/other/conversationName"));
        // The push goes through the HTTP server, so the buffer is polled with waitFor rather than
        // checked right after idle.
        assertTrue(Fixtures.waitFor(() -> pushes().contains("ママ：元気ですか")));
        assertTrue(pushes().contains("\"to\":\"other\""));
        // The message sent while accept was false never reached the push server.
        assertFalse(pushes().contains("通知なしで送る"));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menuStamp));
        Fixtures.idle();
        RecyclerView stamps = ShadowDialog.getLatestDialog().findViewById(R.id.recycleView);
        // Position 1 of the stamp picker is sent as the text "STAMP:1".
        stamps.findViewHolderForAdapterPosition(1).itemView.performClick();
        Fixtures.idle();
        assertEquals("STAMP:1", texts().get(0));

        // The Vision stand-in refuses a skin-toned picture; a blue one is sent.
        pick(Color.rgb(220, 170, 140));
        // The refused picture only bumps the bad-image counter; the top row is still the stamp.
        assertTrue(Fixtures.waitFor(() -> Preferences.uploadBadImageCount == 1));
        assertEquals("STAMP:1", texts().get(0));
        pick(Color.BLUE);
        assertTrue(Fixtures.waitFor(() -> texts().get(0).startsWith("IMG:")));
        // substring(4) strips the four characters "IMG:" to get the storage path the upload used.
        assertNotNull(Fixtures.stored(texts().get(0).substring(4)));

        // menuBlock toggles: the first tap writes true and adds other to blockedUsers, the second
        // writes false and removes it.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menuBlock));
        Fixtures.idle();
        assertEquals(activity.getString(R.string.block_did), ShadowToast.getTextOfLatestToast());
        assertEquals(true, Fixtures.read("mamtomo/block/me/other"));
        assertTrue(Preferences.blockedUsers.contains("other"));
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menuBlock));
        Fixtures.idle();
        assertEquals(activity.getString(R.string.deblock_did), ShadowToast.getTextOfLatestToast());
        assertEquals(false, Fixtures.read("mamtomo/block/me/other"));
        assertFalse(Preferences.blockedUsers.contains("other"));

        // Blocked by the other user: nothing goes out.
        db("mamtomo/block/other/me", true);
        // The sender is checked against the other user's block list, so a toast replaces the row.
        send("ブロックされた");
        assertEquals(activity.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains("ブロックされた"));

        // Reporting writes true under signal/me/other and remembers the user locally.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menuSignal));
        Fixtures.idle();
        assertEquals(true, Fixtures.read("mamtomo/signal/me/other"));
        assertTrue(Preferences.signaledUsers.contains("other"));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menuRemove));
        // The removal waits for the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        // Both my copy of the conversation and my sent messages are deleted before the screen
        // closes.
        assertNull(Fixtures.read("mamtomo/users/me/messages/other"));
        assertNull(Fixtures.read("mamtomo/users/me/send/other"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void fakeUserAnswersFromTheRules() throws Exception {
        // The reply text appears without any database seeding, and it lands above the sent
        // message, which is therefore second.
        open(new Intent().putExtra("user", "fake").putExtra("userName", "カレン"));
        send("はじめまして");
        assertTrue(Fixtures.waitFor(() -> texts().contains("こんにちは！ママ友になりましょう")));
        assertEquals("はじめまして", texts().get(1));
        controller.pause().stop().destroy();
    }

    @Test
    public void laterPicturesOfAGoodSenderSkipTheCheck() throws Exception {
        open(new Intent().putExtra("user", "other").putExtra("userName", "相手"));
        // The first picture goes through the image check and becomes the only row.
        pick(Color.BLUE);
        assertTrue(Fixtures.waitFor(() -> texts().size() == 1));
        // One good picture and no bad one: the next goes without the Vision check.
        pick(Color.GREEN);
        assertTrue(Fixtures.waitFor(() -> texts().size() == 2));
        assertTrue(texts().get(0).startsWith("IMG:"));
        controller.pause().stop().destroy();
    }

    @Test
    public void voiceAsksForTheMicrophoneAgainAndItsUploadOutlivesTheChat() throws Exception {
        open(new Intent().putExtra("user", "other").putExtra("userName", "相手"));
        Activity activity = controller.get();
        // With the feature present the voice menu goes on to the permission step.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Refused once: the next tap explains why and asks again.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menuVoice));
        // Only RECORD_AUDIO is requested, and a request was made at all even though the rationale
        // was shown.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granted: a recording is stopped and uploaded, and the user leaves before the upload answers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric's recorder writes nothing, so the recording's file is put where the chat names it.
        Files.write(new File(activity.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mpg4").toPath(), new byte[]{1});
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menuVoice));
        Fixtures.idle();
        // The positive button stops the recording and starts the upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs exactly one queued main-thread task, so the upload is under way before the activity
        // is torn down.
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop().destroy();
        // The upload answers now, into a chat that is gone.
        Fixtures.idle();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        attach();
    }

    private void attach() {
        // Idling first lets the fragment transaction commit, so the chat fragment and its list
        // exist.
        Fixtures.idle();
        chat = controller.get().getSupportFragmentManager().findFragmentById(R.id.hostContent);
        adapter = (MessageRecyclerViewAdapter) ((RecyclerView) chat.getView().findViewById(R.id.recyclerViewA)).getAdapter();
    }

    private void send(String text) {
        ((SearchView) chat.getView().findViewById(R.id.messageWrite)).setQuery(text, false);
        chat.getView().findViewById(R.id.sendButton).performClick();
        Fixtures.idle();
    }

    /** Answers the image picker with a one-colour picture. */
    private void pick(int color) throws Exception {
        // A 32×32 bitmap of one colour keeps the PNG small.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(controller.get().getCacheDir(), color + ".png");
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // Calls the fragment's result handler directly with the file Uri, skipping the real
        // picker.
        chat.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private List<String> texts() {
        // Reads the adapter's own list, in display order, as message texts.
        return adapter.getItems().stream().map(Message::getMessage).collect(Collectors.toList());
    }

    private String pushes() {
        return pushes.toString(StandardCharsets.UTF_8);
    }

    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        Fixtures.idle();
    }
}
