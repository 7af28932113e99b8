/*
 * Tests ContactUtil's contact and call-log queries under Robolectric, with ContactsStandInProvider
 * registered for both the contacts and the call-log authority. setUp inserts three contacts whose
 * sort keys pair each pinyin syllable with its character, phone rows for two of them, and three
 * calls. The test then checks pinyin matching, the listing and ordering of numbers, reverse lookup
 * by number, recent-call queries and sorting by recent calls.
 */
package com.lenovo.menu_assistant.base.lv_util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.lenovo.menu_assistant.base.lv_util.ContactUtil.ContactDataItem.NumberInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import contactsprovider.ContactsStandInProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilTest {
    private Application app;
    /**
     * Row id of 张三 as a string, the form in which ContactUtil takes and returns contact ids.
     */
    private String zhangSanId;

    /**
     * Inserts a contact row and returns the id parsed from the last segment of the URI the insert
     * returns. sort_key interleaves syllables and characters, as in ZHANG 张 SAN 三.
     */
    private long contact(String name, String sortKey) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("sort_key", sortKey);
        return Long.parseLong(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Inserts a phone row by raw column names: data2 is the type, data1 the number as written and
     * data4 the number without dashes, so 010-8888 is also stored as 0108888.
     */
    private void phone(long contactId, int type, String number) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("data2", type);
        values.put("data1", number);
        values.put("data4", number.replace("-", ""));
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /**
     * Inserts a call-log row holding only a number and a date in milliseconds.
     */
    private void call(String number, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DataPersistence.init(app);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, CallLog.AUTHORITY);
        long zhangSan = contact("张三", "ZHANG 张 SAN 三");
        zhangSanId = String.valueOf(zhangSan);
        long liSi = contact("李四", "LI 李 SI 四");
        contact("张小三", "ZHANG 张 XIAO 小 SAN 三");
        phone(zhangSan, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, "010-8888");
        phone(zhangSan, ContactsContract.CommonDataKinds.Phone.TYPE_HOME, "010-6666");
        phone(zhangSan, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "13800000001");
        phone(liSi, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "13800000002");
        // 13800000001 is called twice, at 1000 and 500, and 13800000002 once, at 2000, the latest
        // call overall.
        call("13800000001", 1000);
        call("13800000002", 2000);
        call("13800000001", 500);
    }

    @Test
    public void lookupsOverTheProvider() throws Exception {
        // The full pinyin matches only 张三, not 张小三, whose syllables include xiao. The map goes
        // from contact id to display name.
        Map<String, String> byPinyin = ContactUtil.getSimilarContacts(app, "zhangsan");
        assertEquals(Map.of(zhangSanId, "张三"), byPinyin);
        // With true, the single character 三 matches two contacts, 张三 and 张小三.
        assertEquals(2, ContactUtil.getSimilarContacts(app, "三", true).size());
        // 小三 gives zhangxiaosan, the pinyin of 张小三.
        assertEquals("zhangsan", ContactUtil.getPinyin(app, "张三"));
        assertEquals("zhangxiaosan", ContactUtil.getPinyin(app, "小三"));

        // 张三's numbers come back mobile, then home, then work, though they were inserted work,
        // home, mobile. TYPE_WORK is reported as COMPANY.
        List<NumberInfo> numbers = ContactUtil.getNumberInfoByContactId(app, zhangSanId);
        assertEquals("13800000001", numbers.get(0).number);
        assertEquals(NumberInfo.NumberType.HOME, numbers.get(1).type);
        assertEquals(NumberInfo.NumberType.COMPANY, numbers.get(2).type);

        // Reverse lookup with the dashed number finds 张三.
        assertArrayEquals(new String[]{"张三"}, ContactUtil.getNameByPhoneNumber(app, "010-8888"));
        // Each number appears once, latest call first: 13800000002 at 2000 comes before
        // 13800000001, whose latest call is at 1000.
        assertEquals(List.of("13800000002", "13800000001"), ContactUtil.queryRecentlyCallList(app));
        // The expected value is just 李四, the caller of the latest call.
        assertEquals("李四", ContactUtil.queryRecentlyCallLogNames(app));
        // Searching 三 gives one item carrying all three of 张三's numbers, although
        // getSimilarContacts with true found two contacts.
        List<ContactUtil.ContactDataItem> found = ContactUtil.searchContacts(app, "三");
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).getNumbers().size());

        // ContactItemLine is an inner class, so each line needs an enclosing ContactUtil instance.
        ContactUtil util = new ContactUtil();
        List<ContactUtil.ContactItemLine> lines = new ArrayList<>();
        lines.add(util.new ContactItemLine("张三", NumberInfo.NumberType.PHONE, "13800000001"));
        lines.add(util.new ContactItemLine("王五", NumberInfo.NumberType.PHONE, "13900000000"));
        lines.add(util.new ContactItemLine("李四", NumberInfo.NumberType.PHONE, "13800000002"));
        // The list is reordered in place by latest call: 李四 (2000), then 张三 (1000), then 王五, who
        // has no call.
        ContactUtil.sortByRecentlyCall(app, lines);
        assertEquals(List.of("李四", "张三", "王五"), List.of(lines.get(0).name, lines.get(1).name, lines.get(2).name));
    }
}
