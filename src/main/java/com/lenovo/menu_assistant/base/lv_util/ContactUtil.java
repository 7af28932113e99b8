/*
 * Reads device contacts, phone numbers and the call log through the Android content providers, and
 * answers lookups by name, partial name, sort-key letters and phone number. Most methods run one
 * query, close the cursor and return an empty collection, null or false on any exception.
 * getAllContacts builds a process-wide cache of contacts keyed by contact id, grouping every phone
 * row under its contact, and searchContacts loads that cache on first use and then scans it by
 * substring. getAllPhoneContacts records names containing spaces in DataPersistence under their
 * space-free form, and getPinyin and existContact look names up there first, so
 * DataPersistence.init must run before those calls. queryRecentlyCallLogNames keeps its single
 * guessed name for the life of the process.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_util.ContactUtil.ContactDataItem.NumberInfo.NumberType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactUtil
{

     private static final String TAG = "ContactUtil";

    /**
     * Cache of contacts by contact id; stays null until getAllContacts finds at least one phone
     * row, and getAllContacts never replaces it after that.
     */
    private static volatile Map<Long, ContactDataItem> sContactsMap = null;

    /**
     * Entry view of the same map, which searchContacts iterates; it is written before
     * sContactsMap, so a thread that sees the map as non-null also sees this set.
     */
    private static volatile Set<Map.Entry<Long, ContactDataItem>> sContactsMapEntries;

    private static final String[] PHONE_PROJECTION = new String[]
        { Phone._ID, // 0
                Phone.TYPE, // 1
                Phone.LABEL, // 2
                Phone.NUMBER, // 3
        };

    /**
     * Index 0 is the contact id and index 1 the display name; getSimilarContacts and
     * getAllPhoneContacts read these columns by position.
     */
    private static final String[] CONTACT_PROJECTION = new String[]
        { Contacts._ID, // 0
                Contacts.DISPLAY_NAME // 1
        };


    /**
     * One displayable name, type and number row; sortByRecentlyCall reorders lists of these by
     * weight. Being a non-static inner class, each instance needs an enclosing ContactUtil.
     */
    public class ContactItemLine
    {
        public ContactItemLine(String name, NumberType type, String number)
        {
            super();

            this.name = name;
            this.type = type;
            this.number = number;
        }

        public String name;

        public NumberType type;

        public String number;

        /**
         * Sort key for sortByRecentlyCall: the index of the number in the recent-call list, or
         * MAX_VALUE so unmatched rows sort after every matched one. All values are non-negative,
         * so the subtracting comparator cannot overflow.
         */
        public int weight = Integer.MAX_VALUE;

    }


    /**
     * A contact with its id, display name, phone numbers and optional portrait; getAllContacts
     * builds these and searchContacts returns them.
     */
    public static class ContactDataItem
    {
        private static final String TAG = "ContactDataItem";

        public static class NumberInfo
        {
            /**
             * Coarse phone category mapped from Phone.TYPE by getNumberType and
             * getNumberInfoByContactId; toString returns the label given to the constant.
             */
            public static enum NumberType
            {
                PHONE("手机"), HOME("住宅"), COMPANY("单位"), ELSE("其他");

                String name;

                private NumberType()
                {

                }

                private NumberType(String name)
                {
                    this.name = name;
                }

                @Override
                public String toString()
                {
                    return this.name;
                }
            };

            public NumberInfo()
            {
            }

            public NumberType type;

            public String number;

            /**
             * Lower sorts first; getNumberInfoByContactId sets 1 to 4 by type, while
             * getAllContacts leaves this default of 100.
             */
            public int weight = 100;
        }

        public Drawable getPortrait()
        {
            return mPortrait;
        }

        public void setPortrait(Drawable mPortrait)
        {
            this.mPortrait = mPortrait;
        }

        /**
         * The numbers list is stored as given, and getAllContacts later appends further numbers of
         * the same contact to it.
         */
        public ContactDataItem(String name, List<NumberInfo> numbers, Long contactID)
        {
            this.contactName = name;
            this.numbers = numbers;
            this.contactID = contactID;
        }

        public String getContactName()
        {
            return contactName;
        }

        public void setContactName(String contactName)
        {
            this.contactName = contactName;
        }

        public List<NumberInfo> getNumbers()
        {
            return numbers;
        }

        public void setNumbers(List<NumberInfo> numberInfoList)
        {
            this.numbers = numberInfoList;
        }

        public Long getContactID()
        {
            return this.contactID;
        }

        public void setContactID(Long contactID)
        {
            this.contactID = contactID;
        }

        private List<NumberInfo> numbers = new ArrayList<NumberInfo>();

        private String contactName;

        private Long contactID;

        private Drawable mPortrait;

    }


    /**
     * Exact sort-key matching; the same as passing isPart false.
     */
    public static synchronized Map<String, String> getSimilarContacts(Context context,
            String contactName)
    {
        return getSimilarContacts(context, contactName, false);
    }

    /**
     * 根据联系人的name模糊匹配后将其能匹配的contactID和name都返回
     * 
     * @param context
     * @param contactName
     * @return
     */
    public static synchronized Map<String, String> getSimilarContacts(Context context,
            String contactName, boolean isPart)
    {
        try
        {
            // With isPart false, every contact is read, and its sort key, reduced to lowercase
            // Latin letters, must equal contactName ignoring case. With isPart true, the
            // provider's filter URI picks the contacts. Any exception returns an empty map.
            if (!isPart)
            {
                Map<String, String> contacts = new HashMap<String, String>();
                Cursor cursor2 = context.getContentResolver().query(Contacts.CONTENT_URI,
                        new String[]
                            { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY }, null,
                        null, null);
                while (cursor2.moveToNext())
                {
                    String contactId = cursor2.getString(0);
                    String name = cursor2.getString(1);
                    String sortkey = cursor2.getString(2);
                    // A contact without a sort key cannot match and is skipped.
                    if (sortkey == null)
                    {
                        continue;
                    }
                    // Keeps only Latin letters: for example, a sort key "LI 李 SI 四" becomes
                    // "lisi", so contactName "LiSi" matches.
                    sortkey = sortkey.replaceAll("[^a-zA-Z]", "").toLowerCase();
                    // A sort key with no Latin letters falls back to its raw value, so such a
                    // contact matches only when contactName equals that value.
                    if (sortkey.isEmpty())
                    {
                        sortkey = cursor2.getString(2);
                    }
                    if (sortkey.equalsIgnoreCase(contactName))
                    {
                        contacts.put(contactId, name);
                    }
                }
                cursor2.close();
                return contacts;
            }

            Map<String, String> contacts = new HashMap<String, String>();
            // 取得用户包含指定姓名的联系人
            Uri personUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(contactName));
            Cursor cursor = context.getContentResolver().query(personUri, CONTACT_PROJECTION, null,
                    null, null);
            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                contacts.put(id, name);
            }
            cursor.close();
            return contacts;
        } catch (Exception e)
        {
            return new HashMap<String, String>();
        }
    }

    /**
     * Returns the lowercase letters of the first matching contact's sort key, or null when no
     * contact matches or a query fails.
     */
    public static String getPinyin(Context context, String contactName)
    {
        try
        {
            // A space-free name saved by getAllPhoneContacts maps back to the stored display name
            // that contains spaces, so the exact query below can find it.
            String inName = DataPersistence.getStringDataNoDel(contactName, null);
            if (null != inName)
                contactName = inName;

            Cursor cursor2 = context.getContentResolver().query(Contacts.CONTENT_URI,
                    new String[]
                        { Contacts.SORT_KEY_PRIMARY }, Contacts.DISPLAY_NAME + " = ? ",
                    new String[]
                        { contactName }, null);

            String pinyin = null;
            // An exact display-name match wins; only the first row is used when several contacts
            // share the name.
            if (cursor2.moveToNext())
            {
                pinyin = cursor2.getString(0);
            } else
            {
                // Fallback: the first contact whose display name contains contactName.
                cursor2.close();
                // 取得用户包含指定姓名的联系人
                cursor2 = context.getContentResolver().query(Contacts.CONTENT_URI, new String[]
                    { Contacts.SORT_KEY_PRIMARY }, Contacts.DISPLAY_NAME + " like ? ",
                        new String[]
                            { "%" + contactName + "%" }, null);
                if (cursor2.moveToNext())
                {
                    pinyin = cursor2.getString(0);
                }
            }
            if (pinyin != null)
            {
                pinyin = pinyin.replaceAll("[^a-zA-Z]", "").toLowerCase();
                // When the sort key has no Latin letters, the possibly resolved name itself is
                // returned instead of an empty string.
                if (pinyin.isEmpty())
                {
                    pinyin = contactName;
                }
            }
            cursor2.close();

            return pinyin;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 查询所有联系人的name
     * 
     * @param context
     * @return 返回一个set，里面装满联系人名字，并且去掉了重复的联系人
     */
    public static Set<String> getAllPhoneContacts(Context context)
    {
        Set<String> contactSet = new HashSet<String>();
        try
        {
            Cursor cursor2 = context.getContentResolver().query(Contacts.CONTENT_URI,
                    CONTACT_PROJECTION, null, null, null);
            while (cursor2.moveToNext())
            {
                String name = cursor2.getString(1);
                // Only names of 1 to 11 characters are kept; longer names are dropped.
                if (name != null && name.length() > 0 && name.length() < 12)
                {
                    // Records the space-free form as the key and the original name as the value,
                    // so getPinyin and existContact can restore the spaces. Without
                    // DataPersistence.init this write throws, and the scan ends with the names
                    // gathered so far.
                    if(name.indexOf(" ") != -1){
                        String simpName = name.replace(" ", "");
                        DataPersistence.setStringData(simpName, name);
                    }
                    contactSet.add(name);
                    // 生成简化名称
                    String simpleName = name.replaceAll("\\p{P}", "");
                    if (!name.equals(simpleName))
                    {
                        contactSet.add(simpleName);
                    }                    
                }
            }
            cursor2.close();
        } catch (Exception e)
        {

        }

        return contactSet;
    }

    /**
     * 查出一个联系人的所有电话
     * 
     * @param context
     * @param contactId
     * @return
     */
    public static List<ContactDataItem.NumberInfo> getNumberInfoByContactId(Context context,
            String contactId)
    {

        ArrayList<ContactDataItem.NumberInfo> numberInfos = new ArrayList<ContactDataItem.NumberInfo>();
        try
        {
            Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    PHONE_PROJECTION, Phone.CONTACT_ID + " = ?", new String[]
                        { contactId }, null);
            while (phoneCursor.moveToNext())
            {
                ContactDataItem.NumberInfo numberInfo = new ContactDataItem.NumberInfo();

                // Column indices are looked up by name, so the order of PHONE_PROJECTION does not
                // matter here.
                int typeValue = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));

                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));

                ContactDataItem.NumberInfo.NumberType type = NumberType.ELSE;

                // The weights rank mobile 1, home 2, work 3 and anything else 4. After
                // sortNumberInfos, mobile numbers come first, and the stable sort keeps provider
                // order among equal weights.
                switch (typeValue)
                {
                case Phone.TYPE_MOBILE:
                    type = ContactDataItem.NumberInfo.NumberType.PHONE;
                    numberInfo.weight = 1;
                    break;
                case Phone.TYPE_HOME:
                    type = ContactDataItem.NumberInfo.NumberType.HOME;

                    numberInfo.weight = 2;
                    break;
                case Phone.TYPE_WORK:
                    type = ContactDataItem.NumberInfo.NumberType.COMPANY;
                    numberInfo.weight = 3;
                    break;
                case Phone.TYPE_OTHER:
                    type = ContactDataItem.NumberInfo.NumberType.ELSE;
                    numberInfo.weight = 4;
                    break;
                default:
                    type = ContactDataItem.NumberInfo.NumberType.ELSE;
                    numberInfo.weight = 4;
                }

                numberInfo.type = type;
                numberInfo.number = phoneNumber;
                numberInfos.add(numberInfo);
            }

            sortNumberInfos(numberInfos);
            phoneCursor.close();

            return numberInfos;
        } catch (Exception e)
        {

        }

        return numberInfos;
    }

    private static void sortNumberInfos(List<ContactDataItem.NumberInfo> infos)
    {
        Collections.sort(infos, new Comparator<ContactDataItem.NumberInfo>() {
            @Override
            public int compare(ContactDataItem.NumberInfo lhs, ContactDataItem.NumberInfo rhs)
            {
                return lhs.weight - rhs.weight;
            }
        });
    }


    /**
     * 根据输入的电话号码查询联系人
     * 
     * @param phoneNumber
     * @return 联系人名字集合
     */
    public static synchronized String[] getNameByPhoneNumber(Context context, String phoneNumber)
    {
        Set<String> contactSet = new HashSet<String>();
        try
        {
            ContentResolver resolver = context.getContentResolver();
            // Tries the provider's normalized (E.164) number first, then the raw stored number;
            // either must equal phoneNumber exactly. Only the first row of the successful query is
            // kept, so the array holds zero or one name, and any exception gives an empty array.
            Cursor cursor2 = resolver
                    .query(Phone.CONTENT_URI, new String[]
                        { Phone.DISPLAY_NAME }, Phone.NORMALIZED_NUMBER + " = ?", new String[]
                        { phoneNumber }, null);

            if (cursor2.moveToNext())
            {
                contactSet.add(cursor2.getString(0));
            } else
            {
                Cursor cursor3 = resolver
                        .query(Phone.CONTENT_URI, new String[]
                            { Phone.DISPLAY_NAME }, Phone.NUMBER + " = ?", new String[]
                            { phoneNumber }, null);

                if (cursor3.moveToNext())
                {
                    contactSet.add(cursor3.getString(0));
                }
                cursor3.close();
            }
            cursor2.close();
        } catch (Exception e)
        {

        }

        return contactSet.toArray(new String[]{});
        
    }

    /**
     * 最近通话记录的电话号码
     * 
     * @param context
     * @return 返回最近通话记录的呼叫号码，且其返回的是排重后的号码
     */
    public static List<String> queryRecentlyCallList(Context context)
    {
        List<String> callList = new ArrayList<String>();
        try
        {
            ContentResolver resolve = context.getContentResolver();
            // 分别代表 名字 号码 和 匹配号码
            Cursor cursor = resolve.query(CallLog.Calls.CONTENT_URI, new String[]
                { Calls.CACHED_NAME, Calls.NUMBER, Calls.CACHED_MATCHED_NUMBER }, null, null,
                    Calls.DEFAULT_SORT_ORDER);

            String number = null;
            while (cursor.moveToNext())
            {
                number = cursor.getString(2);
                if (StringUtil.isEmpty(number))
                {
                    number = cursor.getString(1);
                }

                // Only the first, most recent occurrence of each number is kept, and empty numbers
                // are skipped.
                if (!StringUtil.isEmpty(number) && !callList.contains(number))
                {
                    callList.add(number);
                }
            }
            cursor.close();

            return callList;

        } catch (Exception e)
        {
        }
        return callList;
    }

    /**
     * 根据通话记录的电话排序
     * 
     * @param context
     * @param itemList
     */
    public static void sortByRecentlyCall(Context context, List<ContactItemLine> itemList)
    {
        List<String> callList = queryRecentlyCallList(context);

        try
        {

            // Dashes are removed from call-log numbers here and spaces from item numbers below, so
            // "123-45" in the log matches an item number "123 45".
            for (int i = 0; i < callList.size(); i++)
            {
                String number = callList.get(i);
                callList.set(i, number.replace("-", ""));
            }

            String number = null;
            for (ContactItemLine item : itemList)
            {
                number = item.number;
                if (null != number && callList.contains(number.replace(" ", "")))
                {
                    // The weight is the recency rank: with a call list ["555", "777", "999"], an
                    // item number "7 77" gets weight 1.
                    item.weight = callList.indexOf(number.replace(" ", ""));
                }
            }

            // The sort is stable, so items with equal weight, including every unmatched MAX_VALUE
            // item, keep their relative order.
            Collections.sort(itemList, new Comparator<ContactItemLine>() {
                @Override
                public int compare(ContactItemLine lhs, ContactItemLine rhs)
                {
                    return lhs.weight - rhs.weight;
                }
            });
        } catch (Exception e)
        {

        }
    }

    /**
     * 判断是否存在联系人
     * 
     * @return
     */
    public static boolean existContact(Context context, String name)
    {
        try
        {
            boolean isExist = false;
            // A null name returns false without any query.
            if (null != name)
            {
                // Resolves a space-free alias the same way getPinyin does.
                String inName = DataPersistence.getStringDataNoDel(name, null);
                if (null != inName)
                    name = inName;
                // A null projection fetches all columns; only whether a row exists matters.
                Cursor cursor2 = context.getContentResolver().query(Contacts.CONTENT_URI, null,
                        Contacts.DISPLAY_NAME + " = ? ", new String[]
                            { name }, null);
                if (cursor2.moveToNext())
                {
                    isExist = true;
                }
                cursor2.close();
            }
            return isExist;
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Returns the contact id of every phone row whose display name equals name exactly. A contact
     * therefore appears once per number, and a contact without numbers is never found. Exceptions
     * give an empty list.
     */
    public static List<String> getContactIdByName(Context context, String name)
    {
        List<String> contactIds = new ArrayList<String>();
        try
        {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor2 = resolver.query(Phone.CONTENT_URI, new String[]
                { Phone.CONTACT_ID }, Phone.DISPLAY_NAME + " = ?", new String[]
                { name }, null);

            while (cursor2.moveToNext())
            {
                contactIds.add(cursor2.getString(0));
            }
            cursor2.close();
        } catch (Exception e)
        {

        }
        return contactIds;
    }

    /**
     * Cache for queryRecentlyCallLogNames; it is never null after the first call, even when that
     * call found no name.
     */
    protected static String sRecentCallLogName = null;

    /**
     * 取得最近通话号码所对应的联系人名字，猜测的名字只包含最有可能的姓名
     */
    public static synchronized String queryRecentlyCallLogNames(Context context)
    {
        // The first result is returned for the rest of the process, including an empty one.
        if (null != sRecentCallLogName)
            return sRecentCallLogName;

        String guestName = "";
        try
        {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                    new String[]
                        { Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE, Calls.DURATION },
                    null, null, Calls.DEFAULT_SORT_ORDER);

            // 尝试找出最可能的名字，取最近的一个通话名字，长度在4个中文字符以内
            // 条件1：最近通话的联系人名字
            String number = null;

            // Walks calls newest first and takes the first resolved name of at most four
            // characters that is entirely Chinese per isChinese, stopping at the first call that
            // yields one.
            while (cursor.moveToNext())
            {
                number = cursor.getString(0);

                String[] names = getNameByPhoneNumber(context, number);
                
                for(String name : names)
                {
                    if (!StringUtil.isEmpty(name) && name.length() <= 4 && isChinese(name))
                    {
                        guestName = name;
                        break;
                    }                    
                }
                
                if (!StringUtil.isEmpty(guestName))
                {
                    break;
                }
            }
            cursor.close();


            // 条件2：联系人中第一个由三个汉字组成的名字
            if (StringUtil.isEmpty(guestName))
            {
                // Fallback: the first three-character, all-Chinese name in the HashSet's iteration
                // order, which does not follow contact order.
                Set<String> strContacts = getAllPhoneContacts(context);
                for (String name : strContacts)
                {
                    if (name.length() == 3 && isChinese(name))
                    {
                        guestName = name;
                        break;
                    }
                }
            }
        } catch (Exception e)
        {
        }

        sRecentCallLogName  = guestName;
        return sRecentCallLogName;
    }

    /**
     * Decodes the contact's photo into a drawable; returns null when the contact has no photo or
     * anything throws, including a null id failing to unbox.
     */
    public static Drawable getPortrait(Context context, Long contactID)
    {
        try
        {
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID);
            InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    uri);
            if (input == null)
            {
                return null;
            }

            Bitmap bm = BitmapFactory.decodeStream(input);
            try
            {
                input.close();
            } catch (IOException e)
            {
            }

            return new BitmapDrawable(bm);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 获得所有的联系人
     * 
     * @param context
     */
    public static synchronized void getAllContacts(Context context)
    {
        // Loads only once: a non-null cache returns at once, and synchronized keeps two callers
        // from building it at the same time.
        if (null != sContactsMap)
            return;

        Map<Long, ContactDataItem> contactsMap = new HashMap<Long, ContactDataItem>();

        Cursor phoneCursor = null;

        try
        {
            // 得到手机号码
            String[] PHONES_PROJECTION = new String[]
                { Phone._ID, Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME,
                        Phone.NUMBER, Phone.TYPE };

            phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, PHONES_PROJECTION,
                    null, null, null);

            // One row per phone number; rows with the same CONTACT_ID merge into one item whose
            // name comes from the first such row. For example, contact 7 with a mobile and a work
            // number gives one item with two NumberInfo entries.
            while (phoneCursor.moveToNext())
            {
                // 取得联系人ID
                Long phoneContactID = phoneCursor.getLong(phoneCursor
                        .getColumnIndex(Phone.CONTACT_ID));

                String contactName = phoneCursor.getString(phoneCursor
                        .getColumnIndex(Phone.DISPLAY_NAME));

                String contactNumber = phoneCursor.getString(phoneCursor
                        .getColumnIndex(Phone.NUMBER));

                int typeValue = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));

                ContactDataItem.NumberInfo numberInfo = new ContactDataItem.NumberInfo();
                numberInfo.number = contactNumber;
                // Here the weight stays at 100 and the numbers keep provider order; they are not
                // sorted.
                numberInfo.type = getNumberType(typeValue);

                if (contactsMap.containsKey(phoneContactID))
                {
                    ContactDataItem clt = contactsMap.get(phoneContactID);
                    clt.getNumbers().add(numberInfo);
                } else
                {
                    List<ContactDataItem.NumberInfo> numbers = new ArrayList<ContactDataItem.NumberInfo>();
                    numbers.add(numberInfo);
                    ContactDataItem cd = new ContactDataItem(contactName, numbers, phoneContactID);
                    contactsMap.put(phoneContactID, cd);
                }
            }

        } catch (Exception e)
        {
            Log.w(TAG, e);
        } finally
        {
            if (null != phoneCursor)
                phoneCursor.close();
        }

        // An empty result, whether from no numbers or a failure before the first row, leaves the
        // cache null so the next call queries again. The entries set is assigned before the map
        // (see the field comment).
        if (contactsMap.size() > 0)
        {
            sContactsMapEntries = contactsMap.entrySet();

            sContactsMap = contactsMap;
        }
    }

    /**
     * 搜索联系人，找到可能的联系人
     * 
     * @param predictContactName
     *            联系人名字，可能包含的联系人名字的一部分
     * @return 可能的联系人列表
     * @throws InterruptedException
     */
    public static ArrayList<ContactDataItem> searchContacts(Context context,
            String predictContactName) throws InterruptedException
    {
        Log.d(TAG, "search contacts");

        // Loads the cache lazily; even after loading, it can still be empty.
        if (sContactsMap == null)
            getAllContacts(context);

        try
        {
            // Returns null rather than an empty list, so callers must check for null.
            if (sContactsMapEntries == null || sContactsMapEntries.size() <= 0)
            {
                return null;
            }

            ArrayList<ContactDataItem> contactsList = new ArrayList<ContactDataItem>();

            for (Entry<Long, ContactDataItem> entry : sContactsMapEntries)
            {
                try
                {
                    ContactDataItem clt = entry.getValue();

                    // Case-sensitive substring match on the display name, so "三" matches "张三". A
                    // null name throws; the exception is logged and that contact is skipped.
                    if (clt.getContactName().contains(predictContactName))
                        contactsList.add(clt);
                } catch (Exception e)
                {
                    Log.w(TAG, e);
                }
            }

            // No match also returns null; this method never returns an empty list.
            if (contactsList.size() <= 0)
                return null;


            // The list is new, but its items are the cached objects shared with later searches.
            ArrayList<ContactDataItem> rlt = new ArrayList<ContactDataItem>();
            rlt.addAll(contactsList);

            return rlt;
        } catch (Exception e)
        {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * The same mapping as getNumberInfoByContactId, without weights; unknown types become ELSE.
     */
    public static NumberType getNumberType(int typeValue)
    {
        ContactDataItem.NumberInfo.NumberType type = NumberType.ELSE;
        switch (typeValue)
        {
        case Phone.TYPE_MOBILE:
            type = ContactDataItem.NumberInfo.NumberType.PHONE;
            break;
        case Phone.TYPE_HOME:
            type = ContactDataItem.NumberInfo.NumberType.HOME;
            break;
        case Phone.TYPE_WORK:
            type = ContactDataItem.NumberInfo.NumberType.COMPANY;
            break;
        case Phone.TYPE_OTHER:
            type = ContactDataItem.NumberInfo.NumberType.ELSE;
            break;
        default:
            type = ContactDataItem.NumberInfo.NumberType.ELSE;
        }

        return type;
    }


    /**
     * True when, after spaces are removed, the string is non-empty and every character lies in
     * U+4E00..U+9FA0. For example, "张 三" is true, while "张3" and "" are false. The pattern is
     * compiled on each call.
     */
    public static boolean isChinese(String str)
    {
        if (str == null)
            return false;

        String reg = "^[\\u4E00-\\u9FA0]+$";// 正则表达式，判断中文汉字
        Pattern p = Pattern.compile(reg);
        str = str.replace(" ", "");
        return p.matcher(str.trim()).find();
    }

}
