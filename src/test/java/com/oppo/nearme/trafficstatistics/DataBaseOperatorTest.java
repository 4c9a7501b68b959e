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

	@Test
	public void deleteByRowUriThenByTableUri()
	{
		ContentValues cv = new ContentValues();
		cv.put("year", 2026);
		Uri first = dbo.insert(DataBaseOperator.CONTENT_URI_DAILY_TRAFFIC_STATS, cv);
		dbo.insert(DataBaseOperator.CONTENT_URI_DAILY_TRAFFIC_STATS, cv);
		assertEquals(1, dbo.delete(first, null, null));
		assertEquals(1, dbo.delete(DataBaseOperator.CONTENT_URI_DAILY_TRAFFIC_STATS, null, null));
	}
}
