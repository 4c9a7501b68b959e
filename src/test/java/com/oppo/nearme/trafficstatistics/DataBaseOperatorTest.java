/*
 * Checks DataBaseOperator against Robolectric's database. It covers delete by row and by table
 * URI, merging of a day stored twice, lookup of one day, update and delete, and the all-rows and
 * one-week queries. Each test builds a fresh operator on the application context and builds rows
 * through the day helper.
 */
package com.oppo.nearme.trafficstatistics;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataBaseOperatorTest
{
	private Context				ctx;
	private DataBaseOperator	dbo;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		dbo = new DataBaseOperator(ctx);
	}

	/**
	 * Month is fixed at 12, so rows differ only by year, week and day, which is what the lookups
	 * below match on.
	 */
	static DailyData day(int year, int week, int dayOfMonth, long wifiUp, long wifiDown, long mobileUp, long mobileDown)
	{
		DailyData d = new DailyData();
		d.year = year;
		d.month = 12;
		d.week = week;
		d.day = dayOfMonth;
		d.wifiUp = wifiUp;
		d.wifiDown = wifiDown;
		d.mobileUp = mobileUp;
		d.mobileDown = mobileDown;
		return d;
	}

	@Test
	public void deleteByRowUriThenByTableUri()
	{
		ContentValues cv = new ContentValues();
		cv.put("year", 2026);
		// insert returns the new row's URI, which the first delete uses to remove that single row.
		Uri first = dbo.insert(DataBaseOperator.CONTENT_URI_DAILY_TRAFFIC_STATS, cv);
		dbo.insert(DataBaseOperator.CONTENT_URI_DAILY_TRAFFIC_STATS, cv);
		assertEquals(1, dbo.delete(first, null, null));
		// The table URI then removes the one row left, so the count is 1 again.
		assertEquals(1, dbo.delete(DataBaseOperator.CONTENT_URI_DAILY_TRAFFIC_STATS, null, null));
	}

	@Test
	public void storingADayTwiceSumsItsCounters()
	{
		dbo.insertDailyData(ctx, day(2026, 51, 16, 10, 20, 0, 0));
		// The second insert for 2026/51/16 merges into the first: 10+1=11, 20+2=22, 0+3=3, 0+4=4,
		// leaving a single row.
		dbo.insertDailyData(ctx, day(2026, 51, 16, 1, 2, 3, 4));
		ArrayList<DailyData> all = dbo.getAllDataFromTable(ctx);
		assertEquals(1, all.size());
		DailyData d = all.get(0);
		assertEquals("2026/12/51/16 wifi up:11 wifi down:22 mobile up3 mobile down:4", d.getDate());
	}

	@Test
	public void readingADayGivesItsCountersOrYearZero()
	{
		dbo.insertDailyData(ctx, day(2026, 51, 16, 10, 20, 30, 40));
		DailyData d = dbo.getDailyDataFromTable(ctx, day(2026, 51, 16, 0, 0, 0, 0));
		assertEquals("2026/12/51/16 wifi up:10 wifi down:20 mobile up30 mobile down:40", d.getDate());
		// A day with no row comes back as an object whose year is 0 rather than as null.
		assertEquals(0, dbo.getDailyDataFromTable(ctx, day(2026, 51, 17, 0, 0, 0, 0)).year);
	}

	@Test
	public void updateDeleteAndDeleteAll()
	{
		dbo.insertDailyData(ctx, day(2026, 51, 16, 10, 20, 30, 40));
		dbo.insertDailyData(ctx, day(2026, 51, 17, 1, 1, 1, 1));
		dbo.updateDailyData(ctx, day(2026, 51, 16, 5, 6, 7, 8));
		// Update replaces the counters rather than adding to them: 5+6+7+8 = 26, not 126.
		assertEquals(26, dbo.getDailyDataFromTable(ctx, day(2026, 51, 16, 0, 0, 0, 0)).getTotalStats());

		// Delete matches by date alone; the zero counters in the argument do not matter.
		dbo.delDailyData(ctx, day(2026, 51, 16, 0, 0, 0, 0));
		ArrayList<DailyData> left = dbo.getAllDataFromTable(ctx);
		assertEquals(1, left.size());
		assertEquals(17, left.get(0).day);

		dbo.delAllDailyData(ctx);
		assertEquals(0, dbo.getAllDataFromTable(ctx).size());
	}

	@Test
	public void allRowsAndOneWeeksRows()
	{
		dbo.insertDailyData(ctx, day(2026, 51, 16, 1, 0, 0, 0));
		dbo.insertDailyData(ctx, day(2026, 50, 9, 2, 0, 0, 0));
		dbo.insertDailyData(ctx, day(2025, 51, 16, 4, 0, 0, 0));
		assertEquals(3, dbo.getAllDataFromTable(ctx).size());
		// Year and week are passed as strings; the 2025 week-51 row and the 2026 week-50 row are
		// both excluded, leaving the row with wifiUp 1.
		ArrayList<DailyData> week = dbo.getWeekDataFromTable(ctx, "2026", "51");
		assertEquals(1, week.size());
		assertEquals(1, week.get(0).wifiUp);
	}
}
