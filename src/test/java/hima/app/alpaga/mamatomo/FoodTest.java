/*
 * Walks the food tab of MainActivity. Values typed into the entry list drive each row's progress
 * bar, saving stores a named meal that lists only its numeric elements, publishing posts it to the
 * wall, and a confirmed long click removes it from the list and the database. A second test binds
 * one meal row to two meals in turn to check the picture's visibility, including a load that
 * answers late. Fixtures.idle between steps lets database and storage callbacks run on the main
 * looper.
 */
package hima.app.alpaga.mamatomo;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.storage.FirebaseStorage;

import hima.app.alpaga.mamatomo.data.food.Repas;
import hima.app.alpaga.mamatomo.tool.food.RepasRecyclerViewAdapter;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The food diary on MainActivity's food tab. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {

    /**
     * Reads the progress of the bar with the given id inside one row view.
     */
    private static int progress(View row, int bar) {
        return ((ProgressBar) row.findViewById(bar)).getProgress();
    }

    @Test
    public void savesListsPublishesAndDeletesMeal() {
        Fixtures.signedIn("me10", "ママ");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Fixtures.idle();
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_food);
        Fixtures.idle();
        RecyclerView elements = a.findViewById(R.id.foodElementRecycler);
        // たんぱく質 50~80 gets 40 (80%) and 脂質 45~65 its minimum; a non-numeric entry leaves its bar at 0 and is not kept.
        String[] typed = {"40", "45", "abc"};
        // Rows are taken by child index, so the first three laid-out rows must be the elements
        // these values are meant for.
        for (int i = 0; i < typed.length; i++)
            ((EditText) elements.getChildAt(i).findViewById(R.id.elementInput)).setText(typed[i]);
        assertEquals(80, progress(elements.getChildAt(0), R.id.elementProgressBar));
        assertEquals(100, progress(elements.getChildAt(1), R.id.elementProgressBar));
        assertEquals(0, progress(elements.getChildAt(2), R.id.elementProgressBar));
        ((EditText) a.findViewById(R.id.foodNameEdit)).setText("朝ごはん");
        a.findViewById(R.id.foodSaveButton).performClick();
        Fixtures.idle();

        RecyclerView meals = a.findViewById(R.id.repasRecycler);
        assertEquals(1, meals.getAdapter().getItemCount());
        View meal = meals.getChildAt(0);
        assertEquals("朝ごはん", ((TextView) meal.findViewById(R.id.foodName)).getText().toString());
        RecyclerView used = meal.findViewById(R.id.elementRecycler);
        // Two of the three rows: the one typed "abc" is left out of the saved meal.
        assertEquals(2, used.getAdapter().getItemCount());
        assertEquals(80, progress(used.getChildAt(0), R.id.progressBar));

        meal.findViewById(R.id.buttonPublish).performClick();
        Fixtures.idle();
        Map<?, ?> posts = (Map<?, ?>) Fixtures.read("mamtomo/wall/messages");
        // Other posts may sit under the same path, so the meal post is picked by type "food";
        // get() throws if none was written.
        Map<?, ?> post = (Map<?, ?>) posts.values().stream().filter(p -> "food".equals(((Map<?, ?>) p).get("type"))).findFirst().get();
        assertTrue(((String) post.get("message")).startsWith("IMG:"));
        assertEquals("朝ごはん", post.get("imageMessage"));
        assertEquals(Preferences.id, post.get("userFireID"));

        // The long click opens a confirm dialog, and its positive button does the delete.
        meal.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(0, meals.getAdapter().getItemCount());
        // Null means nothing is left at this user's food node after the delete.
        assertNull(Fixtures.read("mamtomo/food/" + Preferences.id));
        c.pause().stop().destroy();
    }

    @Test
    public void recycledMealRowHidesTheEarlierMealsPicture() {
        Fixtures.signedIn("me10", "ママ");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Meal r1's picture is stored before binding. r2's picture id "0" is the case the test
        // expects to stay hidden.
        FirebaseStorage.getInstance().getReference().child(Buffer.getImageUrl("me10", "food1")).putBytes(png.toByteArray());
        RepasRecyclerViewAdapter adapter = new RepasRecyclerViewAdapter(activity, Arrays.asList(
                new Repas("r1", "me10", "朝食", "卵", "food1", 1L, new ArrayList<>()),
                new Repas("r2", "me10", "昼食", "豆", "0", 2L, new ArrayList<>())));
        RepasRecyclerViewAdapter.ViewHolderGeneric holder =
                (RepasRecyclerViewAdapter.ViewHolderGeneric) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        Fixtures.idle();
        assertEquals(View.VISIBLE, holder.repasImageView.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.repasImageView.getVisibility());

        // A load that answers after the row was bound to the meal without a picture shows nothing.
        Buffer.clearBuffer();
        // With the cache cleared, the bind to r1 has to fetch again. Its answer arrives only at
        // the idle below, after the row already shows r2.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        Fixtures.idle();
        assertEquals(View.GONE, holder.repasImageView.getVisibility());
    }
}
