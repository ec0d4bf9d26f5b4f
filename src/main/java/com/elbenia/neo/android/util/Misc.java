/*
 * Static helpers: a Wi-Fi connectivity check and three staleness tests. Each test compares a
 * stored last-refresh time in milliseconds against now minus a user-set threshold read from
 * PreferencesStore.
 */
package com.elbenia.neo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Misc
{
   public static final long SERIES_MEDIA_REFRESH_THRESHOLD_NO_RESULTS = 60000; // 1 minute

   public static final long SERIES_LIST_REFRESH_THRESHOLD_NO_RESULTS = 10000; // 10 seconds

   //Don't allow instantiation
   private Misc() {}

   public static boolean isOnWifi(Context context)
   {
      ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

      // getNetworkInfo may return null when the device has no Wi-Fi network type. Otherwise the
      // network must be both available and connected.
      return wifi != null && wifi.isAvailable() && wifi.isConnected();
   }

   public static boolean shouldRefreshSeries(long lastRefresh)
   {
      // True when lastRefresh is older than the threshold. With the 4320-minute default the
      // threshold is 259,200,000 ms. A stored LAST_REFRESH_NEVER of -1 counts as stale.
      return (System.currentTimeMillis() - PreferencesStore.getSeriesRefreshThreshold()) > lastRefresh;
   }

   public static boolean shouldRefreshSeriesList(long lastRefresh)
   {
      return (System.currentTimeMillis() - PreferencesStore.getSeriesListRefreshThreshold()) > lastRefresh;
   }

   public static boolean shouldRefreshCategorySeries(long lastRefresh)
   {
      // Reads the same preference as the series threshold, so the two change together.
      return (System.currentTimeMillis() - PreferencesStore.getCategorySeriesRefreshThreshold()) > lastRefresh;
   }
}
