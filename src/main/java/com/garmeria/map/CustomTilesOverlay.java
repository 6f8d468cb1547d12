package com.garmeria.map;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * A tile layer drawn over the base map.
 */
public class CustomTilesOverlay extends TilesOverlay {

    public CustomTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }
}
