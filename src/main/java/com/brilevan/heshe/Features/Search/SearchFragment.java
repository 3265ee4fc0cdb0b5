package com.brilevan.heshe.Features.Search;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.brilevan.heshe.Features.Home.FilterBottomSheetDialog;
import com.brilevan.heshe.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;

import java.io.File;
import java.util.Locale;

/**
 * The bottom bar's Search tab: a map centred on the user's live position, with nearby users as
 * markers. A marker opens that user's card; the slider sets the search radius in km.
 */
public class SearchFragment extends Fragment implements LocationManager.OnLocationUpdateListener {

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    private MapView mapView;
    private Slider radiusSlider;
    private TextView radiusText;
    private MaterialButton filterButton;

    private MapManager mapManager;
    private LocationManager locationManager;
    private Location currentLocation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid reads its settings (user agent, tile cache folder) when the map view is
        // created, so they are loaded before the layout is inflated. The tiles are cached in the
        // app's own folders, which need no storage permission.
        Context context = requireContext().getApplicationContext();
        Configuration.getInstance().setOsmdroidBasePath(new File(context.getFilesDir(), "osmdroid"));
        Configuration.getInstance().setOsmdroidTileCache(new File(context.getCacheDir(), "osmdroid"));
        Configuration.getInstance().load(context,
                context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE));
        locationManager = LocationManager.getInstance(requireContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        mapView = view.findViewById(R.id.map_view);
        radiusSlider = view.findViewById(R.id.radius_slider);
        radiusText = view.findViewById(R.id.radius_text);
        filterButton = view.findViewById(R.id.filter_btn);

        mapManager = new MapManager(requireContext(), mapView);
        mapManager.setMapInteractionListener(userId ->
                new UserProfileDialog(requireContext(), userId).show());

        setupRadiusControl();
        filterButton.setOnClickListener(v ->
                new FilterBottomSheetDialog().show(getChildFragmentManager(), "FilterBottomSheetDialog"));

        checkLocationPermission();

        return view;
    }

    private void setupRadiusControl() {
        radiusSlider.setValue((float) mapManager.getCurrentRadius());
        updateRadiusText(mapManager.getCurrentRadius());

        radiusSlider.addOnChangeListener((slider, value, fromUser) -> {
            mapManager.setRadius(value);
            updateRadiusText(value);
            // While the thumb is dragged only the circle follows; the users are fetched again
            // when it is released. A change made in code fetches them at once.
            if (!fromUser) {
                refreshNearbyUsers();
            }
        });

        radiusSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                refreshNearbyUsers();
            }
        });
    }

    private void updateRadiusText(double radiusKm) {
        radiusText.setText(String.format(Locale.getDefault(), "Radius: %d km", Math.round(radiusKm)));
    }

    private void refreshNearbyUsers() {
        if (currentLocation != null) {
            mapManager.updateMapWithLocation(currentLocation);
        }
    }

    /**
     * The same check HomeFragment makes. Updates themselves start in onResume, because HomeFragment
     * stops the shared LocationManager in its onDestroy, which runs after this fragment's view is
     * created when the bottom bar switches from Home to Search.
     */
    private void checkLocationPermission() {
        if (!hasLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        locationManager.setLocationUpdateListener(this);
        locationManager.startLocationUpdates(requireContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a device the result arrives before onResume, which then starts the updates.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && isResumed()) {
            startLocationUpdates();
        }
    }

    /**
     * Each fix re-centres the map and fetches the nearby users again.
     */
    @Override
    public void onLocationUpdated(Location location) {
        currentLocation = location;
        if (mapManager != null) {
            mapManager.updateMapWithLocation(location);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (hasLocationPermission()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        locationManager.stopLocationUpdates();
    }
}
