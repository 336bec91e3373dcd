/*
 * Drives one row of the meal element adapter directly. Binding shows a Food's objective, and text
 * typed into the row's input updates the Food's value, its completion and the progress bar
 * straight away, with no looper idling. The second test rebinds one holder to another item to
 * check which Food the typed text reaches.
 */
package hima.app.alpaga.mamatomo;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import hima.app.alpaga.mamatomo.data.food.Food;
import hima.app.alpaga.mamatomo.tool.food.ElementRecyclerViewAdapter;
import hima.app.alpaga.mamatomo.tool.food.ElementRecyclerViewAdapter.ViewHolderGeneric;

/** A meal element's completion follows the typed grams against its objective. */
@RunWith(RobolectricTestRunner.class)
public class ElementCompletionTest {
    @Test
    public void completionFollowsTypedValue() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Food food = new Food("たんぱく質", 10, 20);
        ElementRecyclerViewAdapter adapter = new ElementRecyclerViewAdapter(activity, Collections.singletonList(food));
        ViewHolderGeneric holder = (ViewHolderGeneric) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Typing is only checked after this bind, which ties the holder's fields to this Food.
        adapter.onBindViewHolder(holder, 0);
        assertEquals("10.0~20.0", holder.elementObjective.getText().toString());

        holder.elementInput.setText("8");
        assertEquals(8, food.getValue(), 0);
        // 8 against the minimum 10 gives 8 / 10 × 100 = 80.
        assertEquals(80, food.completion, 1e-9);
        assertEquals(80, holder.progressBar.getProgress());

        // Inside the objective, up to its bounds, completion is full.
        for (String inside : new String[]{"10", "15", "19", "20"}) {
            holder.elementInput.setText(inside);
            assertEquals(inside, 100, food.completion, 1e-9);
            assertEquals(100, holder.progressBar.getProgress());
        }

        // Non-numeric text keeps the last parsed value, 20, and its completion of 100, yet sets
        // the bar to 0.
        holder.elementInput.setText("abc");
        assertEquals(20, food.getValue(), 0);
        assertEquals(100, food.completion, 1e-9);
        assertEquals(0, holder.progressBar.getProgress());

        // Past the maximum it drops by the distance scaled by the maximum, also with a zero minimum.
        Food salt = new Food("食塩", 0, 20);
        adapter = new ElementRecyclerViewAdapter(activity, Collections.singletonList(salt));
        holder = (ViewHolderGeneric) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.elementInput.setText("0");
        assertEquals(100, salt.completion, 1e-9);
        holder.elementInput.setText("25");
        // 25 is 5 past the maximum 20, and 5 / 20 takes 25 off, leaving 75.
        assertEquals(75, salt.completion, 1e-9);
        assertEquals(75, holder.progressBar.getProgress());
    }

    @Test
    public void recycledRowWritesOnlyToItsNewItem() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Food first = new Food("脂質", 45, 65);
        Food second = new Food("食物繊維", 18, 25);
        ElementRecyclerViewAdapter adapter = new ElementRecyclerViewAdapter(activity, Arrays.asList(first, second));
        ViewHolderGeneric holder = (ViewHolderGeneric) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.foodNameInput.setText("卵");
        holder.elementInput.setText("50");

        // Rebinding the same holder to position 1 fills its fields from the second Food. The first
        // Food must keep "卵" and 50 through that rebind and through the typing that follows.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("卵", first.foodName);
        holder.foodNameInput.setText("豆");
        holder.elementInput.setText("20");
        assertEquals("卵", first.foodName);
        assertEquals(50, first.getValue(), 0);
        assertEquals("豆", second.foodName);
        assertEquals(20, second.getValue(), 0);
    }
}
