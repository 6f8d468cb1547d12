package com.garmeria.map.providers;

import android.content.Context;

import org.osmdroid.tileprovider.MapTile;

/**
 * Tiles of the given layers (or of one map key) from the tile engine at getBaseUrl():
 * {@code <base>?z=<zoom>&x=<x>&y=<y>&layers=<id,id>}.
 */
public abstract class SafaTileProvider2 extends SafaTileProvider {

    public SafaTileProvider2(Context context, int mapKey) {
        this(context, new int[] { mapKey });
    }

    public SafaTileProvider2(Context context, int[] layerIds) {
        super("SafaTileEngine", layerIds);
    }

    @Override
    public String getTileURLString(MapTile tile) {
        return getBaseUrl() + "?z=" + tile.getZoomLevel() + "&x=" + tile.getX() + "&y=" + tile.getY() + "&layers=" + layers;
    }
}
