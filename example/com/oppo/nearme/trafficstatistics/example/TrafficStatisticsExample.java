/*
 * Drives the library end to end under Robolectric. It zeroes this process's per-uid byte counters,
 * starts automatic statistics and grows the counters across two 10-second polls, first on the
 * default mobile network and then on wifi. It then stops and prints today's and total traffic,
 * split by network type. Last, it runs the begin/end span count, which reads the counters directly
 * and needs no looper time.
 */
package com.oppo.nearme.trafficstatistics.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.oppo.nearme.trafficstatistics.ShadowTrafficStats;
import com.oppo.nearme.trafficstatistics.TrafficStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * What an app does with the library, run under Robolectric with the device-counter stand-in:
 * mvn -B test -Dtest=TrafficStatisticsExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrafficStats.class)
public class TrafficStatisticsExample
{
	@Test
	public void run()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		int uid = Process.myUid();
		// Setting the counters before constructing TrafficStatistics gives it a baseline of zero;
		// a uid never set would answer -1 instead.
		ShadowTrafficStats.setUidBytes(uid, 0, 0);

		TrafficStatistics stats = new TrafficStatistics(ctx);
		stats.beginAutoTrafficStatistics();
		// On the default mobile network, the app sends 1000 bytes and receives 4000.
		ShadowTrafficStats.setUidBytes(uid, 1000, 4000);
		// Advancing the main looper clock by 10 s lets the scheduled poll run and see the 1000 +
		// 4000 bytes of growth.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Then on wifi, it sends 500 more and receives 2500 more.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Growth since the last poll is 500 + 2500 = 3000 bytes, seen while wifi is the active
		// network.
		ShadowTrafficStats.setUidBytes(uid, 1500, 6500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		stats.stopAutoTrafficStatistics();

		System.out.println("today: " + TrafficStatistics.getTodayTraffic(ctx) + " bytes, by wifi " + TrafficStatistics.getTodayTrafficByWifi(ctx) + ", by mobile " + TrafficStatistics.getTodayTrafficByMobile(ctx));
		System.out.println("total: " + TrafficStatistics.getTotalTraffic(ctx) + " bytes, by wifi " + TrafficStatistics.getTotalTrafficByWifi(ctx) + ", by mobile " + TrafficStatistics.getTotalTrafficByMobile(ctx));

		TrafficStatistics.beginCountTraffic();
		// The counters go from 1500 + 6500 = 8000 at begin to 1700 + 7300 = 9000, so the span
		// printed is 1000 bytes.
		ShadowTrafficStats.setUidBytes(uid, 1700, 7300);
		System.out.println("span: " + TrafficStatistics.endCountAndGetTraffic() + " bytes");
	}
}
