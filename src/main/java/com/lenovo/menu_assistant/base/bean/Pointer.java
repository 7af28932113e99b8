/*
 * A plain holder for a latitude and longitude pair, both kept as strings that nothing validates or
 * converts.
 */
package com.lenovo.menu_assistant.base.bean;

/**
 * 经纬度坐标.
 */
public class Pointer {
	private String lat;
	private String lng;

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
