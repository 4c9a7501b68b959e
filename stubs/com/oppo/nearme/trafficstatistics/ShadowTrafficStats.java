package com.oppo.nearme.trafficstatistics;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a device's per-UID byte counters, which Robolectric does not have: a shadow of
 * android.net.TrafficStats answering what a caller set for a uid, and -1 (unsupported) for a uid
 * never set, as a device without per-UID stats does.
 */
@Implements(TrafficStats.class)
public class ShadowTrafficStats
{
	private static final Map<Integer, long[]>	counters	= new HashMap<Integer, long[]>();

	public static void setUidBytes(int uid, long txBytes, long rxBytes)
	{
		counters.put(uid, new long[] { txBytes, rxBytes });
	}

	@Implementation
	protected static long getUidTxBytes(int uid)
	{
		return counters.containsKey(uid) ? counters.get(uid)[0] : -1;
	}

	@Implementation
	protected static long getUidRxBytes(int uid)
	{
		return counters.containsKey(uid) ? counters.get(uid)[1] : -1;
	}

	@Resetter
	public static void reset()
	{
		counters.clear();
	}
}
