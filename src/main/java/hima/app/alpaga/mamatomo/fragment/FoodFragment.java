/*
 * Shows the signed-in user's food diary and a form for adding a meal. Meals live in the Realtime
 * Database under APPBASENAME/food/<Preferences.id>. onCreateView builds the form and both lists,
 * then attaches a child listener; its add and remove events keep repasList and its adapter in step
 * until onDestroyView detaches it. clearForm rebuilds the form's elements from the food_elements
 * array. saveRepas pushes a Repas holding only the elements given a value, then clears the form. A
 * picked picture is reduced, compressed and uploaded to Storage, and only after that upload
 * succeeds does its name become the pictureName that the next save stores.
 */
package hima.app.alpaga.mamatomo.fragment;

import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.ImageSelect;
import mibelio.chatapplib.tool.ImageTool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;

import hima.app.alpaga.mamatomo.R;
import hima.app.alpaga.mamatomo.data.food.Food;
import hima.app.alpaga.mamatomo.data.food.Repas;
import hima.app.alpaga.mamatomo.tool.food.ElementRecyclerViewAdapter;
import hima.app.alpaga.mamatomo.tool.food.RepasRecyclerViewAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Food diary: the user's meals, newest first, and a form to add one.
 */
public class FoodFragment extends Fragment {

    /**
     * Shared by the child listener and repasAdapter; every change here is followed by the matching
     * notify call, so the two stay aligned.
     */
    private final List<Repas> repasList = new ArrayList<>();
    /**
     * The same list object is handed to elementAdapter, which is why clearForm refills it in place
     * instead of assigning a new list.
     */
    private final List<Food> elementList = new ArrayList<>();
    private RepasRecyclerViewAdapter repasAdapter;
    private ElementRecyclerViewAdapter elementAdapter;
    /**
     * Set in onCreateView; saveRepas pushes under it, so saving depends on the view having been
     * created first.
     */
    private DatabaseReference userFoodRef;
    /**
     * The query and listener are both kept so that onDestroyView can detach exactly the listener
     * that was attached.
     */
    private Query foodQuery;
    private ChildEventListener foodListener;
    private Spinner typeSpinner;
    private EditText nameEdit;
    private ImageButton pictureButton;
    // The uploaded picture's name, "0" when none.
    private String pictureName = "0";

    public FoodFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title view belongs to the host activity's layout, so it is looked up there and
        // skipped when that layout has none.
        TextView textViewTitle = getActivity().findViewById(R.id.textViewTitle);
        if (textViewTitle != null) textViewTitle.setText(R.string.food_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_food, container, false);

        typeSpinner = view.findViewById(R.id.foodTypeSpinner);
        // The selected item's text is what saveRepas stores as the meal type.
        typeSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.food_types)));
        nameEdit = view.findViewById(R.id.foodNameEdit);
        pictureButton = view.findViewById(R.id.foodPictureButton);
        // Slot 0 comes back as the request code in onActivityResult, which does not check it,
        // because this is the only picker here.
        pictureButton.setOnClickListener(new ImageSelect(this, 0));

        RecyclerView elementRecycler = view.findViewById(R.id.foodElementRecycler);
        elementRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // elementAdapter is assigned here because clearForm on the next line calls
        // notifyDataSetChanged on it.
        elementRecycler.setAdapter(elementAdapter = new ElementRecyclerViewAdapter(getContext(), elementList));
        // Must come after typeSpinner, nameEdit, pictureButton and elementAdapter are set, since
        // clearForm touches all four.
        clearForm();

        RecyclerView repasRecycler = view.findViewById(R.id.repasRecycler);
        repasRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        repasRecycler.setAdapter(repasAdapter = new RepasRecyclerViewAdapter(getContext(), repasList));

        Button saveButton = view.findViewById(R.id.foodSaveButton);
        saveButton.setOnClickListener(v -> saveRepas());

        // The list is filled again each time the view is created. Meals come oldest first, so
        // adding each at the top shows the newest first.
        repasList.clear();
        userFoodRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/food/" + Preferences.id);
        foodListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChild) {
                // Maps the snapshot onto Repas through its empty constructor; a snapshot that
                // yields null is skipped.
                Repas repas = dataSnapshot.getValue(Repas.class);
                if (repas == null) return;
                // The database key overrides any stored id, so onChildRemoved can match rows by
                // key.
                repas.id = dataSnapshot.getKey();
                // For meals with dates 1, 2 and 3 arriving in that order, the list becomes [3, 2,
                // 1].
                repasList.add(0, repas);
                repasAdapter.notifyItemInserted(0);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // A linear search by key; only the first matching row is removed.
                for (int i = 0; i < repasList.size(); i++) {
                    if (repasList.get(i).id.equals(dataSnapshot.getKey())) {
                        repasList.remove(i);
                        repasAdapter.notifyItemRemoved(i);
                        return;
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChild) {
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChild) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        foodQuery = userFoodRef.orderByChild("date");
        foodQuery.addChildEventListener(foodListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Without this, the listener would outlive the view, and the next onCreateView would
        // attach a second one, so every meal would be added twice.
        foodQuery.removeEventListener(foodListener);
        super.onDestroyView();
    }

    /**
     * Pushes the meal with the elements that got a value, then clears the form.
     */
    private void saveRepas() {
        // Only elements with a value above zero are saved. For example, values 0, 12.5 and 0 give
        // a meal with one element.
        List<Food> usedFood = new ArrayList<>();
        for (Food food : elementList) {
            if (food.getValue() > 0) usedFood.add(food);
        }
        // push() creates the key on the client, so the same key is stored in the meal's id and
        // used as its path.
        DatabaseReference repasRef = userFoodRef.push();
        // The name is trimmed; pictureName is "0" unless an upload has succeeded since the form
        // was last cleared.
        Repas repas = new Repas(repasRef.getKey(), Preferences.id, typeSpinner.getSelectedItem().toString(),
                nameEdit.getText().toString().trim(), pictureName, ServerValue.TIMESTAMP, usedFood);
        // The write is not awaited; the new meal reaches repasList through the child listener's
        // onChildAdded.
        repasRef.setValue(repas);
        clearForm();
    }

    /**
     * Empties the form. The elements are new objects, since the saved ones may still be
     * referenced by the rows' text watchers.
     */
    private void clearForm() {
        typeSpinner.setSelection(0);
        nameEdit.setText("");
        pictureName = "0";
        pictureButton.setImageResource(android.R.drawable.ic_menu_camera);
        elementList.clear();
        for (String element : getResources().getStringArray(R.array.food_elements)) {
            // Each entry must read "name,min,max"; for example "name,10,25" gives a Food with
            // minimum 10.0 and maximum 25.0. Fewer than three parts, or a part that is not a
            // number, throws.
            String[] parts = element.split(",");
            elementList.add(new Food(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2])));
        }
        elementAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, no data, or a detached fragment ends the call silently.
        if (resultCode != Activity.RESULT_OK || data == null || getContext() == null) return;
        // Scales the picture so its longer side is at most 640 pixels.
        Bitmap bitmap = ImageTool.reduce(getContext(), data.getData(), 640);
        // The Storage path is built from the user id, so an upload cannot go ahead without one.
        if (bitmap == null || Preferences.id == null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 70 keeps the upload small.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        // Resolves to APPBASENAME/images/<user id>/food<millis> through Buffer.getImageUrl, so
        // each pick gets its own file.
        final String name = "food" + System.currentTimeMillis();
        // The picture is kept for the meal only once it is uploaded.
        FirebaseStorage.getInstance().getReference().child(Buffer.getImageUrl(Preferences.id, name)).putBytes(baos.toByteArray())
                .addOnFailureListener(exception -> {
                    Log.e("FoodFragment", "upload failed", exception);
                    // The fragment may have been detached while the upload ran, so the toast needs
                    // a context check.
                    if (getContext() != null) Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                })
                .addOnSuccessListener(taskSnapshot -> {
                    if (getContext() == null) return;
                    // When two picks both upload, whichever finishes last sets pictureName and the
                    // button image.
                    pictureName = name;
                    pictureButton.setImageBitmap(bitmap);
                    Toast.makeText(getContext(), R.string.image_sent, Toast.LENGTH_SHORT).show();
                });
    }
}
