/*
 * Shows a dialog with a Google map where the user sets a place. The device's last known location
 * is fetched when the map is ready and again on each press of the update button; it is marked on
 * the map and kept in currentLocation. The OK button copies it into Preferences.lat and lng, the
 * reset button stores -1.0 for both, and both buttons close the dialog. The map is a fragment held
 * by the parent FragmentManager and is removed from it when the dialog view is destroyed.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MapFragment extends DialogFragment {
    /**
     * Last location fetched. While it is still null, OK leaves Preferences unchanged.
     */
    private Location currentLocation;
    private static final int LOCATION_REQUEST_CODE = 101;
    /**
     * Set when getMapAsync's callback runs; null before that.
     */
    private GoogleMap mMap = null;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.popup_maps, null); //xmlをviewに反映させる
        dialogBuilder.setView(view);

        // The map from popup_maps is looked up in the parent FragmentManager, not in this dialog's
        // child manager; onDestroyView removes it from there.
        SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;

            setCurrentPlace(googleMap);
        });

        Button okButton = view.findViewById(R.id.buttonSetPlace);
        okButton.setOnClickListener(view2 -> {
            if (currentLocation != null) {
                Preferences.lat = currentLocation.getLatitude();
                Preferences.lng = currentLocation.getLongitude();
            }
            getDialog().cancel();
        });

        Button resetButton = view.findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(view2 -> {
            // Reset stores -1.0 for both coordinates in place of a place.
            Preferences.lat = -1.0;
            Preferences.lng = -1.0;
            getDialog().cancel();
        });

        FloatingActionButton updateButton = view.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(view2 -> {
            // mMap is null until the map is ready. setCurrentPlace then still stores the location
            // but draws nothing.
            setCurrentPlace(mMap);
        });

        return dialogBuilder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // commitAllowingStateLoss lets the removal go through even if the activity state was
        // already saved.
        SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (f != null)
            getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }

    /**
     * Needs fine or coarse location permission. If neither is granted, it requests fine location
     * and returns, and a later call, such as from the update button, tries again.
     */
    private void setCurrentPlace(GoogleMap googleMap) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            //許可されていない時の処理
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_REQUEST_CODE);
            return;  //機能を実行せずにリターンする
        }

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // getLastLocation gives the last known fix, which may be null when the device has none;
        // that case shows an error toast.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
            // GPS location情報が取得できたときに呼ばれる
            // The dialog may have been closed while the location was awaited.
            if (!isAdded()) return;
            if (location != null) {
                currentLocation = location;
                // This guard keeps the googleMap parameter unused while the map is not ready,
                // since the update button passes mMap.
                if (mMap == null) {
                    return;
                }
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // The new place replaces the marker of an earlier update.
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.place)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                // Ends at zoom level 13 on the new place.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            } else {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
