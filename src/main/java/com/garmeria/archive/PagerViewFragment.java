/*
 * Shows a swipeable pager of remote images, one page per name passed in the fragment arguments.
 * onCreate builds the display options and turns each name into a request URL in urlList, and
 * onCreateView puts an adapter over that list into a pager that opens at the requested position.
 * Each page loads its image asynchronously behind a progress spinner, shows a toast if loading
 * fails, and once loaded opens MagnifyActivity on long press. Swiping between pages is switched
 * off while a page's image is zoomed or panned away from its first laid-out bounds.
 */
package com.garmeria.archive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PagerViewFragment extends BaseViewFragment {
    public static final String ARGS_IMAGE_POSITION = "arg_image_position";
    public static final String PRINT_CONFIG = "print_config";
    /**
     * Static, so every instance shares one value, and it is rebuilt with the same settings each
     * time onCreate runs.
     */
    private static DisplayImageOptions options;
    private CustomViewPager viewPager;
    private CustomAdapter adapter;
    /**
     * Keeps only the first image that finishes loading; later loads never replace it.
     */
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Hides the soft keyboard of whatever view had focus before the images are shown.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory;
        // EXACTLY scales the decoded image to the target view size; an empty or failed URI shows a
        // fixed drawable instead.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        adapter = new CustomAdapter();
        // A missing list leaves urlList empty, so the adapter reports zero pages.
        ArrayList<String> imageName = getArguments().getStringArrayList("arg_image_names");
        if (imageName != null)
            for (String name : imageName) {
                // Each name is inserted as given, so a name "a.jpg" yields the provider address
                // followed by "?FName=a.jpg&ZoomLevel=..." and ending in an empty "&R=" value.
                String url = imageProvider + "?FName=" + name + "&ZoomLevel=" + zoomLevel
                        + "&BizCode=" + bizCode + "&DomainName=" + domainName + "&R=";
                Log.d("ArchiveActivity", url);
                urlList.add(url);
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        viewPager = new CustomViewPager(getActivity());
        viewPager.setLayoutParams(params);
        viewPager.setAdapter(adapter);
        // Set after setAdapter, because the pager has no pages to select before an adapter is
        // attached; the position defaults to 0.
        viewPager.setCurrentItem(getArguments().getInt(ARGS_IMAGE_POSITION, 0));
        return viewPager;
    }

    private class CustomViewPager extends ViewPager {
        /**
         * Starts true and is switched by the page's matrix listener in CustomAdapter.
         */
        private boolean pagingEnabled;

        public CustomViewPager(Context context) {
            super(context);
            this.pagingEnabled = true;
        }

        public void setPagingEnabled(boolean pagingEnabled) {
            this.pagingEnabled = pagingEnabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // When paging is off this returns false without calling super, so the pager never
            // intercepts the gesture and the PhotoView receives it for panning.
            return this.pagingEnabled && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return this.pagingEnabled && super.onTouchEvent(ev);
        }
    }

    private class CustomAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page layout returned by instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return urlList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = getActivity().getLayoutInflater().inflate(R.layout.view_image_pager_item, container, false);
            final PhotoView imageView = imageLayout.findViewById(R.id.image);
            final ProgressBar progressBar = imageLayout.findViewById(R.id.loading);

            // Paging is only allowed while the image is at its initial (unzoomed) matrix
            imageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {

                // Each page gets its own listener, so every page records its own initial bounds.
                RectF initRect;

                @Override
                public void onMatrixChanged(RectF rect) {
                    // Empty rects reported before the image is laid out are skipped, so the first
                    // non-empty one becomes the reference; a copy is stored because the passed
                    // rect may be reused.
                    if (initRect == null && rect != null && !rect.isEmpty())
                        initRect = new RectF(rect);

                    // Any zoom or pan changes the rect, so equals fails and paging turns off;
                    // paging only returns when the rect matches the reference exactly, float for
                    // float.
                    if (initRect != null)
                        viewPager.setPagingEnabled(initRect.equals(rect));
                }
            });

            ImageLoader.getInstance().displayImage(urlList.get(position), imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            progressBar.setVisibility(View.GONE);
                            String message = null;
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "خطای شبکه";
                                    break;
                                case DECODING_ERROR:
                                    message = "فرمت ناشناخته";
                                    break;
                                case NETWORK_DENIED:
                                    message = "خطای دسترسی";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "کمبود حافظه";
                                    break;
                                case UNKNOWN:
                                    message = "خطای نامشخص";
                                    break;
                            }
                            // The page may fail after its screen has been left.
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                            if (bitmap == null)
                                bitmap = loadedImage;
                            // The long-press handler is attached only after a successful load, so
                            // pages that failed never open the magnifier; returning false leaves
                            // the long click unconsumed.
                            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    Intent intent = new Intent(getActivity(), MagnifyActivity.class);
                                    // Passes the same URL this page loaded, taken by the captured
                                    // position.
                                    intent.putExtra("url", urlList.get(position));
                                    startActivity(intent);
                                    return false;
                                }
                            });

                        }
                    });

            // Adding at index 0 only affects child order; the pager still lays pages out by their
            // item position.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches only the exact layout view created for it.
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no adapter state, so after recreation pages are rebuilt from
            // urlList.
            return null;
        }
    }

}
