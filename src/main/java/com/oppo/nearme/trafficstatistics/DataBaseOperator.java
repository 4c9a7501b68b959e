/*
 * Stores per-day traffic rows in an SQLite table named daily and reads them back as DailyData. The
 * URI-based delete, insert, update and query methods resolve the table and row selection through
 * SqlArguments and call SQLiteDatabase directly. The DailyData helpers build year/month/day or
 * year/week selections on top of them. insertDailyData reads the date's row first and then either
 * adds to its stored counts through updateDailyData or inserts a new row, so repeated inserts for
 * one date accumulate. An instance must be constructed before any call, because construction sets
 * the database name the helper opens.
 */
package com.oppo.nearme.trafficstatistics;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DataBaseOperator
{
	// provider
	private static final String		AUTHORITY				= "com.oppo.nearme.trafficstatistics";
	/**
	 * Its single path segment "daily" is what SqlArguments takes as the table name.
	 */
	public static final Uri			CONTENT_URI_DAILY_TRAFFIC_STATS	= Uri.parse("content://" + AUTHORITY + "/daily");
	// db
	// if the db name and version same,
	// the onCreate() will not call
	public static String	DB_NAME;
	/**
	 * Raising this makes the helper run onUpgrade on the next open, which drops every stored
	 * traffic row.
	 */
	private static final int		DB_VERSION				= 1;

	private DatabaseHelper openHelper;
	
	public DataBaseOperator(Context context)
	{
		// Must run before DatabaseHelper is built, since its super call reads the static DB_NAME;
		// for a package "a.b" the file is "a.b.db", and each new instance rewrites this shared
		// field.
		DB_NAME = context.getPackageName() + ".db";
		openHelper = new DatabaseHelper(context);
		System.out.println("provider create");
	}


	/**
	 * getWritableDatabase and getReadableDatabase open the file and run onCreate the first time it
	 * has no schema.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			System.out.println("dbhelper create");
			// These column names must match the keys used in the ContentValues and the column
			// arrays further down, which read the counters back by position.
			String sql = "CREATE TABLE daily (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"year INTEGER," +
					"month INTEGER," +
					"week INTEGER," +
					"day INTEGER," +		
					"wifi_up LONG," +
					"wifi_down LONG," +
					"mobile_up LONG," +
					"mobile_down LONG" +
					");";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrades keep no data: the old table and all its rows go before the table is
			// recreated.
			db.execSQL("DROP TABLE IF EXISTS daily");
			onCreate(db);
		}

	}

	/**
	 * The table is the URI's first path segment. A row URI, as insert returns it, selects that
	 * row by _id, and takes no selection of its own.
	 */
	private static class SqlArguments
	{
		public final String		table;
		public final String		where;
		public final String[]	args;

		SqlArguments(Uri url, String where, String[] args)
		{
			List<String> segments = url.getPathSegments();
			table = segments.get(0);
			if (segments.size() == 1)
			{
				this.where = where;
				this.args = args;
			}
			else if (!TextUtils.isEmpty(where))
			{
				throw new UnsupportedOperationException("WHERE clause not supported: " + url);
			}
			else
			{
				this.where = "_id = ?";
				this.args = new String[] { segments.get(1) };
			}
		}

		SqlArguments(Uri url)
		{
			this(url, null, null);
		}
	}

	/**
	 * A null selection deletes every row of the table, which delAllDailyData relies on.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		// Each write opens and closes the database on its own; query leaves it open for its cursor.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count = db.delete(args.table, args.where, args.args);
		db.close();
		return count;
	}

	public Uri insert(Uri uri, ContentValues values)
	{
		SqlArguments args = new SqlArguments(uri);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// SQLiteDatabase.insert gives -1 when the row could not be written, so that case returns
		// null instead of a row URI.
		long rowId = db.insert(args.table, null, values);
		db.close();
		if (rowId <= 0)
		{
			return null;
		}
		// A new row with id 7 yields CONTENT_URI_DAILY_TRAFFIC_STATS followed by "/7".
		return ContentUris.withAppendedId(uri, rowId);
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count = db.update(args.table, values, args.where, args.args);
		db.close();
		return count;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(args.table);
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// The caller owns the returned cursor and must close it; every caller in this class does
		// so on both its empty and non-empty paths.
		return qb.query(db, projection, args.where, args.args, null, null, sortOrder);
	}

	
	/**
	 * Matches on year, month and day only and reads just the first matching row. With no match it
	 * returns a DailyData whose fields are all zero, so year 0 signals "no row" to
	 * insertDailyData.
	 */
	public DailyData getDailyDataFromTable(Context ctx, DailyData item) 
	{
		DailyData rs = new DailyData();
		String where = "year = ? and month = ? and day = ?";
		String[] selectionArgs = { item.year + "", item.month+"", item.day + "" };
		String[] columns = { "wifi_up", "wifi_down", "mobile_up", "mobile_down" };
		Cursor cur = this.query(CONTENT_URI_DAILY_TRAFFIC_STATS, columns, where, selectionArgs, null);
		int count = cur.getCount();
		if (count == 0)
		{
			cur.close();
			return rs;
		}
		cur.moveToFirst();
		rs.year = item.year;
		rs.month = item.month;
		// week comes from the caller's item, since the query selects only the four counters.
		rs.week = item.week;
		rs.day = item.day;
		rs.wifiUp = cur.getLong(0);
		rs.wifiDown = cur.getLong(1);
		rs.mobileUp = cur.getLong(2);
		rs.mobileDown = cur.getLong(3);
		cur.close();
		return rs;
	}


	public long insertDailyData(Context ctx, DailyData item)
	{
		System.out.println("insert Data,data=" + item.getDate());
		DailyData data = getDailyDataFromTable(ctx,item);
		// year is set only when a row was found, so non-zero means the date already exists; e.g.
		// stored wifiUp 300 plus item.wifiUp 200 makes item.wifiUp 500, which is then written
		// back.
		if (data.year != 0)
		{
			item.wifiUp += data.wifiUp;
			item.wifiDown += data.wifiDown;
			item.mobileDown += data.mobileDown;
			item.mobileUp += data.mobileUp;
			System.out.println("update");
			// The sums are written into the caller's item, so after this call the item holds the
			// day's running totals rather than the increment it was given.
			updateDailyData(ctx,item);
			// Both paths return 1L; the result of the update or insert is not reflected.
			return 1L;
		}
		ContentValues cv = new ContentValues();
		cv.put("year", item.year);
		cv.put("month", item.month);
		cv.put("week", item.week);
		cv.put("day", item.day);
		cv.put("wifi_up", item.wifiUp);
		cv.put("wifi_down", item.wifiDown);
		cv.put("mobile_up", item.mobileUp);
		cv.put("mobile_down", item.mobileDown);
		
		
		this.insert(CONTENT_URI_DAILY_TRAFFIC_STATS, cv);
		
		return 1L;
	}

	
	/**
	 * Removes every row with this year, month and day; week is not part of the match.
	 */
	public void delDailyData(Context ctx, DailyData item)
	{
		String where = "year = ? and month = ? and day = ?";
		String[] selectionArgs = { item.year + "", item.month + "", item.day + "" };
		this.delete(CONTENT_URI_DAILY_TRAFFIC_STATS, where, selectionArgs);
	}

	
	public void delAllDailyData(Context ctx)
	{
		this.delete(CONTENT_URI_DAILY_TRAFFIC_STATS, null, null);
	}


	
	/**
	 * Rewrites only the four counters of every row with this date, leaving the date columns
	 * untouched.
	 */
	public void  updateDailyData(Context ctx, DailyData item)
	{
		String where = "year = ? and month = ? and day = ?";
		String[] selectionArgs = { item.year + "", item.month + "", item.day + "" };
		ContentValues cv = new ContentValues();
		cv.put("wifi_up", item.wifiUp);
		cv.put("wifi_down", item.wifiDown);
		cv.put("mobile_up", item.mobileUp);
		cv.put("mobile_down", item.mobileDown);
		this.update(CONTENT_URI_DAILY_TRAFFIC_STATS, cv, where, selectionArgs);
	}

	
	/**
	 * The cursor's column indexes follow the columns array, and no sort order is passed, so rows
	 * come in whatever order SQLite returns them.
	 */
	public ArrayList<DailyData> getAllDataFromTable(Context ctx) 
	{
		DailyData rs;
		ArrayList<DailyData> dlist = new ArrayList<DailyData>();
		String[] columns = { "year", "month", "week", "day", "wifi_up", "wifi_down", "mobile_up", "mobile_down" };
		Cursor cur = this.query(CONTENT_URI_DAILY_TRAFFIC_STATS, columns, null, null, null);
		int count = cur.getCount();
		if (count == 0)
		{
			cur.close();
			return dlist;
		}
		cur.moveToFirst();
		// The loop runs getCount times and advances once per row, so it reads each row exactly
		// once.
		for (int i = 0; i < count; i++)
		{
			rs = new DailyData();
			rs.year = cur.getInt(0);
			rs.month = cur.getInt(1);
			rs.week = cur.getInt(2);
			rs.day = cur.getInt(3);
			rs.wifiUp = cur.getLong(4);
			rs.wifiDown = cur.getLong(5);
			rs.mobileUp = cur.getLong(6);
			rs.mobileDown = cur.getLong(7);
			dlist.add(rs);
			cur.moveToNext();
		}
		cur.close();
		return dlist;
	}

	
	/**
	 * year and week arrive as strings and are bound as the two selection arguments; an empty list
	 * comes back when no row matches.
	 */
	public ArrayList<DailyData> getWeekDataFromTable(Context ctx, String year, String week) 
	{
		DailyData rs;
		ArrayList<DailyData> dlist = new ArrayList<DailyData>();
		
		String where = "year = ? and week = ?";
		String[] selectionArgs = { year, week };
		String[] columns = { "year", "month", "week", "day", "wifi_up", "wifi_down", "mobile_up", "mobile_down" };
		Cursor cur = this.query(CONTENT_URI_DAILY_TRAFFIC_STATS, columns, where, selectionArgs, null);
		int count = cur.getCount();
		if (count == 0)
		{
			cur.close();
			return dlist;
		}
		cur.moveToFirst();
		for (int i = 0; i < count; i++)
		{
			rs = new DailyData();
			rs.year = cur.getInt(0);
			rs.month = cur.getInt(1);
			rs.week = cur.getInt(2);
			rs.day = cur.getInt(3);
			rs.wifiUp = cur.getLong(4);
			rs.wifiDown = cur.getLong(5);
			rs.mobileUp = cur.getLong(6);
			rs.mobileDown = cur.getLong(7);
			dlist.add(rs);
			cur.moveToNext();
		}
		cur.close();
		return dlist;
	}

}
