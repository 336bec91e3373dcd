/*
 * Binds each meal row with its type, name, optional picture loaded through Buffer, a formatted
 * date, and a nested list of the meal's used foods shown by ElementSimpleRecyclerViewAdapter. Each
 * holder owns its nested list and adapter, made once in its constructor and refilled in place on
 * every bind. A long press asks for confirmation and deletes the meal under the user's food node
 * in Firebase. The publish button pushes a post describing the meal to the wall messages node.
 */
package hima.app.alpaga.mamatomo.tool.food;

import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.Buffer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import hima.app.alpaga.mamatomo.R;
import hima.app.alpaga.mamatomo.data.food.Food;
import hima.app.alpaga.mamatomo.data.food.Repas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RepasRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  // The meals list
  private final List<Repas> mValues;

  private final Context context;
  /**
   * Points at the food node of the current user, built once from Preferences.id when the adapter
   * is constructed.
   */
  private final DatabaseReference userFoodRef;
  private final SimpleDateFormat sdf;

  /**
   * Constructor
   * @param context the context of the current activity
   * @param items the meals list
   */
  public RepasRecyclerViewAdapter(Context context,
                                  List<Repas> items) {

    this.context = context;
    mValues = items;
    // The pattern comes from a string resource and uses the device's default locale.
    sdf = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
    userFoodRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/food/" + Preferences.id);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_repas, parent, false);

    return new ViewHolderGeneric(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

    final Repas repas = mValues.get(position);
    final ViewHolderGeneric genericViewHolder = (ViewHolderGeneric) holder;

    genericViewHolder.elementName.setText(repas.getType());
    genericViewHolder.repasName.setText(repas.foodName);
    // A picture is loaded only when the name is non-empty and not "0"; the null check covers a
    // layout with no such view, since findViewById then returns null.
    if (genericViewHolder.repasImageView != null
        && !repas.foodPicture.isEmpty()
        && !repas.foodPicture.equals("0")) {

      // Kept hidden until either callback delivers a drawable. The tag tells a late load whether the
      // row still shows this picture.
      final String path = Buffer.getImageUrl(repas.userID, repas.foodPicture);
      genericViewHolder.repasImageView.setVisibility(View.GONE);
      genericViewHolder.repasImageView.setTag(path);
      // Only getDrawableWait compares the tag before applying the drawable; getDrawableNow applies
      // it directly.
      Buffer.getDrawable(context, path, new Buffer.GetDrawable() {
        @Override
        public void getDrawableNow(Drawable drawable) {
          genericViewHolder.repasImageView.setVisibility(View.VISIBLE);
          genericViewHolder.repasImageView.setImageDrawable(drawable);
        }

        @Override
        public void getDrawableWait(Drawable drawable) {
          // The holder may have been rebound to another meal while loading.
          if (!path.equals(genericViewHolder.repasImageView.getTag())) return;
          genericViewHolder.repasImageView.setVisibility(View.VISIBLE);
          genericViewHolder.repasImageView.setImageDrawable(drawable);
        }
      });
    }
    else if (genericViewHolder.repasImageView != null) {
      // A recycled row hides the picture of the meal it showed before.
      genericViewHolder.repasImageView.setVisibility(View.GONE);
      genericViewHolder.repasImageView.setTag(null);
    }

    genericViewHolder.date.setText(sdf.format(repas.getDate()));

    // The nested adapter holds this same list object, so it is cleared and refilled in place and
    // then notified; giving the holder a new list would leave the adapter showing the old one.
    genericViewHolder.elementList.clear();
    genericViewHolder.elementList.addAll(repas.getUsedFood());
    genericViewHolder.elementAdapter.notifyDataSetChanged();

    genericViewHolder.mView.setOnLongClickListener(v -> {

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(R.string.remove)
          .setPositiveButton(R.string.ok, (dialog, which) -> {

            Toast.makeText(context, R.string.remove, Toast.LENGTH_SHORT).show();
            // Removes the child keyed by the meal id from the user's food node; mValues is not
            // changed here.
            userFoodRef.child(repas.id).removeValue();

          })
          .setNegativeButton(R.string.cancel, (dialog, which) -> {
            // do nothing
          });

      builder.create().show();

      // Returning false leaves the long click unconsumed.
      return false;
    });

    genericViewHolder.buttonPublish.setOnClickListener(v -> {

      Toast.makeText(context, R.string.publish, Toast.LENGTH_SHORT).show();

      // The wall reference is built on every click, from the app base name in Preferences.
      DatabaseReference wallRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/wall/messages");

      Map<String, Object> post = new HashMap<>();
      post.put("userFireID", Preferences.id);
      post.put("userName", Preferences.userName);
      post.put("userPlace", Preferences.userPlace);
      post.put("userAge", Preferences.userAge);
      post.put("sex", Preferences.userSex);
      // The message carries the picture URL behind an "IMG:" prefix, while imageMessage carries
      // the meal name.
      post.put("message", "IMG:" + Buffer.getImageUrl(repas.userID, repas.foodPicture));
      post.put("imageMessage", repas.foodName);
      // The premium key is written only for premium users; for others it is absent rather than
      // false.
      if (Preferences.isPremium) {
        post.put("premium", true);
      }
      post.put("type", "food");
      post.put("lang", Locale.getDefault().getLanguage());
      // The Firebase server replaces this placeholder with its own time in milliseconds when the
      // post is written.
      post.put("date", ServerValue.TIMESTAMP);
      // push creates a new child with a generated key, so each click adds a separate post.
      wallRef.push().setValue(post);
    });
  }

  @Override
  public int getItemCount() {
    return mValues.size();
  }

  /**
   * Viewholder for the element
   */
  public static class ViewHolderGeneric extends RecyclerView.ViewHolder {

    public final View mView;
    public final TextView elementName;
    public final TextView repasName;
    public final ImageView repasImageView;
    public final TextView date;
    public final RecyclerView elementRecycler;
    public final ArrayList<Food> elementList;
    public final ElementSimpleRecyclerViewAdapter elementAdapter;
    public final Button buttonPublish;

    /**
     * Constructor
     * @param view the layout
     */
    public ViewHolderGeneric(View view) {

      super(view);

      mView = view;
      elementName = view.findViewById(R.id.elementName);
      repasName = view.findViewById(R.id.foodName);
      repasImageView = view.findViewById(R.id.repasImageView);
      date = view.findViewById(R.id.date);

      elementRecycler = view.findViewById(R.id.elementRecycler);
      elementList = new ArrayList<>();
      // Built once per holder around the holder's own list, which onBindViewHolder refills for
      // each meal.
      elementAdapter = new ElementSimpleRecyclerViewAdapter(mView.getContext(), elementList);
      elementRecycler.setLayoutManager(new LinearLayoutManager(mView.getContext()));
      elementRecycler.setAdapter(elementAdapter);
      buttonPublish = view.findViewById(R.id.buttonPublish);
    }

  }

  /**
   * Allow new type
   * @param position the position
   * @return the type
   */
  @Override
  public int getItemViewType(int position) {

    // Every position reports type 0, so all meal rows share one layout and holder pool.
    return 0;
  }
}
