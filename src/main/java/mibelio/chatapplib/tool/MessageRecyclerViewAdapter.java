/*
 * Lists chat messages newest first, with at most one row per Message.equals. addItem first drops
 * any equal row, then inserts the message before the first row with an earlier date.
 * onBindViewHolder fills the row's text and flags, and showContent picks the text or image view by
 * the content's prefix. Sound rows get a play button that downloads the file to the cache and
 * plays it. Each answer of a Question becomes a button that opens MessageActivity. Images come
 * from Buffer's cache; the image view's tag stops a late load from landing on a recycled row.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.ProfileActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.data.Stamps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Messages, newest date first, one row per id. The content is plain text, or "IMG:<storage path>",
 * "STAMP:<index in Stamps.stamps>", "TAG:<bot tag>" or "IMG_URL:<url>". A message of type "sound"
 * gets a play button for its storage path in sound, and a Question gets a button per answer.
 */
public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<MessageRecyclerViewAdapter.ViewHolder> {
    /**
     * Downloads larger than 10 MiB fail and end in the error toast.
     */
    private static final long MAX_SOUND_BYTES = 10 * 1024 * 1024;

    private final Activity activity;
    private final List<Message> mValues = new ArrayList<>();
    /**
     * Built from the date_format resource in the default locale; it is used only in
     * onBindViewHolder.
     */
    private final SimpleDateFormat sdf;
    /**
     * While true, tapping a row opens the profile of its user.
     */
    private boolean clickable = true;

    public MessageRecyclerViewAdapter(Activity activity) {
        this.activity = activity;
        sdf = new SimpleDateFormat(activity.getString(R.string.date_format), Locale.getDefault());
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * The live list, newest first.
     */
    public List<Message> getItems() {
        return mValues;
    }

    /**
     * A message with the id of one already shown replaces it. The date must not be null.
     */
    public void addItem(Message message) {
        // Removing first means a message with a known id is inserted again at the place its
        // current date gives, rather than shown twice.
        remove(message);
        int position = 0;
        // For rows dated [10, 8, 5] and a new message dated 8, the loop passes 10 and the existing
        // 8 and stops at 5, giving [10, 8, new 8, 5]. A message with an equal date therefore goes
        // after the rows already there. A null date would throw here.
        while (position < mValues.size() && !mValues.get(position).getDate().before(message.getDate())) {
            position++;
        }
        mValues.add(position, message);
        notifyItemInserted(position);
    }

    /**
     * Removes the row with the same id (Message.equals), if there is one.
     */
    public void remove(Message message) {
        // indexOf uses Message.equals, which the class documentation says compares ids.
        int position = mValues.indexOf(message);
        if (position >= 0) {
            mValues.remove(position);
            notifyItemRemoved(position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Message message = mValues.get(position);
        // Every view's state is set on each bind, because holders are reused for other messages.
        holder.userName.setText(message.getUserName());
        holder.date.setText(sdf.format(message.getDate()));
        holder.unread.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);
        holder.premium.setVisibility(message.premium ? View.VISIBLE : View.GONE);
        showContent(holder, message.getMessage());

        if ("sound".equals(message.type) && message.sound != null) {
            holder.play.setVisibility(View.VISIBLE);
            holder.play.setOnClickListener(v -> playSound(message.sound));
        } else {
            holder.play.setVisibility(View.GONE);
        }

        // A recycled holder may still hold the previous question's buttons.
        holder.responses.removeAllViews();
        if (message instanceof Question && ((Question) message).getResponses() != null) {
            for (String response : ((Question) message).getResponses()) {
                Button button = new Button(activity);
                button.setText(response);
                button.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, MessageActivity.class);
                    intent.putExtra("user", message.getUser());
                    intent.putExtra("userName", message.getUserName());
                    // The extras match the ones MessageFragment reads: user, userName and
                    // question_response.
                    intent.putExtra("question_response", true);
                    activity.startActivity(intent);
                });
                holder.responses.addView(button);
            }
        }

        if (clickable) {
            holder.mView.setOnClickListener(v -> {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("user", message.getUser());
                intent.putExtra("userName", message.getUserName());
                activity.startActivity(intent);
            });
        } else {
            // Clearing the listener alone would leave the view clickable, because
            // setOnClickListener had made it so; setClickable(false) turns that off.
            holder.mView.setOnClickListener(null);
            holder.mView.setClickable(false);
        }
    }

    /**
     * Text rows use the text view, pictures the image view. A stamp that is not a valid index is
     * shown as text.
     */
    private void showContent(final ViewHolder holder, String content) {
        // Both views and the tag are reset, so a reused holder shows nothing from its last message
        // until the new content is chosen.
        holder.content.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.image.setImageDrawable(null);
        holder.image.setTag(null);
        if (content == null) {
            return;
        }
        if (content.startsWith("IMG:")) {
            final String path = content.substring("IMG:".length());
            // The tag is set before the load starts, so getDrawableWait can tell whether the
            // holder still shows this path.
            holder.image.setTag(path);
            Buffer.getDrawable(activity, path, new Buffer.GetDrawable() {
                @Override
                public void getDrawableNow(Drawable drawable) {
                    holder.image.setImageDrawable(drawable);
                    holder.image.setVisibility(View.VISIBLE);
                }

                @Override
                public void getDrawableWait(Drawable drawable) {
                    // The holder may have been rebound to another row while loading.
                    if (path.equals(holder.image.getTag())) {
                        getDrawableNow(drawable);
                    }
                }
            });
            return;
        }
        if (content.startsWith(Stamps.STAMP)) {
            try {
                // The digits after the prefix pick the stamp; "STAMP:abc" or an index past the
                // array is caught and falls through to be shown as plain text.
                holder.image.setImageResource(Stamps.stamps[Integer.parseInt(content.substring(Stamps.STAMP.length()))]);
                holder.image.setVisibility(View.VISIBLE);
                return;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else if (content.startsWith("TAG:")) {
            // The tag's text is passed to TagConverter, and the resource it returns is shown as
            // the image.
            holder.image.setImageResource(TagConverter.convertToImage(content.substring("TAG:".length())));
            holder.image.setVisibility(View.VISIBLE);
            return;
        } else if (content.startsWith("IMG_URL:")) {
            // The URL is shown as a link and is not loaded as a picture.
            holder.content.setText(content.substring("IMG_URL:".length()));
            Linkify.addLinks(holder.content, Linkify.WEB_URLS);
            holder.content.setVisibility(View.VISIBLE);
            return;
        } else if (content.startsWith("QUESTION_RESPONSE")) {
            // Any content starting with QUESTION_RESPONSE is replaced by the response_success
            // string.
            content = activity.getString(R.string.response_success);
        }
        holder.content.setText(content);
        holder.content.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the sound from Storage into a temporary file and plays it. The file is deleted when
     * playing ends.
     */
    private void playSound(String path) {
        // Each tap downloads the sound again; nothing is cached.
        FirebaseStorage.getInstance().getReference().child(path).getBytes(MAX_SOUND_BYTES)
                .addOnSuccessListener(bytes -> {
                    try {
                        // A new temporary file in the cache directory, so plays started one after
                        // another do not share a file.
                        File file = File.createTempFile("sound", ".mp4", activity.getCacheDir());
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(bytes);
                        }
                        MediaPlayer player = MediaPlayer.create(activity, Uri.fromFile(file));
                        // MediaPlayer.create returns null when it cannot prepare the file; the
                        // temporary file is then removed straight away.
                        if (player == null) {
                            file.delete();
                            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The player is released and its file deleted only once playback
                        // completes.
                        player.setOnCompletionListener(mp -> {
                            mp.release();
                            file.delete();
                        });
                        player.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView userName;
        final TextView date;
        final TextView unread;
        final TextView premium;
        final TextView content;
        final ImageView image;
        final Button play;
        final LinearLayout responses;

        ViewHolder(View view) {
            super(view);
            mView = view;
            userName = view.findViewById(R.id.messageUserName);
            date = view.findViewById(R.id.messageDate);
            unread = view.findViewById(R.id.messageUnread);
            premium = view.findViewById(R.id.messagePremium);
            content = view.findViewById(R.id.messageContent);
            image = view.findViewById(R.id.messageImage);
            play = view.findViewById(R.id.messagePlay);
            responses = view.findViewById(R.id.messageResponses);
        }
    }
}
