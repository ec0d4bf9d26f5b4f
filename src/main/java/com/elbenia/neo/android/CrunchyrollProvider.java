/*
 * Serves a local SQLite catalog of series, collections, media, categories and a category-to-series
 * link table through Android's content provider interface. Each incoming URI is matched by the
 * static UriMatcher to a Code value. That value picks the table or join, any row filter read from
 * a path segment at its Segment index, and a DefaultSort order. Writes use replace statements, so
 * a row whose primary key already exists is overwritten, and each write path calls notifyChange.
 * The database file is named after the current locale, and it is rebuilt empty whenever
 * DATABASE_VERSION rises.
 */
package com.elbenia.neo.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elbenia.neo.android.util.PreferencesStore;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrunchyrollProvider extends ContentProvider {
	/**
	 * Authority part of every URI that uriMatcher accepts and of every ContentUri constant.
	 */
	public static final String AUTHORITY = "com.elbenia.android.bleach.provider";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_TOKEN = "user_token";
	public static final String KEY_USER_MEMBERSHIP = "user_membership";
	public static final String SERIES_TABLE_NAME = "series";
	public static final String COLLECTION_TABLE_NAME = "collection";
	public static final String MEDIA_TABLE_NAME = "media";
	public static final String CATEGORY_TABLE_NAME = "category";
	public static final String SERIES_CATEGORY_JOIN_TABLE_NAME = "category_series";

	/**
	 * Assigned by the static block below from the column enums, so the SQL uses the same column
	 * names as the query code.
	 */
	public static final String SQL_CREATE_SERIES;
	public static final String SQL_CREATE_COLLECTION;
	public static final String SQL_CREATE_MEDIA;
	public static final String SQL_CREATE_CATEGORY;
	public static final String SQL_CREATE_SERIES_CATEGORY_JOIN;

	public static final String SQL_DROP_SERIES = "drop table if exists series";
	public static final String SQL_DROP_COLLECTION = "drop table if exists collection";
	public static final String SQL_DROP_MEDIA = "drop table if exists media";
	public static final String SQL_DROP_CATEGORY = "drop table if exists category";
	public static final String SQL_DROP_SERIES_CATEGORY_JOIN = "drop table if exists category_series";

	/**
	 * Raising this value makes DatabaseOpenHelper.onUpgrade drop every table and rebuild the
	 * schema the next time a database is opened.
	 */
	public static final int DATABASE_VERSION = 20;

	/**
	 * Column names of the series table; columnName, not the Java constant name, is what reaches
	 * SQL, and _id is the rowid alias that ContentUris ids refer to.
	 */
	public enum Series {
		ID("_id"),
		NAME("name"),
		MEDIA_TYPE("mediaType"),
		IS_SIMULCAST("isSimulcast"),
		DESCRIPTION("description"),
		LANDSCAPE("landscape"),
		PORTRAIT("portrait"),
		BANNER("banner"),
		BANNER_BG_COLOR("bannerBgColor"),
		LAST_REFRESH("lastRefresh");

		final String columnName;

		Series(final String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	/**
	 * Column names of the media table; collectionId is what the by-series query joins on to reach
	 * collection.seriesId.
	 */
	public enum Media {
		ID("_id"),
		COLLECTION_ID("collectionId"),
		NAME("name"),
		ORDERING("ordering"),
		DESCRIPTION("description"),
		THUMBNAIL("thumbnail"),
		HAS_VIDEO("hasVideo"),
		ACL_CHECK("aclCheck"),
		TYPE("type"),
		PUBLISHER("publisher"),
		PREMIUM_AVAILABLE_TIME("premiumAvailableTime"),
		GENERALLY_AVAILABLE_TIME("generallyAvailableTime");

		final String columnName;

		Media(final String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	/**
	 * Column names of the collection table; seriesId is the filter for the media-by-series view,
	 * and seriesOrdering is the default sort for collection queries.
	 */
	public enum Collection {
		ID("_id"),
		SERIES_ID("seriesId"),
		SERIES_ORDERING("seriesOrdering");

		final String columnName;

		Collection(final String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	/**
	 * Column names of the category table, whose _id is declared autoincrement, so SQLite assigns
	 * it when an insert leaves it out.
	 */
	public enum Category {
		ID("_id"),
		TYPE("type"),
		CATEGORY_TYPE("categoryType"),
		ORDERING("ordering"),
		TAG("tag"),
		LABEL("label"),
		LAST_UPDATED("lastUpdated");

		final String columnName;

		Category(final String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	/**
	 * Columns of the category_series link table; together they form its primary key, so a replace
	 * that links the same series to the same category again keeps a single row.
	 */
	public enum SeriesCategory {
		CATEGORY_JOIN_ID("categoryJoinId"),
		SERIES_JOIN_ID("seriesJoinId");

		final String columnName;

		SeriesCategory(final String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	// Use places where you're getting keys to make it obvious which table is
	// being accessed!
	static final class Segment {
		public static final int SERIES_ID = 1;
		public static final int COLLECTION_ID = 1;
		public static final int MEDIA_ID = 1;
		/**
		 * For media/series/7 the segments are [media, series, 7], so the series id sits at index
		 * 2.
		 */
		public static final int MEDIA_SERIES_ID = 2;
		/**
		 * For category/3 and category/3/series the segments start [category, 3], so index 1 yields
		 * the category id 3 in both forms.
		 */
		public static final int CATEGORY_ID = 1;
		public static final int SERIES_CATEGORY_ID = 2;
	}

	/**
	 * Values returned by uriMatcher.match; the thousands digit groups a table, and the last digits
	 * pick the variant: the whole table, one row, or a joined view.
	 */
	static final class Code {
		public static final int SERIES = 1000;
		public static final int SERIES_ID = 1001;
		public static final int COLLECTION = 2000;
		public static final int COLLECTION_ID = 2001;
		public static final int MEDIA = 3000;
		public static final int MEDIA_ID = 3001;
		public static final int MEDIA_VIEW_BY_SERIES_ID = 3002;
		public static final int CATEGORY = 4000;
		public static final int CATEGORY_ID = 4001;
		public static final int SERIES_VIEW_BY_CATEGORY_ID = 5000;
		public static final int SERIES_IN_CATEGORY = 5001;
	}

	/**
	 * Orders used by query when the caller passes a null or empty sortOrder.
	 */
	static final class DefaultSort {
		public static final String SERIES = Series.NAME.columnName
				+ " ASC";
		public static final String COLLECTION = Collection.SERIES_ORDERING.columnName
				+ " ASC";
		public static final String MEDIA = Media.ORDERING.columnName + " ASC";
		/**
		 * Categories sort by type, then categoryType, then ordering, so rows that share a type
		 * stay together.
		 */
		public static final String CATEGORY = Category.TYPE.columnName
				+ " ASC, " + Category.CATEGORY_TYPE.columnName + " ASC, "
				+ Category.ORDERING.columnName + " ASC";
	}

	static {
		SQL_CREATE_SERIES = "create table " + SERIES_TABLE_NAME + " ("
				+ Series.ID.getName() + " integer primary key,"
				+ Series.NAME.getName() + " text not null,"
				+ Series.MEDIA_TYPE.getName() + " integer not null,"
				+ Series.IS_SIMULCAST.getName() + " boolean not null,"
				+ Series.DESCRIPTION.getName() + " text,"
				+ Series.LANDSCAPE.getName() + " text,"
				+ Series.PORTRAIT.getName() + " text,"
				+ Series.BANNER.getName() + " text,"
				+ Series.BANNER_BG_COLOR.getName() + " text,"
				+ Series.LAST_REFRESH.getName() + " integer not null default 0)";

		SQL_CREATE_COLLECTION = "create table " + COLLECTION_TABLE_NAME + " ("
				+ Collection.ID.getName() + " integer primary key,"
				+ Collection.SERIES_ID.getName() + " integer key not null,"
				+ Collection.SERIES_ORDERING.getName() + " integer not null)";

		SQL_CREATE_MEDIA = "create table " + MEDIA_TABLE_NAME + " ("
				+ Media.ID.getName() + " integer primary key,"
				+ Media.COLLECTION_ID.getName() + " integer key not null,"
				+ Media.NAME.getName() + " text not null, "
				+ Media.ORDERING.getName() + " integer not null,"
				+ Media.DESCRIPTION.getName() + " text,"
				+ Media.THUMBNAIL.getName() + " text,"
				+ Media.HAS_VIDEO.getName() + " boolean not null,"
				+ Media.ACL_CHECK.getName() + " boolean not null,"
				+ Media.TYPE.getName() + " integer not null,"
				+ Media.PUBLISHER.getName() + " text not null,"
				+ Media.PREMIUM_AVAILABLE_TIME.getName() + " integer not null,"
				+ Media.GENERALLY_AVAILABLE_TIME.getName() + " integer not null)";

		SQL_CREATE_CATEGORY = "create table " + CATEGORY_TABLE_NAME + " ("
				+ Category.ID.getName() + " integer primary key autoincrement not null,"
				+ Category.TYPE.getName() + " integer not null,"
				+ Category.CATEGORY_TYPE.getName() + " integer not null, "
				+ Category.ORDERING.getName() + " integer not null,"
				+ Category.TAG.getName() + " text not null,"
				+ Category.LABEL.getName() + " text not null,"
				+ Category.LAST_UPDATED.getName() + " integer not null)";

		// Composite primary key on both ids with no _id column; the shown URIs reach this table
		// only through the series-in-category paths.
		SQL_CREATE_SERIES_CATEGORY_JOIN = "create table "
				+ SERIES_CATEGORY_JOIN_TABLE_NAME + " ("
				+ SeriesCategory.CATEGORY_JOIN_ID.getName() + " integer not null,"
				+ SeriesCategory.SERIES_JOIN_ID.getName() + " integer not null,"
				+ "PRIMARY KEY (" + SeriesCategory.CATEGORY_JOIN_ID.getName()
				+ ", " + SeriesCategory.SERIES_JOIN_ID.getName() + "))";
	}

	private final static UriMatcher uriMatcher;

	static {
		// NO_MATCH makes match() return -1 for unregistered URIs, which every switch below sends
		// to its default branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The # wildcard matches only a numeric segment, so the ids that later code concatenates
		// into SQL text are digits.
		uriMatcher.addURI(AUTHORITY, SERIES_TABLE_NAME + "/#", Code.SERIES_ID);
		uriMatcher.addURI(AUTHORITY, SERIES_TABLE_NAME, Code.SERIES);
		uriMatcher.addURI(AUTHORITY, COLLECTION_TABLE_NAME + "/#",
				Code.COLLECTION_ID);
		uriMatcher.addURI(AUTHORITY, COLLECTION_TABLE_NAME, Code.COLLECTION);
		// media/series/# does not clash with media/#, because the literal segment series is not
		// numeric.
		uriMatcher.addURI(AUTHORITY, MEDIA_TABLE_NAME + "/"
				+ SERIES_TABLE_NAME + "/#", Code.MEDIA_VIEW_BY_SERIES_ID);
		uriMatcher.addURI(AUTHORITY, MEDIA_TABLE_NAME + "/#", Code.MEDIA_ID);
		uriMatcher.addURI(AUTHORITY, MEDIA_TABLE_NAME, Code.MEDIA);
		uriMatcher.addURI(AUTHORITY, CATEGORY_TABLE_NAME, Code.CATEGORY);
		uriMatcher.addURI(AUTHORITY, CATEGORY_TABLE_NAME + "/#",
				Code.CATEGORY_ID);
		uriMatcher.addURI(AUTHORITY, CATEGORY_TABLE_NAME + "/#/"
				+ SERIES_TABLE_NAME, Code.SERIES_IN_CATEGORY);
	}

	/**
	 * Base URIs for callers; a row URI is formed by appending an id, as insert does with
	 * ContentUris.withAppendedId.
	 */
	public static final class ContentUri {
		public static final Uri SERIES = Uri.parse("content://" + AUTHORITY
				+ "/" + SERIES_TABLE_NAME);
		public static final Uri COLLECTION = Uri.parse("content://"
				+ AUTHORITY + "/" + COLLECTION_TABLE_NAME);
		public static final Uri MEDIA = Uri.parse("content://" + AUTHORITY
				+ "/" + MEDIA_TABLE_NAME);
		/**
		 * Append a series id to this URI to get the form matched as MEDIA_VIEW_BY_SERIES_ID.
		 */
		public static final Uri MEDIA_VIEW_BY_SERIES = Uri.parse("content://"
				+ AUTHORITY + "/" + MEDIA_TABLE_NAME + "/" + SERIES_TABLE_NAME);
		public static final Uri CATEGORY = Uri.parse("content://" + AUTHORITY
				+ "/" + CATEGORY_TABLE_NAME);
	}

	/**
	 * Replaced in onConfigurationChanged when the locale changes, so every method fetches its
	 * database from the current helper on each call.
	 */
	private DatabaseOpenHelper openHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		// Only whole-table URIs are accepted; the caller's selection decides which rows go, and a
		// null selection deletes every row of the table.
		switch (uriMatcher.match(uri)) {
			case Code.SERIES:
				count = db.delete(SERIES_TABLE_NAME, selection, selectionArgs);
				break;
			case Code.COLLECTION:
				count = db.delete(COLLECTION_TABLE_NAME, selection,
						selectionArgs);
				break;
			case Code.MEDIA:
				count = db.delete(MEDIA_TABLE_NAME, selection, selectionArgs);
				break;
			case Code.CATEGORY:
				count = db.delete(CATEGORY_TABLE_NAME, selection, selectionArgs);
				break;
			default:
				// Row URIs such as series/5 also end here, so deleting one row needs the table URI
				// plus a selection.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies with the URI exactly as given, after the delete has run.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int count;
		String tableName;
		// Plain table URIs fall through to the shared transaction below, and series-in-category
		// has its own path. Any other URI goes to the framework default, which calls insert once
		// per value.
		switch (uriMatcher.match(uri)) {
			case Code.SERIES:
				tableName = SERIES_TABLE_NAME;
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case Code.COLLECTION:
				tableName = COLLECTION_TABLE_NAME;
				break;
			case Code.MEDIA:
				tableName = MEDIA_TABLE_NAME;
				break;
			case Code.CATEGORY:
				tableName = CATEGORY_TABLE_NAME;
				break;
			case Code.SERIES_IN_CATEGORY:
				// Reads the category id from index 1, e.g. 3 for category/3/series.
				long categoryId = Long.valueOf(uri.getPathSegments().get(
						Segment.CATEGORY_ID));
				count = bulkInsertSeriesInCategory(categoryId, values);
				getContext().getContentResolver().notifyChange(uri, null);
				return count;
			default:
				return super.bulkInsert(uri, values);
		}

		count = 0;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// All rows are written in one transaction: if any replaceOrThrow throws, the finally ends
		// the transaction without success, the whole batch is rolled back, and the exception
		// reaches the caller.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				db.replaceOrThrow(tableName, null, v);
				// When no exception occurs, count ends equal to values.length.
				count++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Writes each series row and its link to categoryId inside one transaction and returns the
	 * number of series written. The link takes its series id from the _id in each value, so a
	 * value without _id makes the not-null link insert throw and roll back the batch.
	 */
	private int bulkInsertSeriesInCategory(long categoryId,
			ContentValues[] allValues) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		// A single ContentValues is reused for every link row and cleared after each write.
		final ContentValues joinValues = new ContentValues();
		int count = 0;

		db.beginTransaction();
		try {
			for (final ContentValues values : allValues) {
				db.replaceOrThrow(SERIES_TABLE_NAME, null, values);
				joinValues.put(SeriesCategory.CATEGORY_JOIN_ID.getName(),
						categoryId);
				joinValues.put(SeriesCategory.SERIES_JOIN_ID.getName(),
						values.getAsLong(Series.ID.getName()));
				db.replaceOrThrow(SERIES_CATEGORY_JOIN_TABLE_NAME, null,
						joinValues);
				joinValues.clear();
				count++;
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId;
		SQLiteDatabase db;
		String tableName;
		Uri baseUri;
		switch (uriMatcher.match(uri)) {
			case Code.SERIES:
				tableName = SERIES_TABLE_NAME;
				baseUri = ContentUri.SERIES;
				break;
			case Code.COLLECTION:
				tableName = COLLECTION_TABLE_NAME;
				baseUri = ContentUri.COLLECTION;
				break;
			case Code.MEDIA:
				tableName = MEDIA_TABLE_NAME;
				baseUri = ContentUri.MEDIA;
				break;
			case Code.CATEGORY:
				tableName = CATEGORY_TABLE_NAME;
				baseUri = ContentUri.CATEGORY;
				break;
			case Code.SERIES_IN_CATEGORY:
				long categoryId = Long.valueOf(uri.getPathSegments().get(
						Segment.CATEGORY_ID));
				rowId = insertSeriesInCategory(categoryId, values);
				getContext().getContentResolver().notifyChange(uri, null);
				// Returns a series row URI, not a category URI, because the id returned is that of
				// the series row.
				return ContentUris.withAppendedId(ContentUri.SERIES, rowId);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		db = openHelper.getWritableDatabase();
		// replaceOrThrow throws on a constraint failure, such as a missing not-null column,
		// instead of returning -1.
		rowId = db.replaceOrThrow(tableName, null, values);
		Uri rowUri = ContentUris.withAppendedId(baseUri, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	/**
	 * Returns the series row id from replace, which reports failure as -1 rather than throwing.
	 * The link row takes its series id from the _id in values, not from that return value.
	 */
	private long insertSeriesInCategory(long categoryId, ContentValues values) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final long rowId = db
				.replace(SERIES_TABLE_NAME, null, values);
		final ContentValues joinValues = new ContentValues();
		joinValues.put(SeriesCategory.CATEGORY_JOIN_ID.getName(), categoryId);
		joinValues.put(SeriesCategory.SERIES_JOIN_ID.getName(),
				values.getAsLong(Series.ID.getName()));
		db.replace(SERIES_CATEGORY_JOIN_TABLE_NAME, null, joinValues);
		return rowId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder;
		String defaultOrder;

		queryBuilder = new SQLiteQueryBuilder();
		// Keeps the caller's order; each case below substitutes its default only when that order
		// is null or empty.
		defaultOrder = sortOrder;

		switch (uriMatcher.match(uri)) {
			case Code.SERIES:
				queryBuilder.setTables(SERIES_TABLE_NAME);
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.SERIES;
				}
				break;
			case Code.SERIES_ID:
				queryBuilder.setTables(SERIES_TABLE_NAME);
				// SQLiteQueryBuilder ANDs appendWhere with the caller's selection, so series/5
				// plus a selection returns at most row 5.
				queryBuilder.appendWhere(Series.ID.columnName + "="
						+ uri.getPathSegments().get(
								Segment.SERIES_ID));
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.SERIES;
				}
				break;
			case Code.COLLECTION:
				queryBuilder.setTables(COLLECTION_TABLE_NAME);
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.COLLECTION;
				}
				break;
			case Code.COLLECTION_ID:
				queryBuilder.setTables(COLLECTION_TABLE_NAME);
				queryBuilder.appendWhere(Collection.ID.columnName
						+ "="
						+ uri.getPathSegments().get(
								Segment.COLLECTION_ID));
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.COLLECTION;
				}
				break;
			case Code.MEDIA:
				queryBuilder.setTables(MEDIA_TABLE_NAME);
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.MEDIA;
				}
				break;
			case Code.MEDIA_ID:
				queryBuilder.setTables(MEDIA_TABLE_NAME);
				queryBuilder.appendWhere(Media.ID.columnName
						+ "="
						+ uri.getPathSegments().get(
								Segment.MEDIA_ID));
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.MEDIA;
				}
				break;
			case Code.MEDIA_VIEW_BY_SERIES_ID:
				// Joins each media row to its collection so that media can be filtered by the
				// collection's seriesId.
				String leftHandTable = MEDIA_TABLE_NAME;
				String rightHandTable = COLLECTION_TABLE_NAME;
				String leftHandPrimaryKey = leftHandTable + "."
						+ Media.COLLECTION_ID.columnName;
				String rightHandPrimaryKey = rightHandTable + "."
						+ Collection.ID.columnName;
				String joinTablesOn = String.format("%s INNER JOIN %s ON %s = %s",
						leftHandTable, rightHandTable, leftHandPrimaryKey,
						rightHandPrimaryKey);
				queryBuilder.setTables(joinTablesOn);

				// Both tables have an _id column, so every media column is qualified with media.,
				// and the collection id is exposed under the alias collection__id to keep the two
				// apart.
				Map<String, String> projectionMap = new HashMap<String, String>();

				for (Media mediaEnum : EnumSet.allOf(Media.class)) {
					projectionMap.put(mediaEnum.columnName, leftHandTable
							+ "." + mediaEnum.columnName);
				}

				projectionMap.put(rightHandTable + "_" + Collection.ID.columnName,
						rightHandTable + "." + Collection.ID.columnName + " AS "
								+ rightHandTable + "_" + Collection.ID.columnName);
				projectionMap.put(Collection.SERIES_ORDERING.columnName,
						rightHandTable + "." + Collection.SERIES_ORDERING.columnName);
				projectionMap.put(Collection.SERIES_ID.columnName,
						rightHandTable + "." + Collection.SERIES_ID.columnName);

				queryBuilder.setProjectionMap(projectionMap);
				// seriesId exists only in collection, so it needs no table prefix; for
				// media/series/7 the filter becomes seriesId=7.
				queryBuilder.appendWhere(Collection.SERIES_ID.columnName
						+ "="
						+ uri.getPathSegments().get(
								Segment.MEDIA_SERIES_ID));
				if (TextUtils.isEmpty(sortOrder)) {
					// Groups media by collection id, then seriesOrdering, then media id and media
					// ordering; the unqualified names are unambiguous because each exists in one
					// table only.
					defaultOrder = rightHandPrimaryKey + " ASC, "
							+ Collection.SERIES_ORDERING.columnName + " ASC, "
							+ leftHandTable + "." + Media.ID.columnName + " ASC, "
							+ Media.ORDERING.columnName + " ASC";
				}
				break;
			case Code.CATEGORY:
				queryBuilder.setTables(CATEGORY_TABLE_NAME);
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.CATEGORY;
				}
				break;
			case Code.CATEGORY_ID:
				queryBuilder.setTables(CATEGORY_TABLE_NAME);
				queryBuilder.appendWhere(Category.ID.columnName
						+ "="
						+ uri.getPathSegments().get(
								Segment.CATEGORY_ID));
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.CATEGORY;
				}
				break;
			case Code.SERIES_IN_CATEGORY:
				// Inner join, so only series that have a link row for the category are returned;
				// the category id comes from index 1 of category/3/series.
				queryBuilder
						.setTables(SERIES_TABLE_NAME
								+ " join "
								+ SERIES_CATEGORY_JOIN_TABLE_NAME
								+ " on (series._id = category_series.seriesJoinId)");
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = DefaultSort.SERIES;
				}
				queryBuilder.appendWhere(SERIES_CATEGORY_JOIN_TABLE_NAME
						+ "." + SeriesCategory.CATEGORY_JOIN_ID.getName() + " = "
						+ uri.getPathSegments().get(Segment.CATEGORY_ID));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor newCursor = queryBuilder.query(db, projection, selection, selectionArgs,
				null, null, defaultOrder);
		// Ties the cursor to the requested URI, so a notifyChange on it reaches the cursor's
		// content observers.
		newCursor.setNotificationUri(getContext().getContentResolver(), uri);

		return newCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();

		int count;
		String where;

		// Only single-row URIs can be updated, and the id from the path is ANDed with any caller
		// selection. For series/5 with selection name=? the clause is _id=5 AND (name=?), and the
		// parentheses keep an OR in the selection from widening past row 5.
		switch (uriMatcher.match(uri)) {
			case Code.SERIES_ID:
				where = Series.ID.columnName
						+ "="
						+ uri.getPathSegments().get(
								Segment.SERIES_ID)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : "");
				count = db.update(SERIES_TABLE_NAME, values, where,
						selectionArgs);
				break;
			case Code.MEDIA_ID:
				where = Media.ID.columnName
						+ "="
						+ uri.getPathSegments().get(
								Segment.MEDIA_ID)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : "");
				count = db.update(MEDIA_TABLE_NAME, values, where, selectionArgs);
				break;
			case Code.CATEGORY_ID:
				where = Category.ID.columnName
						+ "="
						+ uri.getPathSegments().get(
								Segment.CATEGORY_ID)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : "");
				count = db.update(CATEGORY_TABLE_NAME, values, where, selectionArgs);
				break;
			default:
				// Whole-table URIs land here and throw UnsupportedOperationException, while insert
				// and delete throw IllegalArgumentException for URIs they reject.
				throw new UnsupportedOperationException("update is not supported");
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public boolean onCreate() {
		// Opens one database file per locale, e.g. data-en_US.db. SQLiteOpenHelper creates or
		// upgrades that file only on the first getReadableDatabase or getWritableDatabase call.
		openHelper = new DatabaseOpenHelper(getContext(), String.format(
				"data-%s.db", Locale.getDefault().toString()));
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A locale change closes the current helper and points at the file for the new locale, so
		// each locale keeps its own separate catalog; a null locale keeps the current database.
		if (newConfig.locale != null) {
			openHelper.close();
			openHelper = new DatabaseOpenHelper(getContext(), String.format(
					"data-%s.db", newConfig.locale.toString()));
		}
	}

	/**
	 * Creates the five tables on first open of a file and drops and recreates them whenever the
	 * stored version is below DATABASE_VERSION.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {
		public DatabaseOpenHelper(final Context context,
				final String databaseName) {
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// No foreign keys are declared, so the order of these create statements does not
			// matter.
			db.execSQL(SQL_CREATE_SERIES);
			db.execSQL(SQL_CREATE_COLLECTION);
			db.execSQL(SQL_CREATE_MEDIA);
			db.execSQL(SQL_CREATE_CATEGORY);
			db.execSQL(SQL_CREATE_SERIES_CATEGORY_JOIN);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			// Every upgrade discards all rows, whatever oldVersion is.
			Log.w(getClass().getCanonicalName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data.");

			// wipe it all out...
			db.execSQL(SQL_DROP_SERIES);
			db.execSQL(SQL_DROP_COLLECTION);
			db.execSQL(SQL_DROP_MEDIA);
			db.execSQL(SQL_DROP_CATEGORY);
			db.execSQL(SQL_DROP_SERIES_CATEGORY_JOIN);

			// Clears the credentials and refresh state held by PreferencesStore as part of the
			// same reset.
			PreferencesStore.clearCredentials();
			PreferencesStore.clearRefreshes();

			// Runs last so that the dropped tables are recreated empty under the new schema.
			onCreate(db);
		}
	};
}
