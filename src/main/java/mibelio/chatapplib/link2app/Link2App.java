package mibelio.chatapplib.link2app;

/**
 * The library's link to the host app. The app sets notification to its push sender, and the
 * library sends pushes through sendNotification.
 */
public class Link2App {

    public interface Notification {
        /**
         * The same parameters as FirebaseTool.sendNotification, so that method fits as a method
         * reference.
         */
        void send(String to, String title, String body, String tag, String type);
    }

    /**
     * Null until the app sets it. While null, sendNotification does nothing.
     */
    public static Notification notification;

    /**
     * The library calls this without knowing whether the app has set a sender.
     */
    public static void sendNotification(String to, String title, String body, String tag, String type) {
        if (notification != null) {
            notification.send(to, title, body, tag, type);
        }
    }
}
