package com.garmeria.map;

import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The map's configured layers.
 */
public class MapConfig {

    public TilesOverlay tileOverlay;
}
