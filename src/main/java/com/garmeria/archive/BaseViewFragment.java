/*
 * Common base for the image fragments such as GridViewFragment. onCreate reads the image provider
 * URL, domain, business code and zoom level from the arguments, and it initializes the shared
 * image loader singleton. Subclasses call super.onCreate first so these fields are filled before
 * they build image URLs.
 */
package com.garmeria.archive;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class BaseViewFragment extends Fragment {

    public static final String ARG_IMAGE_NAMES = "arg_image_names";
    public static final String ARG_BIZ_CODE = "arg_biz_code";
    public static final String ARG_IMAGE_PROVIDER = "arg_image_provider";
    public static final String ARG_DOMAIN_NAME = "arg_domain_name";
    public static final String ARG_ZOOM_LEVEL = "arg_zoom_level";
    public static final String ARG_SC_JSON = "arg_sc_json";

    /**
     * These initial values are replaced in onCreate by the argument values, which may be null.
     */
    protected String imageProvider = "";
    protected String domainName = "1";
    protected String bizCode = "3";
    protected String zoomLevel = "1";
    protected ArrayList<String> urlList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        imageProvider = getArguments().getString(ARG_IMAGE_PROVIDER);
        domainName = getArguments().getString(ARG_DOMAIN_NAME);
        bizCode = getArguments().getString(ARG_BIZ_CODE);
        zoomLevel = getArguments().getString(ARG_ZOOM_LEVEL);

        // Only zoomLevel gets a fallback: an empty or missing argument becomes "3".
        if (TextUtils.isEmpty(zoomLevel)){
            zoomLevel = "3";
        }

        // Loader setup: lowered thread priority, one cached size per image in memory, MD5-named
        // disk cache files capped at 50 * 1024 * 1024 bytes (50 MB), and the most recently queued
        // tasks processed first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

}
