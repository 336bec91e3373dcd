/*
 * Tests the bot chat of ChatbotActivity against ChatbotServer on a loopback socket, and separately
 * TaiwaSocket's reader thread. Each test first points the static TaiwaSocket.server and port at a
 * local socket, since the chat connects with those values. botSays fills the message field, taps
 * send and polls the adapter until a row from user "robot" with the expected text appears; it uses
 * the adapter and write fields, which chatsWithTheBot sets before its first call. The second test
 * sends one line, then resets the connection and checks that the reader thread ends.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hima.app.alpaga.mamatomo.Fixtures;
import mibelio.chatapplib.chatbot.Receiver;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import server.ChatbotServer;

/** The chat with the bot over TaiwaSocket, against the ChatbotServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatbotTest {
    private MessageRecyclerViewAdapter adapter;
    private SearchView write;

    /** Sends the text with the send button, then waits for the bot's row of that content. */
    private boolean botSays(Fragment f, String text, String reply) throws InterruptedException {
        write.setQuery(text, false);
        f.getView().findViewById(R.id.sendButton).performClick();
        return Fixtures.waitFor(() -> adapter.getItems().stream()
                .anyMatch(m -> "robot".equals(m.getUser()) && reply.equals(m.getMessage())));
    }

    @Test
    public void chatsWithTheBot() throws Exception {
        // cb1 is the id whose send/robot path must be empty after the removal at the end.
        Fixtures.signedIn("cb1", "ママ");
        // Port 0 binds a free port, which getLocalPort reports for TaiwaSocket.
        ServerSocket bot = ChatbotServer.start(0);
        TaiwaSocket.server = "127.0.0.1";
        TaiwaSocket.port = bot.getLocalPort();
        ActivityController<ChatbotActivity> c = Robolectric.buildActivity(ChatbotActivity.class).setup();
        Fragment f = c.get().getSupportFragmentManager().findFragmentById(R.id.hostContent);
        adapter = (MessageRecyclerViewAdapter) ((RecyclerView) f.getView().findViewById(R.id.recyclerViewA)).getAdapter();
        write = f.getView().findViewById(R.id.messageWrite);
        SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipe);
        // The swipe spinner shows while connecting; nothing is sent until it stops.
        assertTrue(Fixtures.waitFor(() -> !swipe.isRefreshing()));

        assertTrue(botSays(f, "こんにちは", "こんにちは"));
        // A text in angle brackets comes back as "TAG:" plus the text, not as a plain echo.
        assertTrue(botSays(f, "<joy>", "TAG:<joy>"));

        // A blank message is refused: no new row.
        int rows = adapter.getItemCount();
        write.setQuery("   ", false);
        f.getView().findViewById(R.id.sendButton).performClick();
        Fixtures.idle();
        assertEquals(rows, adapter.getItemCount());

        // Another language reconnects, and the bot answers on the new socket.
        f.getView().findViewById(R.id.buttonLangFr).performClick();
        // Checked right after the click: switching language starts refreshing at once, before the
        // reconnect completes.
        assertTrue(swipe.isRefreshing());
        assertTrue(Fixtures.waitFor(() -> !swipe.isRefreshing()));
        assertTrue(botSays(f, "bonjour", "bonjour"));

        // The first stamp of the picker is sent and echoed.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menuStamp));
        RecyclerView stamps = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recycleView);
        // Idling lets the stamp list lay out, so getChildAt(0) exists and is stamp 0.
        Fixtures.idle();
        stamps.getChildAt(0).performClick();
        assertTrue(Fixtures.waitFor(() -> adapter.getItems().stream()
                .anyMatch(m -> "robot".equals(m.getUser()) && "STAMP:0".equals(m.getMessage()))));

        // Removing the conversation deletes it and leaves the screen.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menuRemove));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        // Removal confirmed with the positive button finishes the activity and deletes the sent
        // messages.
        assertTrue(c.get().isFinishing());
        assertNull(Fixtures.read("mamtomo/users/cb1/send/robot"));
        c.pause().stop().destroy();
        // Closing the server socket releases the port once the activity is gone.
        bot.close();
    }

    @Test
    public void readingEndsWhenTheServerResetsTheConnection() throws Exception {
        // Backlog 1 on the loopback address is enough for the single connection this test accepts.
        ServerSocket bot = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        TaiwaSocket.server = "127.0.0.1";
        TaiwaSocket.port = bot.getLocalPort();
        // One-element array, because the anonymous Receiver can only write to an effectively final
        // variable.
        Thread[] reader = {null};
        // init receives the new socket and starts the asynchronous reader, so receiveMessage runs
        // on that reader thread and records it.
        TaiwaSocket.createTaiwaSocket("cb2", "test", new Receiver() {
            @Override
            public void receiveMessage(String message) {
                reader[0] = Thread.currentThread();
            }

            @Override
            public void receiveData(String dataStr) {
            }

            @Override
            public void init(TaiwaSocket tSocket) {
                tSocket.readAsync();
            }
        });
        try (Socket client = bot.accept()) {
            // One newline-ended line with the "R:" prefix is delivered to receiveMessage.
            client.getOutputStream().write("R:hello\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(Fixtures.waitFor(() -> reader[0] != null));
            // SO_LINGER on with timeout 0 makes the close at the end of the try send a TCP reset
            // instead of a normal close.
            client.setSoLinger(true, 0);
        }
        // Waits at most five seconds; a reader still blocked after the reset fails the next
        // assertion.
        reader[0].join(5000);
        assertFalse(reader[0].isAlive());
        bot.close();
    }
}
