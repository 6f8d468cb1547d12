/*
 * Builds osmdroid tile addresses for a fixed list of layer ids, which are joined once at
 * construction. Subclasses supply only the server base through getBaseUrl.
 */
package com.garmeria.map.providers;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tiles of the given layers from the map server at getBaseUrl():
 * {@code <base>/<zoom>/<x>/<y>.png?layers=<id,id>}.
 */
public abstract class SafaTileProvider extends OnlineTileSourceBase {

    protected final String layers;

    public SafaTileProvider(int[] layerIds) {
        this("SafaTiles", layerIds);
    }

    protected SafaTileProvider(String name, int[] layerIds) {
        this(name, join(layerIds));
    }

    private SafaTileProvider(String name, String layers) {
        // The joined layers are appended to the source name, so different layer lists get
        // different names. Zoom runs from 0 to 22 with 256-pixel PNG tiles. The base URL array is
        // empty and getBaseUrl supplies the base instead.
        super(name + layers, 0, 22, 256, ".png", new String[0]);
        this.layers = layers;
    }

    @Override
    public abstract String getBaseUrl();

    @Override
    public String getTileURLString(MapTile tile) {
        return getBaseUrl() + "/" + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + ".png?layers=" + layers;
    }

    /**
     * {3, 7} gives "3,7" and {5} gives "5". An empty array gives "", which leaves layers= with no
     * value.
     */
    private static String join(int[] layerIds) {
        StringBuilder text = new StringBuilder();
        for (int id : layerIds) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(id);
        }
        return text.toString();
    }
}
