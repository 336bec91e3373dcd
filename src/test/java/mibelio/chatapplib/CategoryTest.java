/*
 * Opens CategoryActivity for a category as a signed-in user with a location set. Visits stored
 * under the category's wall subject must appear as a grid of names and as map markers, with the
 * user's own visit included and a blocked user's left out. A marker must open that visitor's
 * profile, and a button must switch between grid and map. A second test checks that a southern
 * latitude reaches the marker unchanged.
 */
package mibelio.chatapplib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;

import hima.app.alpaga.mamatomo.Fixtures;
import mibelio.chatapplib.data.Preferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    @Before
    public void setUp() {
        Fixtures.signedIn("me", "ママ");
    }

    @Test
    public void visitIsPostedAndVisitorsShownInGridAndMap() throws Exception {
        // Seeded visits sit at 35.25, 139.25, and the user's own location below differs, so
        // markers can be told apart by position.
        seed("v1", "u1", "ゆう");
        seed("v2", "bad", "ブロックした人");
        // The visit from "bad" must appear in neither the grid nor the map.
        Preferences.blockedUsers.add("bad");
        Preferences.lat = 35.5;
        Preferences.lng = 139.5;

        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class,
                new Intent().putExtra("category", "hima")).setup();
        Fixtures.idle();
        CategoryActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        View mapFrame = activity.findViewById(R.id.map);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.profileName)).getText().toString());
        // The own visit is listed after the seeded one, and the blocked visitor is absent.
        assertEquals(List.of("ゆう", "ママ"), names);

        GoogleMap[] map = {null};
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        List<Marker> markers = map[0].getMarkers();
        assertEquals(2, markers.size());
        assertEquals("ママ", markers.get(1).getTitle());
        assertEquals(35.5, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(139.5, markers.get(1).getPosition().longitude, 1e-9);
        // The click listener is read from a private field and called directly, standing in for a
        // tap on the marker.
        Field listener = GoogleMap.class.getDeclaredField("markerClickListener");
        listener.setAccessible(true);
        ((GoogleMap.OnMarkerClickListener) listener.get(map[0])).onMarkerClick(markers.get(0));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u1", profile.getStringExtra("user"));

        // One click hides the grid and shows the map, and a second click restores both.
        activity.findViewById(R.id.categoryMap).performClick();
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, mapFrame.getVisibility());
        activity.findViewById(R.id.categoryMap).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, mapFrame.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void visitFromTheSouthIsPlacedOnTheMap() {
        Preferences.lat = -33.9;
        Preferences.lng = 151.2;
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class,
                new Intent().putExtra("category", "love")).setup();
        Fixtures.idle();
        GoogleMap[] map = {null};
        ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // A negative latitude such as -33.9 must reach the marker with its sign.
        assertEquals(-33.9, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        controller.pause().stop().destroy();
    }

    /**
     * Writes one visit record under the hima subject with fixed coordinates and date 1000.
     */
    private static void seed(String key, String user, String name) {
        FirebaseDatabase.getInstance().getReference("mamtomo/wall/subjects/hima/" + key).setValue(
                Map.of("userFireID", user, "userName", name, "lat", 35.25, "lng", 139.25, "date", 1000L));
    }
}
