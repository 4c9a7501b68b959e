/*
 * Tests TrafficStatistics under Robolectric, with per-uid counters controlled through
 * ShadowTrafficStats. Polling tests move the counters and then advance the main looper so the
 * 10-second poll runs, switching the active network between steps. Query tests write rows straight
 * through DataBaseOperator and read them back through the static getters. weeksBefore rebuilds the
 * year and week numbers that the last-week getters look up.
 */
package com.oppo.nearme.trafficstatistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrafficStats.class)
public class TrafficStatisticsTest
{
	private Context				ctx;
	private TrafficStatistics	stats;
	private DataBaseOperator	dbo;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		// Every test starts from 5000 sent and 8000 received, so all growth is measured from that
		// baseline.
		ShadowTrafficStats.setUidBytes(Process.myUid(), 5000, 8000);
		stats = new TrafficStatistics(ctx);
		dbo = new DataBaseOperator(ctx);
	}

	/** Grows the counters by up and down bytes, then lets the next 10 s poll run. */
	private static void growAndPoll(long up, long down)
	{
		int uid = Process.myUid();
		// Reads the current values back through the shadow's getters, which are visible within the
		// package, and adds the growth to them.
		ShadowTrafficStats.setUidBytes(uid, ShadowTrafficStats.getUidTxBytes(uid) + up, ShadowTrafficStats.getUidRxBytes(uid) + down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private void setNetwork(NetworkInfo info)
	{
		// A null argument leaves no active network at all.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private void store(int year, int week, int day, long wifi, long mobile)
	{
		// Wifi bytes go into wifiUp and mobile bytes into mobileDown, so each per-type total comes
		// from a single field.
		dbo.insertDailyData(ctx, DataBaseOperatorTest.day(year, week, day, wifi, 0, 0, mobile));
	}

	/** The year and week n weeks before this one, numbered as the library numbers stored days. */
	private static int[] weeksBefore(int n)
	{
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		// Calendar can report week 1 for the last days of December; such days count as week max+1
		// of the current year, e.g. 53 when the year has 52.
		if (week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER)
			week = cal.getActualMaximum(Calendar.WEEK_OF_YEAR) + 1;
		// Sunday is moved into the preceding week, clamped at week 1.
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			week = Math.max(week - 1, 1);
		week -= n;
		// A week at or below zero wraps into the previous year, whose week count is taken from
		// June 1 of that year. For example, week 1 with n = 2 gives -1, plus 52 gives week 51.
		if (week <= 0)
		{
			year--;
			cal.set(year, Calendar.JUNE, 1);
			week += cal.getActualMaximum(Calendar.WEEK_OF_YEAR);
		}
		return new int[] { year, week };
	}

	@Test
	public void pollBooksGrowthByActiveNetwork()
	{
		stats.beginAutoTrafficStatistics();
		// With no network set, the 100 + 200 = 300 bytes count as mobile, the default network.
		growAndPoll(100, 200);
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		growAndPoll(10, 20);
		setNetwork(null);
		// With no active network, the 1 + 2 bytes count under neither type, so today totals 330
		// rather than 333.
		growAndPoll(1, 2);
		assertEquals(300, TrafficStatistics.getTodayTrafficByMobile(ctx));
		assertEquals(30, TrafficStatistics.getTodayTrafficByWifi(ctx));
		assertEquals(330, TrafficStatistics.getTodayTraffic(ctx));
		int[] thisWeek = weeksBefore(0);
		assertEquals(330, TrafficStatistics.getWeekTraffic(ctx, thisWeek[0], thisWeek[1]));
	}

	@Test
	public void stopBooksNothingMore()
	{
		stats.beginAutoTrafficStatistics();
		growAndPoll(1000, 1300);
		stats.stopAutoTrafficStatistics();
		// After stop, the 9700 bytes of growth and 30 s more of looper time add nothing to the
		// 2300 bytes already counted.
		growAndPoll(4000, 5700);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(2300, TrafficStatistics.getTodayTraffic(ctx));
	}

	@Test
	public void stopRightAfterStartBooksNothing()
	{
		stats.beginAutoTrafficStatistics();
		// Stopping before any poll has run leaves nothing counted for today.
		stats.stopAutoTrafficStatistics();
		growAndPoll(100, 200);
		assertEquals(0, TrafficStatistics.getTodayTraffic(ctx));
	}

	@Test
	public void totalSumsAllDays()
	{
		store(2025, 10, 5, 1, 2);
		store(2026, 51, 16, 10, 20);
		// Totals span both years: wifi 1+10 = 11, mobile 2+20 = 22.
		assertEquals(33, TrafficStatistics.getTotalTraffic(ctx));
		assertEquals(11, TrafficStatistics.getTotalTrafficByWifi(ctx));
		assertEquals(22, TrafficStatistics.getTotalTrafficByMobile(ctx));
	}

	@Test
	public void weekTrafficSumsOnlyThatYearsWeek()
	{
		store(2026, 51, 14, 1, 2);
		store(2026, 51, 15, 10, 20);
		store(2026, 50, 9, 100, 200);
		store(2025, 51, 15, 1000, 2000);
		assertEquals(33, TrafficStatistics.getWeekTraffic(ctx, 2026, 51));
		assertEquals(11, TrafficStatistics.getWeekTrafficByWifi(ctx, 2026, 51));
		assertEquals(22, TrafficStatistics.getWeekTrafficByMobile(ctx, 2026, 51));
		// No row has week 0, so the sum is 0.
		assertEquals(0, TrafficStatistics.getWeekTraffic(ctx, 2026, 0));
	}

	@Test
	public void lastWeekAndTheWeekBefore()
	{
		int[] last = weeksBefore(1);
		int[] second = weeksBefore(2);
		// The day numbers 1 and 2 are arbitrary; only year and week decide which getter counts
		// each row.
		store(last[0], last[1], 1, 1, 2);
		store(second[0], second[1], 2, 10, 20);
		assertEquals(3, TrafficStatistics.getLastWeekTraffic(ctx));
		assertEquals(1, TrafficStatistics.getLastWeekTrafficByWifi(ctx));
		assertEquals(2, TrafficStatistics.getLastWeekTrafficByMobile(ctx));
		assertEquals(30, TrafficStatistics.getLastSecondWeekTraffic(ctx));
		assertEquals(10, TrafficStatistics.getLastSecondWeekTrafficByWifi(ctx));
		assertEquals(20, TrafficStatistics.getLastSecondWeekTrafficByMobile(ctx));
	}

	@Test
	public void clearAllTrafficLeavesNothing()
	{
		store(2026, 51, 16, 10, 20);
		TrafficStatistics.clearAllTraffic(ctx);
		assertEquals(0, TrafficStatistics.getTotalTraffic(ctx));
	}

	@Test
	public void spanGivesTxPlusRxGrowth()
	{
		TrafficStatistics.beginCountTraffic();
		ShadowTrafficStats.setUidBytes(Process.myUid(), 5100, 8250);
		// Growth from 5000 + 8000 to 5100 + 8250 is 100 sent plus 250 received.
		assertEquals(350, TrafficStatistics.endCountAndGetTraffic());
	}
}
