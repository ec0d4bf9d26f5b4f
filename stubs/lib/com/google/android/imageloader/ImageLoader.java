package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Stand-in for the image loader library the binders were written against, which no registry
 * serves. It keeps the calls they make and hands the work to Universal Image Loader: the picture at
 * the URL is downloaded, decoded, kept in memory and shown in the view, and the adapter is told once
 * it arrives.
 */
public class ImageLoader {
    private static final DisplayImageOptions KEEP_IN_MEMORY = new DisplayImageOptions.Builder().cacheInMemory(true).build();

    public void bind(final BaseAdapter adapter, ImageView view, String url) {
        // A picture already in memory is shown at once; only one that arrives later asks the
        // adapter to redraw, so a redraw cannot start another round.
        final boolean[] binding = { true };
        loader(view).displayImage(url, view, KEEP_IN_MEMORY, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!binding[0]) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        binding[0] = false;
    }

    public void unbind(ImageView view) {
        loader(view).cancelDisplayTask(view);
    }

    private static com.nostra13.universalimageloader.core.ImageLoader loader(View view) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
        }
        return loader;
    }
}
