/*
 * Launches MainActivity under Robolectric with the chatbot socket, the Vision root URL and the
 * message-send URL all pointed at servers from the server package on loopback. It then draws the
 * window, and any dialog showing over it, into one PNG, and prints the visible texts. The endpoint
 * statics are set before the activity is built.
 */
package hima.app.alpaga.mamatomo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hima.app.alpaga.mamatomo.firebase.FirebaseTool;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.tool.RestrictionImage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.ChatbotServer;
import server.FcmServer;
import server.VisionServer;

/**
 * The start: Robolectric hosts the app. Starts the stand-in servers on this machine, points the app's
 * settings at them, launches MainActivity as a new user meets it, saves target/screen.png and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TaiwaSocket.server = "127.0.0.1";
        // Port 0 lets the system pick a free port, and the port actually bound is read back, so no
        // fixed port has to be free.
        TaiwaSocket.port = ChatbotServer.start(0).getLocalPort();
        RestrictionImage.ROOT_URL = "http://127.0.0.1:" + VisionServer.start(0).getAddress().getPort() + "/";
        FirebaseTool.URL = "http://127.0.0.1:" + FcmServer.start(0).getAddress().getPort() + "/fcm/send";

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's queued tasks, so that work posted during setup, such as a dialog,
        // is in place before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The decor view must already have a size, because Bitmap.createBitmap rejects a width or
        // height of 0.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        System.out.println("== Screen ==");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dim layer is drawn before the dialog so that only the screen behind it darkens;
            // alpha 120 of 255 is just under half.
            canvas.drawARGB(120, 0, 0, 0);
            // Centres the dialog: a 1080-wide screen and an 800-wide dialog give an x offset of
            // 140.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("== Dialog over it ==");
            printTexts(dialogView);
        }
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the views depth first. A view that is not VISIBLE is skipped with its whole subtree,
     * and TextView subclasses such as buttons and edit fields print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
