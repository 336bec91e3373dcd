package hima.app.alpaga.mamatomo.firebase;

import mibelio.chatapplib.data.Preferences;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends push notifications to other users through FCM's legacy send endpoint.
 */
public class FirebaseTool {

    private static final String TAG = "FirebaseTool";

    // The send endpoint. Runs and tests may point it elsewhere.
    public static String URL = "https://fcm.googleapis.com/fcm/send";
    // The server key. None is shipped.
    public static String SERVER_KEY = "";

    /**
     * Posts the notification off the main thread and logs the response code.
     * @param to the other user's token
     * @param title the notification title
     * @param body the notification text
     * @param tag the notification tag
     * @param type the message type, may be null
     */
    public static void sendNotification(final String to, final String title, final String body, final String tag, final String type) {
        // A new thread per call, because Android refuses network calls on the main thread.
        new Thread(() -> {
            try {
                JSONObject notification = new JSONObject();
                notification.put("title", title);
                notification.put("body", body);
                notification.put("tag", tag);
                JSONObject data = new JSONObject();
                // Preferences is read when the thread runs, not when sendNotification is called.
                data.put("user", Preferences.id);
                data.put("userName", Preferences.userName);
                // With JSONObject, putting null removes the key, so a null type sends no "type"
                // field.
                data.put("type", type);
                JSONObject json = new JSONObject();
                json.put("to", to);
                json.put("notification", notification);
                json.put("data", data);

                HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "key=" + SERVER_KEY);
                connection.setRequestProperty("Content-Type", "application/json");
                // The body stream is closed before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // The caller never learns the result. Failures are only logged below.
                Log.i(TAG, "sendNotification: " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                // Any failure, from JSON to network, ends here, and the notification is dropped.
                Log.e(TAG, "sendNotification failed", e);
            }
        }).start();
    }
}
