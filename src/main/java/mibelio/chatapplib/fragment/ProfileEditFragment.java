/*
 * Lets the user edit their profile fields, six profile pictures and a notification switch, and
 * keeps them in step with local Preferences and a Firebase Realtime Database node under
 * APPBASENAME/profiles/<id>. onCreateView wires the views and fills them from the cached profile
 * or a database listener. Only when Preferences.id is set does it also attach a notification
 * listener and an optional rewarded ad that adds points. saveProfile validates the fields, stores
 * a Profile through Preferences and writes it to the database, while resetProfile blanks the
 * profile and deletes the six stored images. A picked picture returns through onActivityResult, is
 * shrunk, JPEG-encoded and checked by RestrictionImage on a background thread, then uploaded to
 * Firebase Storage either to its slot path or to a separate bad-image path.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.ImageSelect;
import mibelio.chatapplib.tool.ImageTool;
import mibelio.chatapplib.tool.Restriction;
import mibelio.chatapplib.tool.RestrictionImage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Profile edit screen
 */
public class ProfileEditFragment extends Fragment {

    /**
     * Persistent listener on userProfileRef set by getProfile; it is replaced on each refresh and
     * removed in onDestroy.
     */
    private ValueEventListener profileListener;
    /**
     * Listener on the notification node that mirrors its "accept" child into switchNotification;
     * removed in onDestroy.
     */
    private ValueEventListener userNotificationListener;
    private FirebaseDatabase database;
    /**
     * Stays null until onCreateView or saveProfile has a Preferences.id, and getProfile checks it
     * for null before attaching.
     */
    private DatabaseReference userProfileRef;
    private DatabaseReference userNotificationRef;
    private EditText name;
    private EditText profileId;
    private EditText age;
    private AutoCompleteTextView place;
    private EditText profile;
    private TextView score;
    private SwitchMaterial sex;
    private SwipeRefreshLayout mSwipe;
    private SwitchMaterial switchNotification;
    private ImageButton image0;
    private ImageButton image1;
    private ImageButton image2;
    private ImageButton image3;
    private ImageButton image4;
    private ImageButton image5;
    /**
     * One dialog reused for every image-check message; setDialogText rebuilds it if it is null.
     */
    private AlertDialog alertDialog;
    /**
     * Request code passed with the fine-location permission request from the place button.
     */
    private static final int LOCATION_REQUEST_CODE = 101;
    /**
     * Holds a loaded ad until it has been shown and dismissed, and is null at all other times.
     */
    private RewardedAd rewardedAd;

    @Override
    public void onResume() {
        super.onResume();
        // The title view belongs to the host activity, so it is looked up there and may be absent,
        // hence the null check.
        TextView textViewTitle = getActivity().findViewById(R.id.textViewTitle);
        if (textViewTitle != null) textViewTitle.setText(R.string.title_notifications);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profil_edit, container, false);
        setHasOptionsMenu(true);
        // Without the contract flag the whole process ends here, before any view is looked up.
        if (!Preferences.hasContract) System.exit(0);
        name = rootView.findViewById(R.id.profilEditName);
        profileId = rootView.findViewById(R.id.profilEditID);
        age = rootView.findViewById(R.id.profilEditAge);
        place = rootView.findViewById(R.id.profilEditPlace);
        score = rootView.findViewById(R.id.textViewPoints);
        // Suggestions come from the Prefecture string array; a threshold of 1 filters after one
        // typed character, and a tap shows the full list.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.Prefecture));
        place.setOnClickListener(v -> place.showDropDown());
        place.setThreshold(1);
        place.setAdapter(adapter);
        profile = rootView.findViewById(R.id.profilEditProfil);
        sex = rootView.findViewById(R.id.profilEditSex);
        mSwipe = rootView.findViewById(R.id.swipe);
        switchNotification = rootView.findViewById(R.id.switchNotification);
        Button buttonSave = rootView.findViewById(R.id.profilSendButton);
        image0 = rootView.findViewById(R.id.profilImage0);
        image1 = rootView.findViewById(R.id.profilImage1);
        image2 = rootView.findViewById(R.id.profilImage2);
        image3 = rootView.findViewById(R.id.profilImage3);
        image4 = rootView.findViewById(R.id.profilImage4);
        image5 = rootView.findViewById(R.id.profilImage5);
        // Each button carries its slot number 0 to 5; onActivityResult treats the request code as
        // that slot and uploadImage maps it back to these buttons.
        image0.setOnClickListener(new ImageSelect(this, 0));
        image1.setOnClickListener(new ImageSelect(this, 1));
        image2.setOnClickListener(new ImageSelect(this, 2));
        image3.setOnClickListener(new ImageSelect(this, 3));
        image4.setOnClickListener(new ImageSelect(this, 4));
        image5.setOnClickListener(new ImageSelect(this, 5));
        Button buttonPlace = rootView.findViewById(R.id.buttonPlace);
        buttonPlace.setOnClickListener(v -> {
            // The map picker opens if either location permission is granted; when neither is
            // granted, only fine location is requested and no dialog opens on this tap.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            } else new MapFragment().show(getActivity().getSupportFragmentManager(), "dialog");
        });
        buttonSave.setOnClickListener(view -> saveProfile());
        mSwipe.setOnRefreshListener(this::loadProfile);
        // A cached profile fills the fields at once. Otherwise a load is started, which needs
        // userProfileRef. That is assigned further down, where the load is started again, so
        // without an id this load only clears the refresh indicator.
        if (Preferences.hasProfile) {
            setProfile();
        } else {
            loadProfile();
        }
        // Each call returns at once when there is no Preferences.id, leaving the layout's own
        // images in place.
        loadImage("0", image0);
        loadImage("1", image1);
        loadImage("2", image2);
        loadImage("3", image3);
        loadImage("4", image4);
        loadImage("5", image5);
        database = FirebaseDatabase.getInstance();
        // setChecked from the remote listener below also fires this, writing the same value back
        // to "accept". With no id the change stays local.
        switchNotification.setOnCheckedChangeListener((compoundButton, b) -> {
            if (Preferences.id == null) return;
            userNotificationRef = database.getReference(Preferences.APPBASENAME + "/notification/" + Preferences.id);
            userNotificationRef.child("accept").setValue(b);
        });
        // Without an id there is no profile reference, notification listener or reward button
        // setup, so the view is returned here.
        if (Preferences.id == null) return rootView;

        userProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + Preferences.id);
        // Runs the load again now that userProfileRef exists; the first call at the top could only
        // clear the spinner.
        if (!Preferences.hasProfile) loadProfile();
        userNotificationRef = database.getReference(Preferences.APPBASENAME + "/notification/" + Preferences.id);
        userNotificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.hasChild("accept")) {
                        // A non-boolean or null "accept" value makes this unboxing throw, and the
                        // catch below only prints it.
                        boolean accept = dataSnapshot.child("accept").getValue(Boolean.class);
                        switchNotification.setChecked(accept);
                    }
                } catch (Exception | Error error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        userNotificationRef.addValueEventListener(userNotificationListener);
        // Pre-builds the image-check dialog so setDialogText can show messages at once.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sendImage);
        alertDialog = builder.create();
        final Button buttonPoint = rootView.findViewById(R.id.buttonPoint);
        // Kept invisible until onAdLoaded, so the button is never shown when no ad arrives or
        // DISPLAY_RECOMP is off.
        buttonPoint.setVisibility(View.INVISIBLE);
        if (!Preferences.DISPLAY_RECOMP) return rootView;
        buttonPoint.setOnClickListener(view -> {
            // A tap does nothing unless an ad is loaded. For example, 10 points plus a reward of 5
            // stores 15, which saveProfile writes with the current field contents and setProfile
            // then shows.
            if (rewardedAd != null) rewardedAd.show(getActivity(), rewardItem -> {
                Toast.makeText(getActivity(), getString(R.string.gotPoint) + ": " + rewardItem.getAmount(), Toast.LENGTH_LONG).show();
                Preferences.points += rewardItem.getAmount();
                saveProfile();
                setProfile();
            });
        });
        final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // A rewarded ad can be shown once, so it is dropped on dismissal and further taps
                // do nothing until the view is created again and loads another.
                rewardedAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        };
        // One ad is requested per view creation, using the unit id from resources.
        RewardedAd.load(getActivity(), getString(R.string.recomp_ad_unit_id),
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        buttonPoint.setVisibility(View.VISIBLE);
                        rewardedAd = ad;
                        rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                    }
                });
        return rootView;
    }

    private void createAlertDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sendImage);
        alertDialog = builder.create();
    }

    /**
     * Any exception or error from building, updating or showing the dialog is printed and dropped,
     * so a message can fail silently once the activity is gone.
     */
    private void setDialogText(String text) {
        try {
            if (alertDialog == null) createAlertDialog();
            alertDialog.setMessage(text);
            alertDialog.show();
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.profile_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reset item is the only menu action handled here; others go to the superclass.
        if (item.getItemId() == R.id.menuReset) {
            resetProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveProfile() {
        // All fields are trimmed, so whitespace-only input counts as empty.
        final String mName = name.getText().toString().trim();
        final String mId = profileId.getText().toString().trim();
        final String mSex = sex.isChecked() ? "1" : "0";
        final String mAge = age.getText().toString().trim();
        final String mPlace = place.getText().toString().trim();
        final String profileText = profile.getText().toString().trim();
        // An empty age passes. Any other value must parse as a number of at least 18: "17.5" and
        // "abc" are both refused with the same message.
        if (!mAge.isEmpty()) {
            try {
                if (Double.parseDouble(mAge) < 18) {
                    Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The save is refused when Restriction.isAccepted returns true for the name or the profile
        // text, or when the name is empty.
        if (Restriction.isAccepted(mName) || Restriction.isAccepted(profileText) || mName.isEmpty()) {
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return;
        }
        // Points and coordinates come from Preferences rather than from the form.
        final Profile p = new Profile(Preferences.id, mName, mId, mSex, mAge, mPlace, profileText, Preferences.points, Preferences.lat, Preferences.lng);
        Preferences.setProfile(p);
        // The local save happens before the id check, so the profile is kept on the device even
        // when the remote write below is skipped.
        Preferences.saveUserProfile(getActivity());
        if (Preferences.id == null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            // With no id, a token update is started and the database write is skipped.
            Preferences.updateToken();
            return;
        }
        userProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + Preferences.id);
        // setValue replaces the whole profile node with p.
        userProfileRef.setValue(p);
        Toast.makeText(getContext(), R.string.profileSave, Toast.LENGTH_SHORT).show();
    }

    private void resetProfile() {
        // The blank profile keeps only the current id. Coordinates are set to -1 and the fields
        // are refilled from it before the images are removed.
        final Profile p = new Profile(Preferences.id);
        Preferences.lat = -1;
        Preferences.lng = -1;
        Preferences.setProfile(p);
        setProfile();
        // Image paths are built from the id, so deletion runs only for a non-empty id, and each
        // button goes back to the camera icon.
        if (Preferences.id != null && !Preferences.id.isEmpty()) {
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "0"));
            image0.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "1"));
            image1.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "2"));
            image2.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "3"));
            image3.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "4"));
            image4.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "5"));
            image5.setImageResource(android.R.drawable.ic_menu_camera);
        }
        // saveProfile validates and writes whatever the refilled fields now hold.
        saveProfile();
        // The snackbar needs an attached view and is skipped without one.
        if (getView() != null)
            Snackbar.make(getView(), R.string.didreset, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the refresh spinner; getProfile clears it once data arrives, the read is cancelled, or
     * there is no reference to read.
     */
    private void loadProfile() {
        mSwipe.setRefreshing(true);
        getProfile();
    }

    private void loadImage(String index, final ImageButton image) {
        if (Preferences.id == null) return;
        // Reads from the same storage path that uploadImage writes and resetProfile deletes, and
        // both callbacks put the drawable on the button.
        Buffer.getDrawable(getActivity(), Buffer.getImageUrl(Preferences.id, index), new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable drawable) {
                image.setImageDrawable(drawable);
            }

            @Override
            public void getDrawableWait(Drawable drawable) {
                image.setImageDrawable(drawable);
            }
        });
    }

    private void getProfile() {
        // A refresh replaces the listener an earlier load registered.
        if (userProfileRef != null && profileListener != null)
            userProfileRef.removeEventListener(profileListener);
        // addValueEventListener keeps firing after the first read, so each later change to the
        // node saves to Preferences and refills the fields.
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    final Profile p = dataSnapshot.getValue(Profile.class);
                    // A missing node yields null, which leaves Preferences and the fields
                    // unchanged but still stops the spinner.
                    if (p != null) {
                        Preferences.setProfile(p);
                        Preferences.saveUserProfile(getActivity());
                        setProfile();
                    }
                    mSwipe.setRefreshing(false);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(getClass().getCanonicalName(), "loadPost:onCancelled", databaseError.toException());
                mSwipe.setRefreshing(false);
            }
        };
        // With no reference, nothing is read and the spinner is only stopped.
        if (userProfileRef != null) userProfileRef.addValueEventListener(profileListener);
        else mSwipe.setRefreshing(false);
    }

    private void setProfile() {
        // The fields are always filled from the Preferences copy, whether it came from the cache,
        // a database snapshot or a reset.
        final Profile p = Preferences.getProfile();
        // Listener callbacks can arrive after the fragment is detached, and this check skips
        // touching the views then.
        if (!isAdded()) return;
        name.setText(p.getName());
        profileId.setText(p.getProfileID());
        age.setText(p.getAge());
        // The switch is on only for the stored sex value "1", matching what saveProfile writes.
        sex.setChecked(p.getSex().equals("1"));
        place.setText(p.getPlace());
        profile.setText(p.getProfile());
        score.setText(String.valueOf(p.getPoint()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a fragment no longer attached, ends here.
        if (resultCode == Activity.RESULT_CANCELED || getContext() == null) return;
        // The request code doubles as the slot name; for example, 3 becomes "3" for the storage
        // path.
        final String index = String.valueOf(requestCode);
        // Beyond the cancel check, data is assumed to be present and carry the picked image's Uri.
        final Uri selectedImage = data.getData();
        try {
            // The image is reduced with 640 as the size argument and later JPEG-encoded at quality
            // 70 before being checked and uploaded.
            Bitmap bitmap = ImageTool.reduce(getContext(), selectedImage, 640);
            if (bitmap == null || Preferences.id == null) {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                return;
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            final byte[] imageArray = baos.toByteArray();
            setDialogText(getString(R.string.check_image));
            alertDialog.show();
            // The annotation request runs off the main thread, and its result is handed back
            // through runOnUiThread only while the fragment still has an activity.
            AsyncTask.execute(() -> {
                try {
                    Log.i(Preferences.APPBASENAME, "executeQuery");
                    BatchAnnotateImagesResponse response = RestrictionImage.prepareAnnotationRequest(imageArray, getActivity()).execute();
                    Log.i("ImageUpload", RestrictionImage.convertResponseToString(response));
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        // A flagged image bumps the bad-image counter and goes to the separate
                        // bad-image path, and the slot keeps its current picture. Otherwise the
                        // good counter is bumped and the slot is uploaded.
                        if (RestrictionImage.isBad(response)) {
                            setDialogText(getString(R.string.bad_image));
                            Preferences.addBadImage(getActivity());
                            uploadBadImage(imageArray);
                        } else {
                            setDialogText(getString(R.string.good_image_send));
                            Preferences.addGoodImage(getActivity());
                            uploadImage(imageArray, index, requestCode, selectedImage);
                        }
                    });
                } catch (IOException e) {
                    final Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(() -> setDialogText(getString(R.string.error)));
                    Log.d(Preferences.APPBASENAME, "failed to make API request because of other IOException " + e.getMessage());
                }
            });
        } catch (Exception | Error error) {
            setDialogText(getString(R.string.error));
        }
    }

    /**
     * Writes the JPEG bytes to the slot path and, on success, shows the local Uri on the button
     * instead of reloading from storage. A request code outside 0 to 5 changes no button.
     */
    private void uploadImage(final byte[] imageArray, final String index, final int requestCode, final Uri selectedImage) {
        FirebaseStorage.getInstance().getReference().child(Buffer.getImageUrl(Preferences.id, index)).putBytes(imageArray).addOnFailureListener(exception ->
                setDialogText(getString(R.string.error))
        ).addOnSuccessListener(taskSnapshot -> {
            // The upload can finish after the fragment is detached, and the views are then left
            // alone.
            if (getContext() == null) return;
            try {
                setDialogText(getString(R.string.image_sent));
                switch (requestCode) {
                    case 0:
                        image0.setImageURI(selectedImage);
                        break;
                    case 1:
                        image1.setImageURI(selectedImage);
                        break;
                    case 2:
                        image2.setImageURI(selectedImage);
                        break;
                    case 3:
                        image3.setImageURI(selectedImage);
                        break;
                    case 4:
                        image4.setImageURI(selectedImage);
                        break;
                    case 5:
                        image5.setImageURI(selectedImage);
                        break;
                }
            } catch (Exception | Error e) {
                setDialogText(getString(R.string.error));
                e.printStackTrace();
            }
        });
    }

    /**
     * Fire-and-forget: no success or failure listener, so the user sees only the message already
     * set in onActivityResult.
     */
    private void uploadBadImage(final byte[] imageArray) {
        FirebaseStorage.getInstance().getReference().child(Buffer.getBadImageUrl()).putBytes(imageArray);
    }

    @Override
    public void onDestroy() {
        // Both listeners were added with addValueEventListener and would keep firing after
        // destruction, so they are detached here; either may never have been registered when there
        // was no id.
        if (userProfileRef != null && profileListener != null)
            userProfileRef.removeEventListener(profileListener);
        if (userNotificationRef != null && userNotificationListener != null)
            userNotificationRef.removeEventListener(userNotificationListener);
        super.onDestroy();
    }
}
