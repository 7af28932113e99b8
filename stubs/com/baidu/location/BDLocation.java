// Stand-in for the Baidu location SDK's fix: the values a caller sets.
package com.baidu.location;

import java.util.List;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private int locType;
    private double latitude;
    private double longitude;
    private float radius;
    private String city;
    private String addrStr;
    private String locationDescribe;
    private List<Poi> poiList;

    public int getLocType() { return locType; }

    public void setLocType(int locType) { this.locType = locType; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public float getRadius() { return radius; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getAddrStr() { return addrStr; }

    public void setAddrStr(String addrStr) { this.addrStr = addrStr; }

    public String getLocationDescribe() { return locationDescribe; }

    public List<Poi> getPoiList() { return poiList; }

    public void setPoiList(List<Poi> poiList) { this.poiList = poiList; }

    /**
     * getSpeed, getSatelliteNumber, getAltitude, getDirection and getOperators always give 0 here,
     * unlike the Baidu SDK, whose fix carries these values.
     */
    public float getSpeed() { return 0; }

    public int getSatelliteNumber() { return 0; }

    public double getAltitude() { return 0; }

    public float getDirection() { return 0; }

    public int getOperators() { return 0; }
}
