/*
 * Lists the wall entries of one category, read from the Firebase Realtime Database node
 * APPBASENAME/wall/subjects/<category>, in a three-column grid and, for entries that carry
 * coordinates, as markers on a map that a floating button swaps with the grid. onCreate resolves
 * the category from the intent and attaches a child listener to the 30 most recent entries by
 * date. It then pushes the current user's own entry, with position when known and a server
 * timestamp. Added children pass the blocked and signaled user filters before reaching the adapter
 * and addPlace, and removed children are rebuilt as a Message for the adapter to drop. The
 * listener is detached in onDestroy.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.ProfileRecyclerViewAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CategoryActivity extends AppCompatActivity {
/**
 * Grid adapter that receives each accepted entry and drops removed ones.
 */
private ProfileRecyclerViewAdapter adapter;
/**
 * Category node, used to listen, to push the user's entry and to detach the listener in onDestroy.
 */
private DatabaseReference wallRef;
/**
 * Kept so the same listener instance can be removed in onDestroy.
 */
private ChildEventListener eventListener;
/**
 * Category name from the intent, used both in the database path and in every Message built from a
 * snapshot.
 */
private String type;
    /**
     * Stays null until the first getMapAsync callback delivers the map; addPlace branches on it.
     */
    private GoogleMap mMap;
    /**
     * Created lazily by the first located entry and placed into the map container.
     */
    private SupportMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only when the layout provides a toolbar does it become the action bar with an up arrow.
        if(toolbar!=null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        final FloatingActionButton fab = findViewById(R.id.categoryMap);
        final FrameLayout frameLayout = findViewById(R.id.map);

        // Shows exactly one of grid and map, deciding from the grid's current visibility, so the
        // starting view comes from the layout.
        fab.setOnClickListener(view -> {
            if(recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.INVISIBLE);
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                frameLayout.setVisibility(View.INVISIBLE);
            }
        });

        recyclerView.setLayoutManager(new GridLayoutManager(this,3));
        adapter = new ProfileRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            // Falls back to "hima" when extras exist without a category key; with no extras at
            // all, type stays null and is concatenated into the path as such.
            type = bundle.getString("category","hima");
        }
        // For example, with type "hima" this points at APPBASENAME followed by
        // "/wall/subjects/hima".
        wallRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME+"/wall/subjects/"+type);

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull final DataSnapshot postSnapshot, final String previousChild) {
                Log.i("Database","getValue:"+postSnapshot);
                try {
                    // After these reads, entries whose author is in the blocked or signaled lists
                    // return early, so they reach neither the map nor the grid.
                    String messageID = postSnapshot.getKey();
                    String userFireId = postSnapshot.child("userFireID").getValue(String.class);
                    String userName = postSnapshot.child("userName").getValue(String.class);
                    // A missing date makes getValue return null, and unboxing it throws. The catch
                    // below then skips the entry.
                    Date date = new Date(postSnapshot.child("date").getValue(Long.class));
                    {
                        //signalement
                        if (Preferences.blockedUsers.contains(userFireId) || Preferences.signaledUsers.contains(userFireId)) {
                            //alors on ignore le wall de cette personne
                            return;
                        }
                    }
                    // A marker needs both coordinates; an entry with only one of them still goes
                    // to the grid.
                    if(postSnapshot.hasChild("lat") && postSnapshot.hasChild("lng")) {
                        double lat = postSnapshot.child("lat").getValue(Double.class);
                        double lng = postSnapshot.child("lng").getValue(Double.class);
                        addPlace(lat,lng,userFireId,userName);
                    }
                    adapter.addItemSimple(new Message(messageID,userFireId,userName,true,type,date));
                }
                catch(Exception | Error ignored){
                    ignored.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot postSnapshot) {
                try {
                    String messageID = postSnapshot.getKey();
                    String userFireId = postSnapshot.child("userFireID").getValue(String.class);
                    String userName = postSnapshot.child("userName").getValue(String.class);
                    Date date = new Date(postSnapshot.child("date").getValue(Long.class));
                    // Built from the same fields, in the same order, as in onChildAdded, so
                    // adapter.remove receives an equivalent Message.
                    Message msg = new Message(messageID,userFireId,userName,true,type,date);
                    adapter.remove(msg);
                }
                catch(Exception | Error ignored){
                    ignored.printStackTrace();
                }
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };

        // limitToLast after orderByChild keeps the 30 entries with the highest date, i.e. the
        // newest.
        wallRef.orderByChild("date").limitToLast(30).addChildEventListener(eventListener);

        //Init de la database
        Map<String, Object>  data = new HashMap<>();
        data.put("userFireID",Preferences.id);
        data.put("userName",Preferences.userName);
        // A lat of -1 means no known position, so lat and lng are both left out and no marker is
        // made for this entry.
        if(Preferences.lat!=-1) {
            //on renseigne la position
            data.put("lat", Preferences.lat);
            data.put("lng", Preferences.lng);
        }
        // The server replaces this placeholder with its own time in milliseconds, which is what
        // the listener later reads as date.
        data.put("date", ServerValue.TIMESTAMP);
        // push creates a new unique child key, so each opening of the screen adds a separate
        // entry.
        wallRef.push().setValue(data);
    }

    private void addPlace(double lat, double lng, String userFireId, String userName) {
        LatLng pos = new LatLng(lat,lng);
        final MarkerOptions markerOptions = new MarkerOptions().position(pos).title(userName);

        // Once the map exists, markers are added directly, tagged with the user id and name that
        // the click handler reads.
        if(mMap!=null) { //La carte est déjà initialisé
            mMap.addMarker(markerOptions).setTag(new String[]{userFireId,userName}); //userFireId , userName
        }
        else {
            // Only the first located entry creates and commits the fragment; later ones reuse it.
            if(mapFragment==null) {
                mapFragment = SupportMapFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
            }
            // Every call made before the map is ready queues its own callback, which adds that
            // call's marker, so early entries are not lost.
            mapFragment.getMapAsync(googleMap -> {
                //la map est initialisé

                /* Un clic sur un marqueur ouvre le profil de l'utilisateur */
                mMap=googleMap;
                // The tag's index 0 is the user id, passed to ProfileActivity as "user"; returning
                // false keeps the map's default marker behaviour.
                googleMap.setOnMarkerClickListener(marker -> {
                    String[] data = (String[]) marker.getTag();
                    final Intent intent = new Intent(CategoryActivity.this, ProfileActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putString("user", data[0]); //id of user
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return false;
                });

                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setZoomControlsEnabled(true);
                Marker m = googleMap.addMarker(markerOptions);
                m.setTag(new String[]{userFireId,userName}); //userFireId , userName
            });
        }
    }

    @Override
    public void onDestroy() {
        // Detaching stops database callbacks from reaching the adapter and map after the activity
        // is gone.
        if(wallRef!=null && eventListener!=null) {
            wallRef.removeEventListener(eventListener);
        }
        super.onDestroy();
    }
}
