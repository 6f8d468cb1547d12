package com.garmeria.common;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's settings from the file that ships in its assets.
 */
public class AppUtil {

    private static final String SETTINGS_FILE = "config.properties";

    private static Properties settings;

    /**
     * Returns the setting of that key, or "" when the file does not hold it.
     */
    public static synchronized String getConfig(Context context, String key) {
        if (settings == null) {
            Properties loaded = new Properties();
            try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
                loaded.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            settings = loaded;
        }
        return settings.getProperty(key, "");
    }
}
