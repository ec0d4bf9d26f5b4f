/*
 * Binds cursor columns into episode list rows for a SimpleCursorAdapter. The thumbnail view gets
 * an image bound through ImageLoader from the column's URL. The star view is visible only while
 * the row's time value is still in the future. For any other view it returns false, which leaves
 * that view to the adapter's default binding.
 */
package com.elbenia.neo.android.binders;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.util.PreferencesStore;
import com.google.android.imageloader.ImageLoader;

public class EpisodeListItemBinder implements SimpleCursorAdapter.ViewBinder {
	private final SimpleCursorAdapter adapter;
	private final ImageLoader imageLoader;


	public EpisodeListItemBinder(SimpleCursorAdapter adapter) {
		this.adapter = adapter;
		imageLoader = new ImageLoader();
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		switch ( view.getId() ) {
			case R.id.episode_list_item_thumbnail:
				// With image loading off, the view is left untouched but still reported as
				// handled, so the adapter never binds the raw URL string itself.
				if ( PreferencesStore.isImageLoadingEnabled() ) {
					final ImageView imageView = (ImageView) view;
					// Rows are recycled, so any earlier binding is dropped and the placeholder is
					// shown first; without this, another episode's image could remain visible.
					imageLoader.unbind(imageView);
					imageView.setImageResource(R.drawable.mobile_list_thumbnail_placeholder);
					String thumbnailUrl = cursor.getString(columnIndex);
					imageLoader.bind(adapter, imageView, thumbnailUrl);
				}
				break;

			case R.id.episode_list_item_star:
				view.setVisibility(getStarVisibility(cursor, columnIndex));
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	/**
	 * The column holds seconds and is scaled by 1000 for comparison with milliseconds; for
	 * example, 2000000000 becomes 2000000000000 ms, and the star shows only while that instant
	 * lies ahead of the current time.
	 */
	private int getStarVisibility(Cursor media, int generallyAvailableIndex) {
		long generallyAvailable = media.getLong(generallyAvailableIndex);
		return 1000L * generallyAvailable > System.currentTimeMillis() ? View.VISIBLE : View.GONE;
	}

}
