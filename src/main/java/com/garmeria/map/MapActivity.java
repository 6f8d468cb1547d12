package com.garmeria.map;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garmeria.common.AppUtil;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * Base of the map screens: makes the map view and its controller; a subclass puts rootView in
 * its own layout and adds its tile overlays and markers.
 */
public class MapActivity extends Activity {

    protected MapView mapView;
    protected IMapController mapController;
    protected View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        String zoom = AppUtil.getConfig(this, "setting.map.init.zoom");
        if (!TextUtils.isEmpty(zoom)) {
            mapController.setZoom(Integer.parseInt(zoom));
        }
        rootView = mapView;
    }

    public Marker addMarker(double lng, double lat) {
        Marker marker = new Marker(mapView);
        marker.setPosition(new GeoPoint(lat, lng));
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        mapView.getOverlays().add(marker);
        mapView.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        removeOverlay(marker);
    }

    public void removeOverlay(Overlay overlay) {
        mapView.getOverlays().remove(overlay);
        // releases what the overlay holds, such as a tile layer's provider
        overlay.onDetach(mapView);
        mapView.invalidate();
    }
}
