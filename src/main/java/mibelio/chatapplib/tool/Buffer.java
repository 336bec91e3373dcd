package mibelio.chatapplib.tool;

import mibelio.chatapplib.data.Preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.firebase.storage.FirebaseStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Storage paths of images and sounds, and an in-memory cache of the images loaded from Storage.
 * The cache is only used from the main thread.
 */
public class Buffer {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. A larger file fails the download, and no callback is
     * called.
     */
    private static final long MAX_IMAGE_BYTES = 10 * 1024 * 1024;
    /**
     * Keyed by storage path. There is no size limit. Entries leave only through deleteImage or
     * clearBuffer.
     */
    private static final Map<String, Bitmap> buffer = new HashMap<>();

    public interface GetDrawable {
        /**
         * The image was in the cache and is handed over at once.
         */
        void getDrawableNow(Drawable drawable);

        /**
         * The image was loaded from Storage, and is handed over later on the main thread.
         */
        void getDrawableWait(Drawable drawable);
    }

    public static String getImageUrl(String user, String index) {
        // For example, getImageUrl(user, "0") gives APPBASENAME/images/<user>/0, the profile
        // picture path.
        return Preferences.APPBASENAME + "/images/" + user + "/" + index;
    }

    public static String getSoundUrl(String user, String name) {
        return Preferences.APPBASENAME + "/sounds/" + user + "/" + name;
    }

    /**
     * A new path on each call, so rejected images never overwrite each other.
     */
    public static String getBadImageUrl() {
        return Preferences.APPBASENAME + "/badimages/" + UUID.randomUUID();
    }

    /**
     * Each call gets its own drawable of the cached bitmap. When Storage has no such image, or its
     * bytes are not an image, neither callback is called.
     */
    public static void getDrawable(Context context, String path, GetDrawable getDrawable) {
        // A cached image is handed over synchronously, before getDrawable returns.
        Bitmap cached = buffer.get(path);
        if (cached != null) {
            getDrawable.getDrawableNow(new BitmapDrawable(context.getResources(), cached));
            return;
        }
        FirebaseStorage.getInstance().getReference().child(path).getBytes(MAX_IMAGE_BYTES)
                .addOnSuccessListener(bytes -> {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        return;
                    }
                    // Cached before the callback, so later calls for this path get getDrawableNow.
                    buffer.put(path, bitmap);
                    getDrawable.getDrawableWait(new BitmapDrawable(context.getResources(), bitmap));
                });
    }

    public static void deleteImage(String path) {
        // Removed from the cache first, so later calls don't show the deleted image. The Storage
        // delete is not awaited.
        buffer.remove(path);
        FirebaseStorage.getInstance().getReference().child(path).delete();
    }

    public static void clearBuffer() {
        buffer.clear();
    }
}
