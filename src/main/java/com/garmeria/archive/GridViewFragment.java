/*
 * Shows every image of the archive record as an auto-fitting grid of thumbnails. onCreate turns
 * each image name into a provider URL. The adapter loads those URLs through the shared image
 * loader, with a progress bar in each cell. A tap reports its position to the hosting activity
 * through Callbacks. The callbacks reference is held only between onResume and onPause, so taps
 * while paused are dropped.
 */
package com.garmeria.archive;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class GridViewFragment extends BaseViewFragment {

    private CustomAdapter adapter;
    private Callbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, after super.onCreate has filled the base fields, and reused by every view
        // that onCreateView builds.
        adapter = new CustomAdapter();
        ArrayList<String> imageNames = getArguments().getStringArrayList(ARG_IMAGE_NAMES);
        if(imageNames != null)
            for (String name : imageNames)
                urlList.add(imageProvider + "?FName=" + name + "&ZoomLevel=1&BizCode=" + bizCode + "&DomainName=" + domainName+"&R=");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // If the host does not implement Callbacks, the cast fails, the exception is logged
            // and callbacks stays null, so taps do nothing.
            callbacks = (Callbacks)getActivity();
        }catch (Exception ignored){ignored.printStackTrace();}
    }

    @Override
    public void onPause() {
        super.onPause();
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Columns of 100 dp and spacing of 4 dp are converted to pixels for the screen density;
        // AUTO_FIT then fits as many columns as the width allows.
        int columnWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
        int space = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        GridView gridView = new GridView(getActivity());
        gridView.setLayoutParams(layoutParams);
        gridView.setColumnWidth(columnWidth);
        gridView.setGravity(Gravity.CENTER);
        gridView.setHorizontalSpacing(space);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setVerticalSpacing(space);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callbacks != null)
                    callbacks.onGridItemClicked(position);
            }
        });
        return gridView;
    }

    /**
     * Items are plain positions into urlList, and getItem returns null, so the click handler
     * passes only the position.
     */
    private class CustomAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private DisplayImageOptions options;

        CustomAdapter() {
            inflater = LayoutInflater.from(GridViewFragment.this.getActivity());
            options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnLoading(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        @Override
        public int getCount() {
            return urlList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, and the listeners below are bound to this cell's progress bar
            // again on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_image_grid_item, parent, false);
            }
            ImageView imageView = convertView.findViewById(R.id.image);
            final ProgressBar progressBar = convertView.findViewById(R.id.progress);
            // Loading states drive the cell's progress bar: it is shown at 0 when loading starts
            // and hidden on success or failure, while options supply the stub, empty and error
            // drawables.
            ImageLoader.getInstance().displayImage(urlList.get(position), imageView, options, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            }, new ImageLoadingProgressListener(){
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Percentage of bytes received so far; for example, 30 of 120 gives 25.
                    progressBar.setProgress(Math.round(100.0f * current / total));
                }
            });
            return convertView;
        }
    }

    /**
     * Implemented by the hosting activity, as ArchiveActivity does, to open the tapped image.
     */
    public interface Callbacks {
        void onGridItemClicked(int position);
    }

}
