/*
 * Shows each image in Stamps.stampsSmall as a grid or list cell and reports a tap to the caller's
 * OnStampClick as an index into that same array. The item count and the bound position both come
 * from that static array, so the adapter needs no list of its own.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Stamps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class StampRecyclerViewAdapter extends RecyclerView.Adapter<StampRecyclerViewAdapter.ViewHolder> {

    private OnStampClick onStampClick;

    public StampRecyclerViewAdapter(Context context, OnStampClick onStampClick) {
        this.onStampClick = onStampClick;
    }

    @Override
    public StampRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stamp_small, parent, false);
        return new StampRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StampRecyclerViewAdapter.ViewHolder holder, int position) {
        // The position is used directly as the array index; it is valid because getItemCount
        // returns the array length.
        holder.mImage.setImageResource(Stamps.stampsSmall[position]);
        // Reads the position when the tap happens, not when the cell was bound. If the holder is
        // being removed, RecyclerView can report NO_POSITION (-1).
        holder.mView.setOnClickListener(v -> onStampClick.onClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return Stamps.stampsSmall.length;
    }

    /**
     * Keeps the root view for clicks and the stampImage view, so binding does no findViewById
     * lookup.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mImage;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mImage = view.findViewById(R.id.stampImage);
        }
    }


    public interface OnStampClick{
        void onClick(int index);
    }
}
