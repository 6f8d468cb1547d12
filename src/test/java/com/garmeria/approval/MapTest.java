/*
 * Opens the Map activity with the extras the visit screen gives and checks its MapView under
 * Robolectric. It covers the parcel marker and the map centre, the tile address that the settings
 * choose, and that lifecycle changes add neither a second map nor a second tile layer. The helpers
 * find overlays by type and ask the tile layer's source for the address of tile (17, 1, 2).
 * Markers and layers appear only later, so the tests poll with Stub.waitFor.
 */
package com.garmeria.approval;

import android.content.Intent;
import android.widget.FrameLayout;

import com.garmeria.map.CustomTilesOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Rule
    public Stub stub = new Stub();

    @Test
    public void mapCentresOnTheParcelWithOneMarkerAndIsAddedOnce() throws Exception {
        ActivityController<Map> controller = open(LookupTest.CASE_1001, "2");
        MapView map = mapView(controller.get());
        // The marker appears only after the stub answers, so the test waits for it before
        // counting.
        Stub.waitFor(() -> !of(map, Marker.class).isEmpty());
        assertEquals(1, of(map, Marker.class).size());
        Marker marker = of(map, Marker.class).get(0);
        // The marker's title is the parcel's renewal code, with its parts joined by dashes.
        assertEquals("2-13-45-12-3-0-0", marker.getTitle());
        assertEquals(36.313, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(59.573, marker.getPosition().getLongitude(), 1e-9);
        // The map must be centred on the marker to within 1e-4 degrees, a looser check than the
        // 1e-9 used for the marker itself.
        assertEquals(36.313, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(59.573, map.getMapCenter().getLongitude(), 1e-4);
        // Default settings give the /tiles/map/zoom/x/y.png form with layer 12.
        assertEquals("http://localhost:18090/tiles/map/17/1/2.png?layers=12", tileUrl(map));

        // Pausing and resuming must not add a second view to the container.
        controller.pause().resume();
        assertEquals(1, ((FrameLayout) controller.get().findViewById(R.id.container_content)).getChildCount());
    }

    @Test
    public void settingsChooseTheTileSource() throws Exception {
        // With latlng empty, the layer list becomes 0.
        stub.setting("latlng", "");
        assertEquals("http://localhost:18090/tiles/map/17/1/2.png?layers=0", tileUrl(mapView(open(LookupTest.CASE_1001, "2").get())));
        // Setting a tile engine switches to the query-string form at that address.
        stub.setting("config.map.tileengine", "http://localhost:18090/tiles/engine");
        assertEquals("http://localhost:18090/tiles/engine?z=17&x=1&y=2&layers=0", tileUrl(mapView(open(LookupTest.CASE_1001, "2").get())));
        // An initial map key replaces the layer list with 5 and changes the base to /tiles/root.
        stub.setting("setting.map.init.key", "5");
        ActivityController<Map> controller = open(LookupTest.CASE_1001, "2");
        MapView map = mapView(controller.get());
        assertEquals("http://localhost:18090/tiles/root?z=17&x=1&y=2&layers=5", tileUrl(map));
        // a return to the screen, and the layout pass that comes with it
        controller.pause().stop().restart().start().resume();
        map.requestLayout();
        // Waits for the layout pass to finish, so anything added on layout is in place before the
        // count.
        Stub.waitFor(() -> !map.isLayoutRequested());
        // The return to the screen and the new layout pass must leave exactly one tile layer.
        assertEquals(1, of(map, CustomTilesOverlay.class).size());
    }

    @Test
    public void districtListReachesTheLastDistrict() throws Exception {
        // Both lists put the district 2 entry last, after an entry for district 1.
        stub.setting("config.urban.service", "a#1#http://localhost:1/urban b#2#http://localhost:18090/urban");
        stub.setting("config.srvsc_json.service", "a#1#http://localhost:1/gis b#2#http://localhost:18090/gis");
        MapView map = mapView(open(LookupTest.CASE_1001, "2").get());
        // A marker can only appear if the district 2 entries were found.
        Stub.waitFor(() -> !of(map, Marker.class).isEmpty());
    }

    @Test
    public void caseWithoutAParcelShowsAToastAndNoMarker() throws Exception {
        // A bizCode in district 3 that the stub has no parcel for.
        MapView map = mapView(open("6e434081-16e8-412d-8fa0-4bb463c1971f", "3").get());
        // Both toasts must appear and no marker must be added.
        Stub.waitFor(() -> ShadowToast.showedToast("کد درخواست صحیح نیست"));
        assertTrue(ShadowToast.showedToast("این ملک دارای موقعیت نمی باشد"));
        assertTrue(of(map, Marker.class).isEmpty());
    }

    /** The map tab as the visit screen gives it. */
    private static ActivityController<Map> open(String bizCode, String district) {
        Intent tab = new Intent(RuntimeEnvironment.getApplication(), Map.class).putExtra("bizCode", bizCode).putExtra("DISTRICT1", district);
        return Robolectric.buildActivity(Map.class, tab).setup();
    }

    private static MapView mapView(Map activity) {
        // The activity puts the MapView as the first child of container_content.
        return (MapView) ((FrameLayout) activity.findViewById(R.id.container_content)).getChildAt(0);
    }

    /** The address of tile (17, 1, 2) of the tile layer, once the map has been laid out. */
    private static String tileUrl(MapView map) throws Exception {
        Stub.waitFor(() -> !of(map, CustomTilesOverlay.class).isEmpty());
        // mTileProvider is a non-public field of the overlay, so reflection reads it.
        MapTileProviderBase tiles = ReflectionHelpers.getField(of(map, CustomTilesOverlay.class).get(0), "mTileProvider");
        // MapTile takes zoom, x and y, so this is the tile at zoom 17, x 1, y 2.
        return ((OnlineTileSourceBase) tiles.getTileSource()).getTileURLString(new MapTile(17, 1, 2));
    }

    /**
     * Returns the overlays of the given type, subclasses included, in the order the map holds
     * them.
     */
    private static <T> List<T> of(MapView map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(type.cast(overlay));
            }
        }
        return found;
    }
}
