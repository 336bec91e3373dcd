package mibelio.chatapplib.tool;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Opens the image picker for the fragment. The slot comes back as the request code of the
 * fragment's onActivityResult.
 */
public class ImageSelect implements View.OnClickListener {
    private final Fragment fragment;
    private final int slot;

    public ImageSelect(Fragment fragment, int slot) {
        this.fragment = fragment;
        this.slot = slot;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Started from the fragment, so the result reaches the fragment's onActivityResult with
        // the slot as request code.
        fragment.startActivityForResult(intent, slot);
    }
}
