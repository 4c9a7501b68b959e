/*
 * Measures this app's traffic by sampling its per-UID transmit and receive byte counters and keeps
 * daily wifi and mobile totals through DataBaseOperator. Construction records the current counters
 * as a baseline, opens the database and starts StatsThread. beginAutoTrafficStatistics triggers
 * writeToDB, which then repeats every REFRESH_DELAY milliseconds until stopAutoTrafficStatistics.
 * The static getters sum stored rows for today, all days or one week through the static dbo, which
 * only a constructed instance sets. beginCountTraffic and endCountAndGetTraffic measure a span
 * apart from the database.
 */
package com.oppo.nearme.trafficstatistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;

public class TrafficStatistics
{
	// 流量统计前，已经用掉的流量
	private static long		beginTrafficUp	= 0;
	private static long		beginTrafficDown	= 0;

	// 上一回检查到的流量
	private static long		lastTimeTrafficUp	= 999999999999999999L;
	/**
	 * init overwrites this initial value with the current counter before any sample is taken.
	 */
	private static long		lastTimeTrafficDown	= 999999999999999999L;

	
	/**
	 * The only message code refreshHandler sends, handles and removes.
	 */
	private static final int REFRESH_MSG = 9999999;
	private static final int	REFRESH_DELAY	= 10000;	// 10S
	

	private static final int NO_NET = 0;
	private static final int WIFI = 1;
	private static final int MOBILE = 2;

	/**
	 * Set only by stopAutoTrafficStatistics and checked by queueNextRefresh, so once true no
	 * further refresh is scheduled.
	 */
	private boolean quit;

	
	/**
	 * Static and replaced by every constructor, so the static getters use the database of the
	 * latest instance.
	 */
	private static DataBaseOperator dbo;
	private Context ctx;
	
	private StatsThread statsThread;

	class StatsThread extends Thread {
		
		/**
		 * volatile so the thread spinning in stopAutoTrafficStatistics sees the value run()
		 * writes.
		 */
		public volatile Looper looper;
		/**
		 * This handler is created while StatsThread is being constructed, so it binds to the
		 * Looper of the thread creating TrafficStatistics, not the one prepared in run(). That
		 * thread must already have a Looper, and stopAutoTrafficStatistics removes the refresh
		 * queued there.
		 */
		public Handler refreshHandler = new Handler ()
		{
			// Runs on the looper the handler is bound to, so writeToDB and its database work
			// happen on that thread.
			public void handleMessage (Message msg)
			{
				super.handleMessage(msg);				
				writeToDB (ctx);
				// A null context ends the cycle after this sample, since nothing re-queues the
				// refresh.
				if (ctx != null)
					queueNextRefresh(REFRESH_DELAY);
			}
		};

		public void run() {
			Looper.prepare();
			looper = Looper.myLooper();
			Looper.loop();
		}

		/**
		 * next refresh delay
		 * 
		 * @param delay
		 */
		private void queueNextRefresh(long delay)
		{
			try
			{
				// Once quit is set, no new refresh is queued, even if a handler call is already in
				// progress.
				if (!quit)
					{
					Message msg = refreshHandler.obtainMessage(REFRESH_MSG);
					// Clearing pending refreshes before sending keeps at most one refresh queued
					// at a time.
					refreshHandler.removeMessages(REFRESH_MSG);
					refreshHandler.sendMessageDelayed(msg, delay);		
					}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * init runs before the thread starts, so the baseline counters and dbo exist before any
	 * refresh can reach writeToDB.
	 */
	public TrafficStatistics (Context context) {
		init(context);
		statsThread = new StatsThread ();
		statsThread.start();
	}
	
	private static DailyData getTodayCalendar (){
		Calendar calendar = Calendar.getInstance();
		DailyData data = new DailyData();
		data.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so March comes back as 2 and is stored as 3.
		data.month = calendar.get(Calendar.MONTH)+1;
		data.week = getThisWeek ();
		data.day = calendar.get(Calendar.DAY_OF_MONTH);
		return data;
	}
	
	private static DailyData getTodayData(Context ctx) {
		return dbo.getDailyDataFromTable(ctx,getTodayCalendar());
	}
	/**
	 * Reports WIFI for a wifi active network, MOBILE for every other active type, and NO_NET when
	 * there is no context, no manager or no active network.
	 */
	private static int getNetStatus(Context ctx) {
		int result = NO_NET;
		if (ctx == null){
			return NO_NET;
		}
		
		ConnectivityManager nw = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (nw==null){
			return NO_NET;
		}
		
		NetworkInfo netInfo = nw.getActiveNetworkInfo();
		
		if (netInfo == null)
		{
			result = NO_NET;
		}
		else 
		{
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
				result = WIFI;
			else
				result = MOBILE;
		}	
		return result;
	}
	
	private void init(Context context) {
		ctx = context;
		// The baseline makes the first writeToDB record only bytes sent after construction; e.g. a
		// counter of 5000 now and 5600 at the first sample records 600.
		lastTimeTrafficUp = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		lastTimeTrafficDown = TrafficStats.getUidRxBytes(android.os.Process.myUid());		
		dbo = new DataBaseOperator (ctx);
	}

	/**
	 * 开始自动统计流量
	 */
	public void beginAutoTrafficStatistics () {
		// Sent with no delay, so the first sample is taken as soon as the handler's looper gets to
		// it.
		Message msg = new Message ();
		msg.what = REFRESH_MSG;
		statsThread.refreshHandler.sendMessage (msg);		
	}
	
	
	/**
	 * 停止统计流量
	 */
	public void stopAutoTrafficStatistics(){
		// Set first so that a refresh already being handled cannot queue another one.
		quit = true;
		statsThread.refreshHandler.removeMessages(REFRESH_MSG);
		// run() sets looper once it has prepared it, so a stop right after construction waits for it.
		while (statsThread.looper == null)
			Thread.yield();
		// Only after the looper exits can join return, since run() stays inside Looper.loop until
		// then.
		statsThread.looper.quit();
		try {
			statsThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 写流量到数据库
	 * 
	 */
	private void writeToDB (Context ctx) {
		
		if (ctx == null)
			return;
		
		int netStatus = getNetStatus (ctx);
		// Returning here leaves the baseline unchanged, so bytes moved while no network was
		// reported are counted in the next sample and credited to that sample's network.
		if (netStatus == NO_NET)
			return;
		
		long thisTimeTrafficUp = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		long thisTimeTrafficDown = TrafficStats.getUidRxBytes(android.os.Process.myUid());	
		
		// The difference of two cumulative readings, e.g. 12000 now minus 10000 at the last sample
		// gives 2000 bytes.
		long trafficUp = thisTimeTrafficUp - lastTimeTrafficUp;
		long trafficDown = thisTimeTrafficDown - lastTimeTrafficDown;
		System.out.println("down:"+trafficDown+" up:"+trafficUp);
		
		// Only a positive change in either direction is stored; the baseline advances only after
		// the row is written.
		if (trafficUp > 0 || trafficDown >0) 
		{
			DailyData data = getTodayCalendar() ;
			switch (netStatus) {
			case WIFI:
				data.wifiUp = trafficUp;
				data.wifiDown = trafficDown;
				break;
			case MOBILE:
				data.mobileUp = trafficUp;
				data.mobileDown = trafficDown;
				break;
			default:
				break;
			}
			
			dbo.insertDailyData(ctx, data);
			// Moving the baseline to this sample's readings keeps the same bytes from being
			// counted twice.
			lastTimeTrafficUp = thisTimeTrafficUp;
			lastTimeTrafficDown = thisTimeTrafficDown;
		}
		
		// A negative difference means the counter fell below the baseline, so the baseline is
		// taken again from current readings without recording anything for that direction.
		if (trafficUp < 0 || trafficDown < 0) {
			lastTimeTrafficUp = TrafficStats.getUidTxBytes(android.os.Process.myUid());
			lastTimeTrafficDown = TrafficStats.getUidRxBytes(android.os.Process.myUid());
		}
	}
	
	/**
	 * 清空所有流量数据
	 */
	public static void clearAllTraffic (Context ctx) {
		// Deletes every stored day, including today's row that later samples will recreate.
		dbo.delAllDailyData(ctx);
	}

	/**
	 * 开始统计某段时间内的流量
	 */
	public static void beginCountTraffic() {
		// These baselines are separate from the ones writeToDB uses, so timing a span does not
		// affect stored totals.
		beginTrafficUp = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		beginTrafficDown = TrafficStats.getUidRxBytes(android.os.Process.myUid());
	}
	
	/**
	 * 获取某段时间内的流量
	 * 
	 * @return 某段时间的流量
	 */
	public static long endCountAndGetTraffic() {
		long totalTraffic = 0;
		try {
			// Upload and download differences are added into one total; e.g. baselines of 100 and
			// 400 against readings of 150 and 700 give 50 + 300 = 350 bytes.
			totalTraffic = TrafficStats.getUidTxBytes(android.os.Process.myUid()) - beginTrafficUp + (TrafficStats.getUidRxBytes(android.os.Process.myUid()) - beginTrafficDown);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return totalTraffic;
	}
	
	public static long getTodayTraffic (Context ctx) {
		// Gives 0 when today has no row yet, because getDailyDataFromTable then returns an
		// all-zero DailyData.
		return getTodayData(ctx).getTotalStats();
	}
	
	public static long getTodayTrafficByWifi (Context ctx) {
		return getTodayData(ctx).getTotalStatsByWifi();
	}
	
	public static long getTodayTrafficByMobile (Context ctx) {
		return getTodayData(ctx).getTotalStatsByMobile();
	}
	
	public static long getTotalTraffic (Context ctx) {
		// Sums wifi and mobile bytes over every stored row.
		return getSomeDaysTraffic(dbo.getAllDataFromTable(ctx));
	}
	
	public static long getTotalTrafficByWifi (Context ctx) {
		return getSomeDaysTrafficByWifi (dbo.getAllDataFromTable(ctx));
	}
	
	public static long getTotalTrafficByMobile (Context ctx) {
		return getSomeDaysTrafficByMobile(dbo.getAllDataFromTable(ctx));
	}
	
	public static long getLastWeekTraffic (Context ctx) {
		int lastWeek = getThisWeek()-1;
		// In week 1 lastWeek is 0, so the previous year's final week is used instead.
		if (lastWeek>0){
			return getSomeDaysTraffic (dbo.getWeekDataFromTable(ctx, getThisYear()+"", lastWeek+""));
		}else {
			// getFinalWeek reports the highest week number of that year, which becomes the week to
			// query.
			int lastYear = getThisYear()-1;
			int finalWeek = getFinalWeek (lastYear);
			return getSomeDaysTraffic(dbo.getWeekDataFromTable(ctx, lastYear+"", finalWeek+""));
		}
	}
	
	public static long getLastWeekTrafficByWifi (Context ctx) {
		int lastWeek = getThisWeek()-1;
		if (lastWeek>0){
			return getSomeDaysTrafficByWifi(dbo.getWeekDataFromTable(ctx, getThisYear()+"", lastWeek+""));
		}else {
			int lastYear = getThisYear()-1;
			int finalWeek = getFinalWeek (lastYear);
			return getSomeDaysTrafficByWifi(dbo.getWeekDataFromTable(ctx, lastYear+"", finalWeek+""));
		}
	}
	
	public static long getLastWeekTrafficByMobile (Context ctx) {
		int lastWeek = getThisWeek()-1;
		if (lastWeek>0){
			return getSomeDaysTrafficByMobile(dbo.getWeekDataFromTable(ctx, getThisYear()+"", lastWeek+""));
		}else {
			int lastYear = getThisYear()-1;
			int finalWeek = getFinalWeek (lastYear);
			return getSomeDaysTrafficByMobile(dbo.getWeekDataFromTable(ctx, lastYear+"", finalWeek+""));
		}
	}
	
	public static long getLastSecondWeekTraffic (Context ctx) {
		int weekBeforeLast = getThisWeek()-2;
		if (weekBeforeLast>0){
			return getSomeDaysTraffic (dbo.getWeekDataFromTable(ctx, getThisYear()+"", weekBeforeLast+""));
		}else {
			int lastYear = getThisYear()-1;
			// weekBeforeLast is 0 or -1 here, so with a final week of 52 this selects week 52 or
			// 51 of last year.
			int weekInLastYear = getFinalWeek (lastYear)+weekBeforeLast;
			return getSomeDaysTraffic(dbo.getWeekDataFromTable(ctx, lastYear+"", weekInLastYear+""));
		}
	}
	
	public static long getLastSecondWeekTrafficByWifi (Context ctx) {
		int weekBeforeLast = getThisWeek()-2;
		if (weekBeforeLast>0){
			return getSomeDaysTrafficByWifi(dbo.getWeekDataFromTable(ctx, getThisYear()+"", weekBeforeLast+""));
		}else {
			int lastYear = getThisYear()-1;
			int weekInLastYear = getFinalWeek (lastYear)+weekBeforeLast;
			return getSomeDaysTrafficByWifi(dbo.getWeekDataFromTable(ctx, lastYear+"", weekInLastYear+""));
		}
	}
	
	public static long getLastSecondWeekTrafficByMobile (Context ctx) {
		int weekBeforeLast = getThisWeek()-2;
		if (weekBeforeLast>0){
			return getSomeDaysTrafficByMobile(dbo.getWeekDataFromTable(ctx, getThisYear()+"", weekBeforeLast+""));
		}else {
			int lastYear = getThisYear()-1;
			int weekInLastYear = getFinalWeek (lastYear)+weekBeforeLast;
			return getSomeDaysTrafficByMobile(dbo.getWeekDataFromTable(ctx, lastYear+"", weekInLastYear+""));
		}
	}

	public static long getWeekTraffic (Context ctx, int year, int week) {
		// A week of zero or less returns 0 without querying.
		if (week>0){
			return getSomeDaysTraffic(dbo.getWeekDataFromTable(ctx, year+"", week+""));
		}else
			return 0L;
	}
	
	public static long getWeekTrafficByWifi (Context ctx, int year, int week) {
		if (week>0){
			return getSomeDaysTrafficByWifi(dbo.getWeekDataFromTable(ctx, year+"", week+""));
		}else
			return 0L;
	}
	
	public static long getWeekTrafficByMobile (Context ctx, int year, int week) {
		if (week>0){
			return getSomeDaysTrafficByMobile(dbo.getWeekDataFromTable(ctx, year+"", week+""));
		}else
			return 0L;
	}
	
	private static long getSomeDaysTraffic(ArrayList<DailyData> dlist){
		long total = 0;
		// An empty or null list gives 0, which is also what the loop would give for an empty list.
		if (dlist == null || dlist.isEmpty())
			return total;
		
		for (int i = 0;i<dlist.size();i++) {
			DailyData data = dlist.get(i);
			total += data.getTotalStats();
		}
		
		return total;
	}
	
	private static long getSomeDaysTrafficByWifi(ArrayList<DailyData> dlist){
		long total = 0;
		if (dlist == null || dlist.isEmpty())
			return total;
		
		for (int i = 0;i<dlist.size();i++) {
			DailyData data = dlist.get(i);
			total += data.getTotalStatsByWifi();
		}
		
		return total;
	}
	
	private static long getSomeDaysTrafficByMobile(ArrayList<DailyData> dlist){
		long total = 0;
		if (dlist == null || dlist.isEmpty())
			return total;
		
		for (int i = 0;i<dlist.size();i++) {
			DailyData data = dlist.get(i);
			total += data.getTotalStatsByMobile();
		}
		
		return total;
	}
	
	private static int getThisWeek (){
		Calendar cal = Calendar.getInstance();
		int week =  cal.get(Calendar.WEEK_OF_YEAR);
		// Late-December days that the calendar counts as week 1 of the next year get the week after
		// this year's final one, so they stay out of this year's January week 1.
		if (week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER)
			week = cal.getActualMaximum(Calendar.WEEK_OF_YEAR)+1;
		// a Sunday is counted with the week before it
		if ( cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
			week --;
			// A Sunday in week 1 would become week 0; it stays in week 1 instead of moving into
			// last year's final week.
			if (week <= 0)
				week = 1;
		}
		return week;
	}
	
	private static int getThisYear (){
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}
	
	private static int getFinalWeek (int year){
		Calendar cal = Calendar.getInstance();
		// Dec 31 often falls in week 1 of the next year, so the final week is the highest week
		// number that year has.
		cal.set(year, Calendar.DECEMBER, 31);
		return cal.getActualMaximum(Calendar.WEEK_OF_YEAR);
	}
	
}
