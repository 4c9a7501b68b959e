/*
 * Holds one day's date fields with its wifi and mobile upload and download byte counts; the
 * getters sum them per network or overall, and getDate formats every field for logging.
 */
package com.oppo.nearme.trafficstatistics;

public class DailyData{
	public int year,month,week,day;
	public long wifiUp,wifiDown;
	public long mobileUp,mobileDown;
	public String getDate(){
		return ""+year+"/"+month+"/"+week+"/"+day+" "+"wifi up:"+wifiUp+" wifi down:"+wifiDown+" mobile up"+mobileUp+" mobile down:"+mobileDown;
	}
	public long getTotalStats(){
		return getTotalStatsByWifi()+getTotalStatsByMobile();
	}
	public long getTotalStatsByWifi(){
		return wifiUp+wifiDown;
	}
	public long getTotalStatsByMobile(){
		return mobileUp+mobileDown;
	}
}
