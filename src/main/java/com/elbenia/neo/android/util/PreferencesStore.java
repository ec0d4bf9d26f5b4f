package com.elbenia.neo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elbenia.neo.android.config.Configuration;
import com.elbenia.neo.android.config.IConfiguration;
import com.elbenia.neo.android.types.UserCredentials;

/**
 * Every method is static and reads the SharedPreferences fields set by initialize. User-facing
 * settings come from the default shared preferences. Credentials, counters and refresh times live
 * in named private stores.
 */
public final class PreferencesStore
{
   public static final String GLOBAL_STORE = "preferencesStore";
   public static final String CATEGORY_LAST_REFRESH_STORE = "categoryLastRefreshStore";
   public static final String SERIES_LAST_REFRESH_STORE = "seriesLastRefreshStore";
   
   static final String LAUNCH_COUNT = "launchCount";
   static final String PREFERENCE_TABLET_INTERFACE_ENABLED = "tabletInterfaceEnabled";
   static final String PREFERENCE_IMAGE_LOADING_ENABLED = "imageLoadingEnabled";
   /**
    * These key strings are persisted on the device, so changing one abandons values already saved
    * under it. PREFERENCE_SERIES_LIST_CACHE is stored as "seriesRefreshThreshold" and
    * PREFERENCE_SERIES_CACHE as "mediaRefreshThreshold".
    */
   static final String PREFERENCE_SERIES_LIST_CACHE = "seriesRefreshThreshold";
   static final String PREFERENCE_SERIES_CACHE = "mediaRefreshThreshold";   
   /**
    * The defaults are minutes held as strings because the settings are read with getString and
    * then parsed. 10080 minutes is 7 days and 4320 minutes is 3 days.
    */
   static final String DEFAULT_SERIES_LIST_CACHE_MINUTES = "10080";
   static final String DEFAULT_SERIES_CACHE_MINUTES = "4320";
   
   static final String USER_NAME = "userName";
   static final String USER_TOKEN = "userToken";
   static final String USER_MEMBERSHIP = "userMembership";

   static final String INSTALL_REFERRER = "installReferrer";
   
   // Series attributes
   static final String ALL_SERIES_LIST_LAST_REFRESH = "allSeriesListLastRefresh";
   static final String CATEGORY_LIST_LAST_REFRESH = "categoryListLastRefresh";
   /**
    * Returned when no time is stored. It is smaller than any real timestamp, so the Misc refresh
    * checks treat it as stale.
    */
   static final long LAST_REFRESH_NEVER = -1;

   private static SharedPreferences categoryLastRefreshPrefs;
   private static SharedPreferences prefs;
   private static SharedPreferences userSettings;   
   private static SharedPreferences seriesLastRefreshPrefs;
   
   private PreferencesStore() {}   

   /**
    * Must run before any other method here; until then the four store references are null.
    */
   public static void initialize(Context context)
   {
      prefs = context.getSharedPreferences(GLOBAL_STORE, Context.MODE_PRIVATE);
      userSettings = PreferenceManager.getDefaultSharedPreferences(context);

      categoryLastRefreshPrefs = context.getSharedPreferences(CATEGORY_LAST_REFRESH_STORE, Context.MODE_PRIVATE);
      seriesLastRefreshPrefs = context.getSharedPreferences(SERIES_LAST_REFRESH_STORE, Context.MODE_PRIVATE);
   }

   /**
    * Indicate whether the user is "logged in".  For the sake of this utility,
    * the user is logged in if they have a user name, an auth token, and a
    * membership level
    * @return true if all three are stored
    */
   public static boolean isLoggedIn()
   {
      // All three keys must be present. A partial set counts as logged out, and getCredentials
      // then returns null.
      return prefs.contains(USER_NAME) && prefs.contains(USER_TOKEN) && prefs.contains(USER_MEMBERSHIP);
   }

   /**
    * Remove the user name, membership and auth token from the preferences
    */
   public static void clearCredentials()
   {
      // All three removals go into one commit so the keys disappear together. commit writes
      // synchronously on the calling thread, as every write in this class does.
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(USER_NAME);
      editor.remove(USER_TOKEN);
      editor.remove(USER_MEMBERSHIP);
      editor.commit();
   }

   /**
    * Get the UserCredentials structure for the user
    * @return null if user is not logged in, object with user's credentials otherwise
    */
   public static UserCredentials getCredentials()
   {
      UserCredentials credentials = null;

      if (isLoggedIn())
      {
         UserCredentials.Builder ucb = new UserCredentials.Builder();

         ucb.userName(prefs.getString(USER_NAME, null));
         ucb.userToken(prefs.getString(USER_TOKEN, null));
         String membership = prefs.getString(USER_MEMBERSHIP, null);
         // Membership is saved as its decimal string by setCredentials and parsed back to an int
         // here. 0 is used when it is absent.
         ucb.userMembership((null == membership) ? 
                  0 : Integer.parseInt(membership));

         credentials = ucb.build();
      }

      return credentials;
   }

   /**
    * Set the user's credentials in the preferences
    * @param credentials may *not* be null
    */
   public static void setCredentials(UserCredentials credentials)
   {
      // Both credentials and its membership must be non-null; the membership is stored through
      // toString.
      SharedPreferences.Editor e = prefs.edit();
      e.putString(USER_NAME, credentials.getUserName());
      e.putString(USER_TOKEN, credentials.getUserToken());
      e.putString(USER_MEMBERSHIP, credentials.getUserMembership().toString());
      e.commit();
   }

   /**
    * Clear all saved "last refresh" times
    */
   public static void clearRefreshes()
   {
      clearCategoryListLastRefresh();
      clearCategoryLastRefresh();
      clearSeriesLastRefresh();
      clearAllSeriesLastRefresh();
   }
   
   /**
    * Clear the last refresh time for the category list
    */
   public static void clearCategoryListLastRefresh()
   {
      prefs.edit().remove(CATEGORY_LIST_LAST_REFRESH).commit();
   }

   /**
    * Retrieve the last refresh time for the category list
    * @return last refresh time or LAST_REFRESH_NEVER
    */
   public static long getCategoryListLastRefresh()
   {
      return prefs.getLong(CATEGORY_LIST_LAST_REFRESH, LAST_REFRESH_NEVER);
   }

   /**
    * Set the last refresh time for the category list
    * @param timeMillis
    */
   public static void setCategoryListLastRefresh(long timeMillis)
   {
      prefs.edit().putLong(CATEGORY_LIST_LAST_REFRESH, timeMillis).commit();
   }

   /**
    * Clears refresh times for all categories
    */
   public static void clearCategoryLastRefresh()
   {
      // clear() wipes every category id, which works because this dedicated store holds nothing
      // but per-category times.
      categoryLastRefreshPrefs.edit().clear().commit();
   }

   /**
    * Clear the last refresh time for a single category
    * @param categoryId id of the category to clear the last refresh time for
    */
   public static void clearCategoryLastRefresh(long categoryId)
   {
      // Ids are keyed by their decimal string, so category 42 is stored under "42".
      categoryLastRefreshPrefs.edit().remove(String.valueOf(categoryId)).commit();
   }

   /**
    * Get the last refresh time for a single category
    * @param categoryId id of the category
    * @return last refresh time or LAST_REFRESH_NEVER
    */
   public static long getCategoryLastUpdated(long categoryId)
   {
      return categoryLastRefreshPrefs.getLong(String.valueOf(categoryId), LAST_REFRESH_NEVER);
   }

   /**
    * Set the last refresh time for a single category
    * @param categoryId id of the category
    * @param timeMillis
    */
   public static void setCategoryLastUpdated(long categoryId, long timeMillis)
   {
      categoryLastRefreshPrefs.edit().putLong(String.valueOf(categoryId), timeMillis).commit();
   }
   
   /**
    * Clears refresh times for all series
    */
   public static void clearSeriesLastRefresh()
   {
      seriesLastRefreshPrefs.edit().clear().commit();
   }

   /**
    * Clear last refresh time for a single series
    * @param seriesId id of the series to clear last refresh time for
    */
   public static void clearSeriesLastRefresh(long seriesId)
   {
      seriesLastRefreshPrefs.edit().remove(String.valueOf(seriesId)).commit();
   }
   
   /**
    * Get the last refresh time for a single series
    * @param seriesId id of series
    * @return last refresh time or LAST_REFRESH_NEVER
    */
   public static long getSeriesLastUpdated(long seriesId)
   {
      return seriesLastRefreshPrefs.getLong(String.valueOf(seriesId), LAST_REFRESH_NEVER);
   }

   /**
    * Set last refresh time for series
    * @param seriesId id of series
    * @param timeMillis
    */
   public static void setSeriesLastUpdated(long seriesId, long timeMillis)
   {
      seriesLastRefreshPrefs.edit().putLong(String.valueOf(seriesId), timeMillis).commit();
   }
   
   /**
    * Clear last refresh time for all series
    */
   public static void clearAllSeriesLastRefresh()
   {
      prefs.edit().remove(ALL_SERIES_LIST_LAST_REFRESH).commit();
   }

   /**
    * Get the last refresh time for all series
    * @return last refresh time or LAST_REFRESH_NEVER
    */
   public static long getAllSeriesLastUpdated()
   {
      return prefs.getLong(ALL_SERIES_LIST_LAST_REFRESH, LAST_REFRESH_NEVER);
   }

   /**
    * Set last refresh time for all series
    * @param timeMillis
    */
   public static void setAllSeriesLastUpdated(long timeMillis)
   {
      prefs.edit().putLong(ALL_SERIES_LIST_LAST_REFRESH, timeMillis).commit();
   }

   public static boolean isTabletInterfaceEnabled()
   {
      IConfiguration.TabletOverride tabletOverride = Configuration.getConfiguration().getTabletOverride();

      // A configured override wins: ON forces true and OFF forces false. Any other value,
      // including null, falls back to the user setting, which defaults to true.
      return IConfiguration.TabletOverride.ON.equals(tabletOverride) ? true :
         IConfiguration.TabletOverride.OFF.equals(tabletOverride) ? false : userSettings.getBoolean(PREFERENCE_TABLET_INTERFACE_ENABLED, true);
   }

   public static boolean isImageLoadingEnabled()
   {
      return userSettings.getBoolean(PREFERENCE_IMAGE_LOADING_ENABLED, true);
   }

   /**
    * The stored minutes are multiplied by 60000 ms, so 10080 gives 604,800,000 ms. A non-numeric
    * stored value makes Long.valueOf throw NumberFormatException.
    */
   public static long getSeriesListRefreshThreshold()
   {
      // Series list is refreshed weekly by default
      return (1000 * 60) * Long.valueOf(userSettings.getString(PREFERENCE_SERIES_LIST_CACHE,
                                                               DEFAULT_SERIES_LIST_CACHE_MINUTES));
   }

   /**
    * Uses 4320 minutes, or 259,200,000 ms, by default. getCategorySeriesRefreshThreshold reads the
    * same key, so one setting controls both.
    */
   public static long getSeriesRefreshThreshold()
   {
      // Series details are refreshed every three days by default
      return (1000 * 60) * Long.valueOf(userSettings.getString(PREFERENCE_SERIES_CACHE,
                                                               DEFAULT_SERIES_CACHE_MINUTES));
   }

   // Refresh threshold for per-category series lists
   public static long getCategorySeriesRefreshThreshold()
   {
      // Category series lists are refreshed every three days by default
      return (1000 * 60) * Long.valueOf(userSettings.getString(PREFERENCE_SERIES_CACHE,
                                                               DEFAULT_SERIES_CACHE_MINUTES));
   }

   public static InstallReferrer getInstallReferrer()
   {
      // A missing referrer gives an InstallReferrer with no parameters, whose getters all return
      // "".
      return new InstallReferrer(prefs.getString(INSTALL_REFERRER, null));
   }

   public static void setInstallReferrer(String referrer)
   {
      prefs.edit().putString(INSTALL_REFERRER, referrer).commit();
   }

   public static long getLaunchCount()
   {
      return prefs.getLong(LAUNCH_COUNT, 0);
   }

   public static void incrementLaunchCount()
   {
      // Starts from 0 when no count is stored, so the first launch records 1.
      prefs.edit().putLong(LAUNCH_COUNT, getLaunchCount() + 1).commit();
   }
}
