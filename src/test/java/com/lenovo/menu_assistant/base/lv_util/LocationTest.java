/*
 * Tests LocationUtil and the rent-car parse on top of EngineTestBase, using its inherited app,
 * server and parse. Before each test, a network fix in 北京市 with two POIs is handed to
 * LocationClient.setFix for the client to report. The first test checks the getters after a good
 * fix and then after a failed one. The second sets up a saved-places provider, geocoder answers, a
 * phone number and a stored online result, then checks the JSON built for a car request.
 */
package com.lenovo.menu_assistant.base.lv_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.Poi;
import com.lenovo.menu_assistant.base.EngineTestBase;
import com.lenovo.menu_assistant.base.TestModule;
import com.lenovo.menu_assistant.base.lv_rules.RuleFormater;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationTest extends EngineTestBase {

    @Before
    public void giveAFix() {
        // The first POI, 天安门, is what getAddressName is expected to return.
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeNetWorkLocation);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setCity("北京市");
        fix.setAddrStr("东城区东长安街");
        fix.setPoiList(List.of(new Poi("1", "天安门", 0.9), new Poi("2", "故宫", 0.8)));
        LocationClient.setFix(fix);
    }

    @Test
    public void locationFixFillsTheGetters() throws Exception {
        // The test waits on a latch counted down by the listener, up to five seconds, so the fix
        // can arrive on another thread.
        CountDownLatch received = new CountDownLatch(1);
        LocationUtil.setOnReceiveLoactionListener(location -> received.countDown());
        LocationUtil.initLocation(app);
        assertTrue(received.await(5, TimeUnit.SECONDS));
        // A new LocationUtil instance still reports the fix, so the getters read state shared by
        // all instances, as the static isReceiveLoaction is.
        LocationUtil location = new LocationUtil();
        assertEquals("北京市", location.getCity());
        assertEquals("东城区东长安街", location.getAddress());
        assertEquals("天安门", location.getAddressName());
        assertEquals(116.4, location.getLongitude(), 1e-9);
        assertTrue(LocationUtil.isReceiveLoaction);
        LocationUtil.stopLocation();

        // A server-error fix still reaches the listener, but the getters keep the earlier latitude
        // and city.
        BDLocation failure = new BDLocation();
        failure.setLocType(BDLocation.TypeServerError);
        failure.setLatitude(Double.MIN_VALUE);
        LocationClient.setFix(failure);
        CountDownLatch failed = new CountDownLatch(1);
        LocationUtil.setOnReceiveLoactionListener(l -> failed.countDown());
        LocationUtil.initLocation(app);
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertEquals(39.9, location.getLatitude(), 1e-9);
        assertEquals("北京市", location.getCity());
    }

    /** The device's saved places, none of them the destination. */
    public static class SavedPlaces extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every query with the same single row, whatever the URI or selection. The
         * projection must have exactly four columns, or MatrixCursor.addRow throws.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor places = new MatrixCursor(projection);
            places.addRow(new Object[]{"中关村大街1号", 39.98f, 116.31f, "公司"});
            return places;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void rentCarGetsStartAndEndPoints() throws Exception {
        // One saved place, 公司, which is not the destination.
        Robolectric.setupContentProvider(SavedPlaces.class, "com.motorola.context.internal");
        // Geocoder answers keyed by address text: the start is the fix's city plus its street
        // address, and the end is the city plus 西单.
        server.answer("/ws/geocoder/v1/", "北京市东城区东长安街", "{\"status\":0,\"result\":{\"location\":{\"lat\":39.91,\"lng\":116.41}}}");
        server.answer("/ws/geocoder/v1/", "北京市西单", "{\"status\":0,\"result\":{\"location\":{\"lat\":39.92,\"lng\":116.37}}}");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The number is set with the +86 prefix; the car JSON expects it without.
        shadowOf(phone).setLine1Number("+8613800000001");
        // An online result for the same query, stored under BDOnlineEngineResultDumi, with domain
        // rent_car, end point 西单 and car type 专车.
        DataPersistence.setStringData("BDOnlineEngineResultDumi", j("{'se_query':'打专车去西单','result':{'bot_id':'car',"
                + "'nlu':{'domain':'rent_car','slots':{'end_point':'西单','car_type':'专车'}}}}"));

        TestModule rentCar = parse(1, "打专车去西单");
        assertEquals("rent_car", TestModule.typeOf(rentCar));
        assertTrue(rentCar.isRecommended());
        // start_name is the fix's first POI and start_latitude the geocoded 39.91 for its address.
        // end_longitude is 116.37 from the 西单 answer, car_type 专车 becomes 2, and the phone loses
        // its +86.
        JSONObject car = RuleFormater.adapter.parseRentCar2Json(rentCar.params.get("dataObj"));
        assertEquals("天安门", car.getString("start_name"));
        assertEquals("39.91", car.getString("start_latitude"));
        assertEquals("西单", car.getString("end_name"));
        assertEquals("116.37", car.getString("end_longitude"));
        assertEquals("2", car.getString("car_type"));
        assertEquals("13800000001", car.getString("phone"));
    }
}
