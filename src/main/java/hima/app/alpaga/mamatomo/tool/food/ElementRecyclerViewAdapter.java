package hima.app.alpaga.mamatomo.tool.food;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hima.app.alpaga.mamatomo.R;
import hima.app.alpaga.mamatomo.data.food.Food;

import java.util.List;

/**
 * The Adapter list for elements
 */
public class ElementRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  // The elements list
  private final List<Food> mValues;

  /**
   * Constructor
   * @param context the context of the current activity
   * @param items the elements list
   */
  public ElementRecyclerViewAdapter(Context context,
                                    List<Food> items) {

    mValues = items;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    // The parent is passed so the row's layout params apply. attachToRoot is false because
    // RecyclerView attaches the row itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_element, parent, false);

    return new ViewHolderGeneric(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

    final Food food = mValues.get(position);
    // The cast holds because onCreateViewHolder only ever creates ViewHolderGeneric.
    final ViewHolderGeneric genericViewHolder = (ViewHolderGeneric) holder;

    // A recycled row keeps the watchers and the text of another item, so the watchers are removed
    // and both inputs are emptied before this item is shown.
    genericViewHolder.elementInput.removeTextChangedListener(genericViewHolder.elementWatcher);
    genericViewHolder.foodNameInput.removeTextChangedListener(genericViewHolder.foodNameWatcher);
    genericViewHolder.elementInput.getText().clear();
    genericViewHolder.foodNameInput.getText().clear();

    genericViewHolder.elementName.setText(food.getElementName());
    // Shown as "min~max", e.g. 10.0~20.0.
    genericViewHolder.elementObjective.setText(
        food.getMinValue()
            + "~"
            + food.getMaxValue()
    );

    genericViewHolder.progressBar.setProgress(0);

    genericViewHolder.elementInput.addTextChangedListener(genericViewHolder.elementWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        try {

          // Empty or non-numeric text throws NumberFormatException, which is handled below.
          double value = Double.parseDouble(s.toString());
          double distanceMax = Math.abs(value - food.getMaxValue());
          double distanceMin = Math.abs(value - food.getMinValue());
          double distance = value < food.getMinValue() || value > food.getMaxValue() ? Math.min(distanceMax, distanceMin) : 0;
          // Completion is full inside min..max and drops outside with the distance to the crossed
          // bound, scaled by that bound. With min 10, max 20 and typed 8, distance is 2 and
          // completion is 100 - 20 = 80; typed 15, it is 100.
          double completion = 100.0 - ((distance / (value < food.getMinValue() ? food.getMinValue() : food.getMaxValue())) * 100.0);

          food.setValue(value);
          food.setCompletion(completion);

          // The cast truncates, so 79.9 shows as 79.
          genericViewHolder.progressBar.setProgress((int) completion);
        }
        catch (Exception ignored) {
          // Only the bar resets. The Food keeps its last parsed value and completion.
          genericViewHolder.progressBar.setProgress(0);
        }
      }
    });
    genericViewHolder.foodNameInput.addTextChangedListener(genericViewHolder.foodNameWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        // Stored exactly as typed, including an empty string.
        food.foodName = s.toString();
      }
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
    public final TextView elementObjective;
    public final EditText foodNameInput;
    public final EditText elementInput;
    public final ProgressBar progressBar;
    // The watchers of the item bound now, removed when the row is bound to another item.
    public TextWatcher elementWatcher;
    public TextWatcher foodNameWatcher;

    /**
     * Constructor
     * @param view the layout
     */
    public ViewHolderGeneric(View view) {

      super(view);

      mView = view;
      elementName = view.findViewById(R.id.elementName);
      elementObjective = view.findViewById(R.id.elementObjective);
      progressBar = view.findViewById(R.id.elementProgressBar);
      elementInput = view.findViewById(R.id.elementInput);
      foodNameInput = view.findViewById(R.id.foodNameInput);
    }

  }

  /**
   * Allow new type
   * @param position the position
   * @return the type
   */
  @Override
  public int getItemViewType(int position) {

    // There is only one view type, so the cast in onBindViewHolder always holds.
    return 0;
  }
}
