/*
 * Starts periodic Baidu location updates and keeps the latest fix in static fields that the
 * getters read. initLocation creates the client, registers a callback and applies a 60-second
 * high-accuracy option that asks for the address, location description and POI list, then starts
 * the client. Each callback logs a text summary, updates the shared coordinates, city, address and
 * first POI name, sets isReceiveLoaction, and forwards the raw location to the listener. The
 * listener must be registered before the first callback arrives, and initLocation must run before
 * stopLocation.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationUtil {
	private static LocationClient sLocationClient = null;
	private static double mLatitude;
	private static double mLongitude;
	private static String mAddress;
	private static String mAddressName;
	private static String mCity;
	/**
	 * Reset to false by each initLocation call, and set to true after any callback, including one
	 * that reports a failure type.
	 */
	public static boolean isReceiveLoaction = false;
	private static final String TAG = "LocationUtil";
	/**
	 * Invoked on every callback with the unfiltered location, so it also receives failed fixes.
	 */
	private static OnReceiveLocationListener this_listener;
	
	public interface OnReceiveLocationListener{
		void onReceiveLocationMethod(BDLocation location);
	}
	
	public static void setOnReceiveLoactionListener(OnReceiveLocationListener listener){
		this_listener = listener;
	}
	/* Default initialize */
	public static void initLocation(Context context) {
		isReceiveLoaction = false;
		Log.d(TAG, "initLocation");
		// Each call builds a new client and replaces this field, so stopLocation stops only the
		// client from the most recent call.
		sLocationClient = new LocationClient(context);
		sLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				StringBuilder sb = new StringBuilder(256);
				sb.append("time : ");
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd hh-mm-ss", Locale.CHINA);
				String time = formatter.format(new Date(System
						.currentTimeMillis()));
				sb.append(time);
				sb.append("\nerror code : ");
				sb.append(location.getLocType());
				sb.append("\nlatitude : ");
				// A failure callback (server, network or criteria) keeps the latitude, longitude
				// and city of the last good fix.
				boolean failed = location.getLocType() == BDLocation.TypeServerError
						|| location.getLocType() == BDLocation.TypeNetWorkException
						|| location.getLocType() == BDLocation.TypeCriteriaException;
				if (!failed) mLatitude = location.getLatitude();
				sb.append(location.getLatitude());
				sb.append("\nlontitude : ");
				if (!failed) mLongitude = location.getLongitude();
				sb.append(location.getLongitude());
				sb.append("\nradius : ");
				sb.append(location.getRadius());
				// The city is updated on every good callback, but the address only on a network
				// fix, so mAddress can be older than the coordinates.
				if (!failed) mCity = location.getCity();
				if (location.getLocType() == BDLocation.TypeGpsLocation) {
					sb.append("\nspeed : ");
					sb.append(location.getSpeed());
					sb.append("\nsatellite : ");
					sb.append(location.getSatelliteNumber());
					sb.append("\nheight : ");
					sb.append(location.getAltitude());
					sb.append("\ndirection : ");
					sb.append(location.getDirection());
					sb.append("\naddr : ");
					sb.append(location.getAddrStr());
					sb.append("\ndescribe : ");
					sb.append("gps定位成功");

				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					sb.append("\ncity : ");
					mCity = location.getCity();
					sb.append(mCity);
					sb.append("\naddr : ");
					sb.append(location.getAddrStr());
					mAddress = location.getAddrStr();
					// 运营商信息
					sb.append("\noperationers : ");
					sb.append(location.getOperators());
					sb.append("\ndescribe : ");
					sb.append("网络定位成功");

				} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
					sb.append("\ndescribe : ");
					sb.append("离线定位成功");

				} else if (location.getLocType() == BDLocation.TypeServerError) {
					sb.append("\ndescribe : ");
					sb.append("服务端网络定位失败");

				} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
					sb.append("\ndescribe : ");
					sb.append("网络不同导致定位失败");

				} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
					sb.append("\ndescribe : ");
					sb.append("无法获取有效定位依据导致定位失败");
				}
				sb.append("\nlocationdescribe : ");
				sb.append(location.getLocationDescribe());
				// mAddressName takes the first POI's name whatever the location type; it keeps its
				// old value when the list is null or empty.
				List<Poi> pois = location.getPoiList();
				if (pois != null) {
					sb.append("\npoilist size = : ");
					sb.append(pois.size());
					for (Poi p : pois) {
						sb.append("\npoi= : ");
						sb.append(p.getId() + " " + p.getName() + " "
								+ p.getRank());
					}
					if (!pois.isEmpty()) {
						mAddressName = pois.get(0).getName();
					}
				}
				isReceiveLoaction = true;
				Log.d(TAG,"onReceiveLocation: " + sb.toString());
				this_listener.onReceiveLocationMethod(location);
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		// 60 * 1000 = 60000 ms, which gives one fix per minute.
		int span = 60 * 1000;
		option.setScanSpan(span);// 周期
		option.setIsNeedAddress(true);// 详细地址信息
		option.setOpenGps(true);// 打开GPS
		option.setLocationNotify(true);// 每次定位完都提醒
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);
		sLocationClient.setLocOption(option);
		sLocationClient.start();
	}

	public static void stopLocation(){
		sLocationClient.stop();
	}
	/**
	 * These instance getters read the shared static fields, which stay at 0.0 or null until a good
	 * callback sets them.
	 */
	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getAddressName() {
		return mAddressName;
	}
	
	public String getCity(){
		return mCity;
	}
}
