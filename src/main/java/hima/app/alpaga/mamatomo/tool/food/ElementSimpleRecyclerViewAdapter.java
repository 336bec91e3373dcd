/*
 * Shows a read-only list of Food rows: for each item the element name, food name, stored value and
 * minimum in grams, and a progress bar filled from the item's completion. Rows show what each item
 * holds at bind time, and the list is kept by reference, so the owner changes it in place and
 * notifies the adapter to refresh.
 */
package hima.app.alpaga.mamatomo.tool.food;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hima.app.alpaga.mamatomo.R;
import hima.app.alpaga.mamatomo.data.food.Food;

import java.util.List;

/**
 * The simple adapter for element list
 */
public class ElementSimpleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  // The elements list
  private final List<Food> mValues;

  /**
   * Constructor
   * @param context the context of the current activity
   * @param items the elements list
   */
  public ElementSimpleRecyclerViewAdapter(Context context,
                                          List<Food> items) {

    mValues = items;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_element_simple, parent, false);

    return new ViewHolderGeneric(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

    final Food food = mValues.get(position);
    // The cast holds because onCreateViewHolder builds only this holder type.
    final ViewHolderGeneric genericViewHolder = (ViewHolderGeneric) holder;


    genericViewHolder.elementName.setText(food.getElementName());
    genericViewHolder.foodName.setText(food.foodName);
    genericViewHolder.value.setText(food.getValue() + " g");
    // Only the minimum is shown as the objective; the maximum of the element is not displayed in
    // this row.
    genericViewHolder.objective.setText(food.getMinValue() + " g");
    // The cast to int truncates toward zero, so a completion of 79.9 fills the bar to 79.
    genericViewHolder.progressBar.setProgress((int) food.completion);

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
    public final TextView foodName;
    public final TextView value;
    public final TextView objective;
    public final ProgressBar progressBar;

    /**
     * Constructor
     * @param view the layout
     */
    public ViewHolderGeneric(View view) {

      super(view);

      mView = view;
      elementName = view.findViewById(R.id.elementName);
      foodName = view.findViewById(R.id.foodName);
      value = view.findViewById(R.id.value);
      progressBar = view.findViewById(R.id.progressBar);
      objective = view.findViewById(R.id.objective);
    }

  }

  /**
   * Allow new type
   * @param position the position
   * @return the type
   */
  @Override
  public int getItemViewType(int position) {

    // Every position reports type 0, so all rows share one layout and one holder pool.
    return 0;
  }
}
