package mibelio.chatapplib.tool;

import mibelio.chatapplib.ProfileActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Grid of users, each shown once with its image "0" and its name. Tapping a cell opens the
 * user's profile.
 */
public class ProfileRecyclerViewAdapter extends RecyclerView.Adapter<ProfileRecyclerViewAdapter.ViewHolder> {

    private final Activity activity;
    private final List<Message> mValues = new ArrayList<>();

    public ProfileRecyclerViewAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A message of a user already shown takes the place of that user's earlier one, so the cell
     * stays until the user's latest message is removed.
     */
    public void addItemSimple(Message message) {
        // Users are matched with Objects.equals, so two messages with a null user share one cell.
        for (int i = 0; i < mValues.size(); i++) {
            if (Objects.equals(mValues.get(i).getUser(), message.getUser())) {
                // The cell keeps its position and shows the newer message.
                mValues.set(i, message);
                notifyItemChanged(i);
                return;
            }
        }
        // A new user is appended at the end.
        mValues.add(message);
        notifyItemInserted(mValues.size() - 1);
    }

    /**
     * Removes the cell whose message has the same id, if there is one.
     */
    public void remove(Message message) {
        // By id, so a message already replaced by the same user's newer one is not found.
        int position = mValues.indexOf(message);
        if (position >= 0) {
            mValues.remove(position);
            notifyItemRemoved(position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Message message = mValues.get(position);
        holder.name.setText(message.getUserName());

        // Image "0" of each user is the profile picture.
        final String path = Buffer.getImageUrl(message.getUser(), "0");
        // Cleared first, so a reused holder doesn't show the previous user's picture while
        // loading.
        holder.image.setImageDrawable(null);
        holder.image.setTag(path);
        Buffer.getDrawable(activity, path, new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable drawable) {
                holder.image.setImageDrawable(drawable);
            }

            @Override
            public void getDrawableWait(Drawable drawable) {
                // The holder may have been rebound to another user while loading.
                if (path.equals(holder.image.getTag())) {
                    holder.image.setImageDrawable(drawable);
                }
            }
        });

        // Rebound on every bind, so a reused cell opens its current user.
        holder.mView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("user", message.getUser());
            intent.putExtra("userName", message.getUserName());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView image;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            mView = view;
            image = view.findViewById(R.id.profileImage);
            name = view.findViewById(R.id.profileName);
        }
    }
}
