package mibelio.chatapplib.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageTool {

    /**
     * The image at uri, scaled down so that its longer side is at most max. A smaller image is
     * returned as it is. Null when the image can't be read.
     */
    public static Bitmap reduce(Context context, Uri uri, int max) {
        Bitmap bitmap;
        // The stream is closed whether decoding succeeds or not.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Example: 4000x3000 with max 640 gives scale 0.16 and 640x480.
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= max) {
            return bitmap;
        }
        float scale = (float) max / longer;
        // Math.max(1, ...) keeps very thin images valid. For example, 5000x2 at scale 0.128 rounds
        // the height to 0, which becomes 1.
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
