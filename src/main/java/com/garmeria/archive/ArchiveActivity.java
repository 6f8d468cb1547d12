/*
 * Hosts the archive image browser. It copies the launching intent's extras into a fragment
 * argument bundle and shows a grid fragment first. On a grid tap it swaps in a pager fragment at
 * that position and keeps the grid on the back stack. Both fragments get the same keys from
 * fillArgs, so a new extra must be added there to reach either one.
 */
package com.garmeria.archive;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class ArchiveActivity extends AppCompatActivity implements GridViewFragment.Callbacks {

    public static final String PRINT_CONFIG = "print_config";

    /**
     * These values match BaseViewFragment's ARG_ constants, which read the same strings back out
     * of the fragment arguments.
     */
    public static final String ARG_IMAGE_NAMES = "arg_image_names";
    public static final String ARG_BIZ_CODE = "arg_biz_code";
    public static final String ARG_ZOOM_LEVEL = "arg_zoom_level";
    public static final String ARG_IMAGE_PROVIDER = "arg_image_provider";
    public static final String ARG_DOMAIN_NAME = "arg_domain_name";
    public static final String ARG_SC_JSON = "arg_sc_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        Bundle arguments = new Bundle();
        // The bundle is built on every create, but it only reaches a newly attached fragment on a
        // fresh start.
        fillArgs(arguments);
        GridViewFragment fragment = new GridViewFragment();
        fragment.setArguments(arguments);
        // After a configuration change the restored fragments stay in the container.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(R.id.container, fragment, "grid_tag").commit();
    }

    /**
     * Copies each extra under its own key, so an extra missing from the intent arrives as null in
     * the fragment arguments.
     */
    private void fillArgs(Bundle args) {
        args.putStringArrayList(ARG_IMAGE_NAMES, getNames());
        args.putString(ARG_IMAGE_PROVIDER, getIntent().getStringExtra(ARG_IMAGE_PROVIDER));
        args.putString(ARG_DOMAIN_NAME, getIntent().getStringExtra(ARG_DOMAIN_NAME));
        args.putString(ARG_BIZ_CODE, getIntent().getStringExtra(ARG_BIZ_CODE));
        args.putString(ARG_SC_JSON, getIntent().getStringExtra(ARG_SC_JSON));
        args.putString(PRINT_CONFIG, getIntent().getStringExtra(PRINT_CONFIG));
        args.putString(ARG_ZOOM_LEVEL, getIntent().getStringExtra(ARG_ZOOM_LEVEL));
    }

    @Override
    public void onGridItemClicked(int position) {
        Bundle args = new Bundle();
        fillArgs(args);
        // The pager reads this key to open at the tapped image; the position indexes the same
        // image-name list the grid was built from.
        args.putInt("arg_image_position", position);
        PagerViewFragment fragment = new PagerViewFragment();
        fragment.setArguments(args);
        // addToBackStack lets Back return from the pager to the grid instead of leaving the
        // activity.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment, "pager_tag").addToBackStack("grid_to_pager_tag").commit();
    }

    /**
     * Returns null when the extra is absent; GridViewFragment checks for null and then builds no
     * URLs.
     */
    private ArrayList<String> getNames() {
        return getIntent().getStringArrayListExtra(ARG_IMAGE_NAMES);
    }

}
