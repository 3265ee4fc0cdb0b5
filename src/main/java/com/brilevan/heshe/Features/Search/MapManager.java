/*
 * Draws an osmdroid map centred on a given fix, shades a search circle around it, and marks every
 * other user whose stored live location is recent and inside the circle. updateMapWithLocation
 * drives the flow: it clears all overlays, adds the circle and the own marker, then starts an
 * asynchronous read of the whole users node. Each match triggers a second read for that user's
 * profile image, which Glide turns into a round bordered marker, with a plain marker as fallback.
 * User markers therefore appear one by one after the method returns. Tapping one passes its user
 * id to the registered listener.
 */
package com.brilevan.heshe.Features.Search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

public class MapManager {
    private static final String TAG = "MapManager";
    private static final float DEFAULT_ZOOM = 16f;
    /**
     * Bounds enforced by setRadius; values outside them are ignored, not clamped.
     */
    private static final double MIN_RADIUS_KM = 1.0;  // Minimum 1km
    private static final double MAX_RADIUS_KM = 500.0; // Maximum 500km
    private static final double DEFAULT_RADIUS_KM = 1.0;
    
    private final Context context;
    private final MapView mapView;
    private final DatabaseReference usersRef;
    private final FirebaseAuth auth;
    /**
     * Radius in kilometres. It is read when the fetch results arrive, so a later setRadius redraws
     * the circle but changes which users are marked only on the next update.
     */
    private double currentRadiusKm = DEFAULT_RADIUS_KM;
    /**
     * Holds the markers of other users only, not the own-location marker; it is emptied together
     * with the overlays on each update.
     */
    private List<Marker> profileMarkers = new ArrayList<>();
    private Polygon locationCircle;
    /**
     * Centre of the last drawn circle, reused by setRadius; null until updateMapWithLocation has
     * run once.
     */
    private GeoPoint circleCenter;
    
    // Interface for communication with other components
    public interface OnMapInteractionListener {
        void onUserSelected(String userId);
    }
    
    private OnMapInteractionListener mapInteractionListener;
    
    public MapManager(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        this.usersRef = FirebaseDatabase.getInstance().getReference("users");
        this.auth = FirebaseAuth.getInstance();
        
        initializeMap();
    }
    
    private void initializeMap() {
        // MAPNIK tiles, pinch zoom enabled, and a starting zoom of 16.
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(DEFAULT_ZOOM);
    }
    
    public void setMapInteractionListener(OnMapInteractionListener listener) {
        this.mapInteractionListener = listener;
    }
    
    public void updateMapWithLocation(Location location) {
        if (mapView == null) return;
        
        GeoPoint center = new GeoPoint(location.getLatitude(), location.getLongitude());
        IMapController mapController = mapView.getController();
        mapController.animateTo(center);
        
        // Clear existing overlays and profile markers
        mapView.getOverlays().clear();
        // Clearing all overlays removes the old circle, own marker and user markers at once; the
        // list is emptied as well so it matches the map.
        profileMarkers.clear();
        
        // Add circle to highlight search radius
        addLocationHighlightCircle(center);
        
        // Add marker at user's location
        addUserLocationMarker(center);
        
        // Fetch and show nearby users
        fetchNearbyUsers(center);
        
        mapView.invalidate();
    }
    
    private void fetchNearbyUsers(GeoPoint center) {
        Log.d(TAG, "Fetching nearby users from center: " + center.getLatitude() + ", " + center.getLongitude());
        
        // Reads the whole users node a single time rather than listening, so users who move later
        // are not redrawn until the next update.
        usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.d(TAG, "Found " + snapshot.getChildrenCount() + " users in database");
                
                for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                    String userId = userSnapshot.getKey();
                    
                    // Skip current user
                    if (userId != null && !userId.equals(auth.getCurrentUser().getUid())) {
                        DataSnapshot liveLocationSnapshot = userSnapshot.child("live-location");
                        
                        if (liveLocationSnapshot.exists()) {
                            Double latitude = liveLocationSnapshot.child("latitude").getValue(Double.class);
                            Double longitude = liveLocationSnapshot.child("longitude").getValue(Double.class);
                            Long timestamp = liveLocationSnapshot.child("timestamp").getValue(Long.class);
                            
                            if (latitude != null && longitude != null) {
                                // Check if location was updated recently (within last 5 minutes)
                                long currentTime = System.currentTimeMillis();
                                // A missing timestamp counts as 0, making the age equal to the
                                // current epoch milliseconds, so such a user is always treated as
                                // stale.
                                long locationAge = currentTime - (timestamp != null ? timestamp : 0);
                                
                                // For example, an entry saved 240000 ms ago passes, while one
                                // saved 360000 ms ago is logged and skipped.
                                if (locationAge <= 300000) { // 5 minutes
                                    GeoPoint userLocation = new GeoPoint(latitude, longitude);
                                    
                                    if (isWithinRadius(center, userLocation, currentRadiusKm)) {
                                        Log.d(TAG, "Found nearby user: " + userId + " at " + latitude + ", " + longitude);
                                        
                                        // Fetch and add user profile marker
                                        fetchUserProfileAndAddMarker(userId, userLocation);
                                    }
                                } else {
                                    Log.d(TAG, "User " + userId + " location is too old: " + locationAge + "ms");
                                }
                            }
                        } else {
                            Log.d(TAG, "User " + userId + " has no live-location data");
                        }
                    }
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error fetching nearby users: " + error.getMessage());
            }
        });
    }
    
    private void fetchUserProfileAndAddMarker(String userId, GeoPoint position) {
        // Reads this user's node to get profileImageUrl. A missing URL and a failed read both fall
        // back to the plain marker.
        usersRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String profileImageUrl = snapshot.child("profileImageUrl").getValue(String.class);
                
                if (profileImageUrl != null) {
                    // Load profile image with Glide and add marker
                    loadProfileImageAndCreateMarker(profileImageUrl, position, userId);
                } else {
                    // If no profile image, create default marker
                    createDefaultMarker(position, userId);
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error fetching user profile for marker: " + error.getMessage());
                createDefaultMarker(position, userId);
            }
        });
    }
    
    private void createDefaultMarker(GeoPoint position, String userId) {
        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        // A bottom-centre anchor puts the tip of the default pin on the user's position.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // Returning true consumes the tap, so osmdroid's default marker click handling does not
        // run.
        marker.setOnMarkerClickListener((marker1, mapView) -> {
            if (mapInteractionListener != null) {
                mapInteractionListener.onUserSelected(userId);
            }
            return true;
        });
        
        mapView.getOverlays().add(marker);
        profileMarkers.add(marker);
        mapView.invalidate();
    }
    
    private void loadProfileImageAndCreateMarker(String imageUrl, GeoPoint position, String userId) {
        // Glide delivers these callbacks on the main thread, so overlays are changed on the UI
        // thread. circleCrop leaves the corners of the bitmap transparent.
        Glide.with(context)
            .asBitmap()
            .load(imageUrl)
            .circleCrop()
            .into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, 
                        @Nullable Transition<? super Bitmap> transition) {
                    // Resize bitmap
                    int size = 120;
                    // Scaled to 120x120 px whatever the source size; passing false turns off
                    // filtering during the scale.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(resource, size, size, false);
                    
                    // Add white border
                    Bitmap borderedBitmap = addBorderToBitmap(resizedBitmap, 
                        Color.WHITE, 4);
                    
                    // Create and add marker
                    Marker marker = new Marker(mapView);
                    marker.setPosition(position);
                    // The icon is the newly created bordered bitmap, not Glide's resource, so
                    // nothing needs releasing in onLoadCleared.
                    marker.setIcon(new BitmapDrawable(context.getResources(), borderedBitmap));
                    marker.setOnMarkerClickListener((marker1, mapView) -> {
                        if (mapInteractionListener != null) {
                            mapInteractionListener.onUserSelected(userId);
                        }
                        return true;
                    });
                    
                    mapView.getOverlays().add(marker);
                    profileMarkers.add(marker);
                    mapView.invalidate();
                }
                
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // A failed image load still yields a tappable marker for this user.
                    createDefaultMarker(position, userId);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
    }
    
    private void addLocationHighlightCircle(GeoPoint center) {
        circleCenter = center;
        locationCircle = new Polygon();
        
        // Convert km to meters for the circle
        double radiusInMeters = currentRadiusKm * 1000;
        
        // Create circle points using the radius
        locationCircle.setPoints(Polygon.pointsAsCircle(center, radiusInMeters));
        
        locationCircle.setFillColor(0x22FF0000); // Translucent red
        locationCircle.setStrokeColor(Color.RED);
        locationCircle.setStrokeWidth(2f);
        
        mapView.getOverlays().add(locationCircle);
    }
    
    private void addUserLocationMarker(GeoPoint position) {
        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(marker);
    }
    
    private boolean isWithinRadius(GeoPoint center, GeoPoint point, double radiusInKm) {
        // distanceToAsDouble returns metres. For example, 1500 m becomes 1.5 km, which falls
        // outside the default 1.0 km radius, while exactly 1.0 km counts as inside.
        double distance = center.distanceToAsDouble(point) / 1000; // Convert to km
        Log.d(TAG, "Distance check: " + distance + "km <= " + radiusInKm + "km = " + (distance <= radiusInKm));
        return distance <= radiusInKm;
    }
    
    private Bitmap addBorderToBitmap(Bitmap bitmap, int borderColor, int borderWidth) {
        // The canvas is 2 × borderWidth larger in each direction: 120 + 8 = 128 px square.
        Bitmap borderedBitmap = Bitmap.createBitmap(
            bitmap.getWidth() + (borderWidth * 2),
            bitmap.getHeight() + (borderWidth * 2),
            Bitmap.Config.ARGB_8888);
            
        Canvas canvas = new Canvas(borderedBitmap);
        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.FILL);
        
        // Draw border
        canvas.drawCircle(
            borderedBitmap.getWidth() / 2f,
            borderedBitmap.getHeight() / 2f,
            borderedBitmap.getWidth() / 2f,
            paint
        );
        
        // Draw bitmap
        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
        
        return borderedBitmap;
    }
    
    public void setRadius(double radiusKm) {
        // An out-of-range value leaves both the radius and the circle unchanged.
        if (radiusKm < MIN_RADIUS_KM || radiusKm > MAX_RADIUS_KM) return;
        
        currentRadiusKm = radiusKm;
        
        // The circle is redrawn only when it is already on the map, which means after
        // updateMapWithLocation; otherwise the new radius takes effect at the next update.
        if (mapView != null && mapView.getOverlays().contains(locationCircle)) {
            mapView.getOverlays().remove(locationCircle);
            // Around the user's location, wherever the map was panned to.
            addLocationHighlightCircle(circleCenter);
            mapView.invalidate();
        }
    }
    
    public double getCurrentRadius() {
        return currentRadiusKm;
    }
}
