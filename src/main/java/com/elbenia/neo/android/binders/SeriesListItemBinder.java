/*
 * Binds a single caller-chosen image view in series list rows to a thumbnail URL read from the
 * cursor. The placeholder drawable is also chosen by the caller. Every other view returns false so
 * the adapter binds it the usual way.
 */
package com.elbenia.neo.android.binders;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elbenia.neo.android.util.PreferencesStore;
import com.google.android.imageloader.ImageLoader;

public class SeriesListItemBinder implements SimpleCursorAdapter.ViewBinder {
	private final SimpleCursorAdapter adapter;
	private final ImageLoader imageLoader;
	private final int itemViewId;
	private final int defaultDrawable;


	public SeriesListItemBinder(SimpleCursorAdapter adapter, int itemViewId, int defaultDrawable) {
		this.adapter = adapter;
		imageLoader = new ImageLoader();
		this.itemViewId = itemViewId;
		this.defaultDrawable = defaultDrawable;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = false;

		// Only the view id passed to the constructor is handled.
		if ( view.getId() == itemViewId) {
			if ( PreferencesStore.isImageLoadingEnabled() ) {
				final ImageView imageView = (ImageView) view;
				// Recycled rows must drop their previous binding and reset to the placeholder
				// before the new URL is bound.
				imageLoader.unbind(imageView);
				imageView.setImageResource(defaultDrawable);

				try {
					final String thumbnailUrl = cursor.getString(columnIndex);
					imageLoader.bind(adapter, imageView, thumbnailUrl);
				} catch ( ArrayIndexOutOfBoundsException e ) {
					Log.e(getClass().getSimpleName(), "binding thumbnail failed", e);
					return handled;
				}
			}
			// Also reached when image loading is disabled, so the adapter does not bind this view
			// from the raw string.
			handled = true;
		}

		return handled;
	}
}
