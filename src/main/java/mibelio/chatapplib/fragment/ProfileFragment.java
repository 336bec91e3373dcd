/*
 * Shows one user's profile. The target user id comes from the host activity's intent extras, or
 * from the fragment arguments when the intent has none. Six images are loaded through Buffer, and
 * two Firebase Realtime Database paths are watched: the profile node, and the block flag stored
 * under Preferences.id and the target id. The profile listener feeds setProfile, which fills the
 * text views and, when a location is present, adds a child map fragment once. The block listener
 * keeps isBlocked and the menu title in step, while blockUser and signalUser write to both
 * Preferences and the database.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Show all informations of a user
 */
public class ProfileFragment extends Fragment {
  private static final String TAG = "ProfileFragment";

  private TextView name;
  private TextView idDisplay;
  private TextView place;
  private TextView sex;
  private TextView age;
  private TextView profile;
  /**
   * Created lazily by setProfile the first time a profile carries a location; later profile
   * updates reuse the same instance instead of committing another transaction.
   */
  private SupportMapFragment mapFragment;
  private FirebaseDatabase database;
  private DatabaseReference userProfileRef;
  private DatabaseReference blockRef;
  private ValueEventListener profileListener;
  private ValueEventListener blockListener;
  /**
   * Replaced in onCreateView by the "user" extra, or by the defaultName string resource when that
   * key is absent.
   */
  private String userID = "null";
  /**
   * Mirrors the database block flag; it stays false until a snapshot for the block node exists, so
   * a missing node reads as not blocked.
   */
  private boolean isBlocked = false;
  /**
   * Null until onCreateOptionsMenu runs, which is why the block listener checks it before setting
   * the title; block data may arrive before the menu is built.
   */
  private MenuItem menuBlockItem;
  private SwipeRefreshLayout mSwipe;

  public ProfileFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.activity_profil, container, false);
    setHasOptionsMenu(true);
    Bundle extras = getActivity().getIntent().getExtras();
    if (extras == null) {
      extras = getArguments();
    }
    // The id read here drives the image URLs, the block and profile paths, and the ImageShow
    // popups below.
    userID = extras.getString("user", getString(R.string.defaultName));

    mSwipe = v.findViewById(R.id.swipe);
    name = v.findViewById(R.id.profilName);
    idDisplay = v.findViewById(R.id.profilIDDisplay);
    place = v.findViewById(R.id.profilPlace);
    sex = v.findViewById(R.id.profilSex);
    age = v.findViewById(R.id.profilAge);
    profile = v.findViewById(R.id.profilProfil);
    ImageButton badge = v.findViewById(R.id.profilBadge);
    ImageButton im1 = v.findViewById(R.id.profilImage1);
    ImageButton im2 = v.findViewById(R.id.profilImage2);
    ImageButton im3 = v.findViewById(R.id.profilImage3);
    ImageButton im4 = v.findViewById(R.id.profilImage4);
    ImageButton im5 = v.findViewById(R.id.profilImage5);
    // A final copy so the click lambda can capture it; the whole bundle, not just the id, is
    // forwarded to MessageActivity.
    final Bundle userExtras = extras;
    Button sendMessage = v.findViewById(R.id.profilSendButton);
    sendMessage.setOnClickListener(v2 -> {
      if (v2 == null) {
        return;
      }

      // The activity and context checks keep a click from starting an activity after the fragment
      // has been detached.
      if (getActivity() != null && getContext() != null) {
        // The id "robot" opens ChatbotActivity with no extras; any other id opens MessageActivity
        // carrying the original bundle.
        if (userExtras.getString("user") != null &&
            userExtras.getString("user").equals("robot")) {
          Intent intent = new Intent(getContext(), ChatbotActivity.class);
          getContext().startActivity(intent);
        } else {
          Intent intent = new Intent(getContext(), MessageActivity.class);
          intent.putExtras(userExtras);
          getContext().startActivity(intent);
        }
      }
    });

    // getProfile only registers an asynchronous listener, so the spinner is cleared straight after
    // it returns; the listener's callbacks clear it again when data or an error arrives.
    mSwipe.setOnRefreshListener(() -> {
      mSwipe.setRefreshing(true);
      getProfile(userID);
      mSwipe.setRefreshing(false);
    });
    // Index "0" is the badge and "1" to "5" the gallery images; ImageShow is given the same
    // indices so each popup shows the image that was tapped.
    loadImage(userID, "0", badge);
    loadImage(userID, "1", im1);
    loadImage(userID, "2", im2);
    loadImage(userID, "3", im3);
    loadImage(userID, "4", im4);
    loadImage(userID, "5", im5);

    // Each ImageShow keeps the activity returned at this moment and uses it later to build its
    // dialog.
    badge.setOnClickListener(new ImageShow(userID, "0", getActivity()));
    im1.setOnClickListener(new ImageShow(userID, "1", getActivity()));
    im2.setOnClickListener(new ImageShow(userID, "2", getActivity()));
    im3.setOnClickListener(new ImageShow(userID, "3", getActivity()));
    im4.setOnClickListener(new ImageShow(userID, "4", getActivity()));
    im5.setOnClickListener(new ImageShow(userID, "5", getActivity()));

    database = FirebaseDatabase.getInstance();
    // A view made again, as on returning from the back stack, replaces the earlier listener.
    if (blockRef != null && blockListener != null) {
      blockRef.removeEventListener(blockListener);
    }
    // One boolean per target user, kept under Preferences.id, for example
    // APPBASENAME/block/<Preferences.id>/<userID>.
    blockRef = database.getReference(
            Preferences.APPBASENAME + "/block/" + Preferences.id + "/" + userID);
    blockListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        if (getActivity() == null) {
          return;
        }
        // Without this check a missing node would give a null Boolean, and unboxing it into
        // isBlocked would throw.
        if (!dataSnapshot.exists()) {
          return;
        }
        isBlocked = dataSnapshot.getValue(Boolean.class);
        if (menuBlockItem != null) {
          menuBlockItem.setTitle(getString(isBlocked ?
                                               R.string.deblock :
                                               R.string.block));
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
      }
    };
    blockRef.addValueEventListener(blockListener);

    getProfile(userID);

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    TextView textViewTitle =
        getActivity().findViewById(R.id.textViewTitle);
    if (textViewTitle != null) {
      textViewTitle.setText(R.string.title_notifications);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.profile_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
    menuBlockItem = menu.findItem(R.id.menuBlock);
    // isBlocked may already hold a value set by the listener before the menu existed, so the title
    // is chosen from it here.
    menuBlockItem.setTitle(getString(isBlocked ? R.string.deblock : R.string.block));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menuBlock) {
      blockUser();
      return true;
    } else if (item.getItemId() == R.id.menuSignal) {
      signalUser();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Writes the opposite of the current flag but does not change isBlocked itself; the value
   * listener from onCreateView then receives the written value, which updates isBlocked and the
   * menu title. For example, with isBlocked false the id goes into blockedUsers and true is
   * written.
   */
  private void blockUser() {
    if (isBlocked) {
      Preferences.blockedUsers.remove(userID);
      Toast
          .makeText(getContext(), R.string.deblock_did, Toast.LENGTH_LONG)
          .show();
    } else {
      Preferences.blockedUsers.add(userID);
      Toast
          .makeText(getContext(), R.string.block_did, Toast.LENGTH_LONG)
          .show();
    }
    // Persists the local block and signal lists before the database write below.
    Preferences.saveUserProfile(getActivity());
    //Save on database
    blockRef.setValue(!isBlocked);
  }

  /**
   * Only adds the user, locally and as true under the signal path; no action here takes a signal
   * back.
   */
  private void signalUser() {
    //Send a toast
    Toast.makeText(getContext(), R.string.signal_did, Toast.LENGTH_LONG).show();
    //Save locally and on database
    Preferences.signaledUsers.add(userID);
    Preferences.saveUserProfile(getActivity());
    database
        .getReference(
            Preferences.APPBASENAME + "/signal/" + Preferences.id + "/" +
            userID)
        .setValue(true);

  }

  /**
   * Of the two callbacks, getDrawableNow always sets the drawable, while getDrawableWait sets it
   * only while the fragment is still visible.
   */
  private void loadImage(String user, String index, ImageButton im) {
    Buffer.getDrawable(getActivity(), Buffer.getImageUrl(user, index),
                       new Buffer.GetDrawable() {
                         @Override
                         public void getDrawableNow(Drawable drawable) {
                           im.setImageDrawable(drawable);
                         }

                         @Override
                         public void getDrawableWait(Drawable drawable) {
                           if (ProfileFragment.this.isVisible()) {
                             im.setImageDrawable(drawable);
                           }
                         }
                       });
  }

  /**
   * Turns the spinner on and swaps in a fresh value listener. A value listener fires once with the
   * current data and again on every change, so the screen follows later edits to the profile
   * without another refresh.
   */
  private void getProfile(String user) {
    mSwipe.setRefreshing(true);
    // A refresh replaces the listener an earlier load registered.
    if (userProfileRef != null && profileListener != null) {
      userProfileRef.removeEventListener(profileListener);
    }
    userProfileRef = database.getReference(
        Preferences.APPBASENAME + "/profiles/" + user);

    profileListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {

        // A missing profile node gives null, which leaves the current views as they are but still
        // stops the spinner.
        Profile profile = dataSnapshot.getValue(Profile.class);
        if (profile != null) {
          ProfileFragment.this.setProfile(profile);
        }
        mSwipe.setRefreshing(false);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // getClass() here is the anonymous listener's class, so that class name is the log tag,
        // not TAG.
        Log.w(getClass().getCanonicalName(), "loadPost:onCancelled",
              databaseError.toException());
        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
        mSwipe.setRefreshing(false);
      }
    };
    userProfileRef.addValueEventListener(profileListener);

  }

  @Override
  public void onDestroy() {
    // Both listeners outlive the view and are removed only here, which is why onCreateView and
    // getProfile first remove any earlier registration.
    if (userProfileRef != null && profileListener != null) {
      userProfileRef.removeEventListener(profileListener);
    }
    if (blockRef != null && blockListener != null) {
      blockRef.removeEventListener(blockListener);
    }
    super.onDestroy();
  }

  public void setProfile(Profile profile) {
    // A snapshot that arrives while the fragment is not visible is dropped; the next database
    // change or a swipe refresh shows it.
    if (profile == null || !isVisible()) {
      return;
    }
    name.setText(profile.getName());
    idDisplay.setText(profile.getProfileID());
    age.setText(profile.getAge());
    // A sex value of "1" shows sexF; any other value shows sexM.
    sex.setText(
        getString(profile.getSex().equals("1") ? R.string.sexF : R.string.sexM));
    place.setText(profile.getPlace());
    this.profile.setText(profile.getProfile());
    // A latitude of -1, the no-location marker, leaves the map hidden.
    if (profile.getLat() != -1) {
      // The map fragment is committed into the R.id.map container only once.
      if (mapFragment == null) {
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.map, mapFragment).commit();
      }
      // Each call adds a marker at the profile position. The second camera animation, at zoom
      // level 5, supersedes the first.
      mapFragment.getMapAsync(googleMap->{
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        LatLng position = new LatLng(profile.getLat(), profile.getLng());
        googleMap.addMarker(
            new MarkerOptions().position(position).title(getString(R.string.place)));
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 5));
        });
    }
  }

  /**
   * Static, so it holds no reference to the fragment, only the activity it was given. Each click
   * builds a new dialog that shows one image in full size.
   */
  private static final class ImageShow implements View.OnClickListener {

    private final String user;
    private final String index;
    private final Activity activity;

    private ImageShow(String user, String index, Activity activity) {
      this.user = user;
      this.index = index;
      this.activity = activity;
    }

    @Override
    public void onClick(View v) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.popup_image,
                                     activity.findViewById(R.id.layout_root));

      // Dialog//////////////////////////////////////////////////////////////////////
      final ImageView image = layout.findViewById(R.id.fullimage);
      // Both callbacks set the image without a visibility check, because the dialog owns this view
      // rather than the fragment.
      Buffer.getDrawable(activity, Buffer.getImageUrl(user, index),
                         new Buffer.GetDrawable() {
                           @Override
                           public void getDrawableNow(Drawable drawable) {
                             image.setImageDrawable(drawable);
                           }

                           @Override
                           public void getDrawableWait(Drawable drawable) {
                             image.setImageDrawable(drawable);
                           }
                         });

      // The dialog appears at once, and the image fills in whenever Buffer delivers it.
      dialogBuilder.setView(layout);
      dialogBuilder.show();
    }
  }

}
