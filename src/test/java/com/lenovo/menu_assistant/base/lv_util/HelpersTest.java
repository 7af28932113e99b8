/*
 * Checks small static helpers of the package: string checks and conversions in StringUtil, debug,
 * tablet and locale detection in OSBuild and LocaleLang, and DataPersistence's read-once storage.
 * The second test changes external storage and Robolectric qualifiers between asserts, so its
 * steps depend on their order.
 */
package com.lenovo.menu_assistant.base.lv_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void textHelpers() {
        // A two-character tip passes and a four-character one fails, while a merchant tip accepts
        // four characters. A Latin letter makes a tip fail.
        assertTrue(StringUtil.isValidTips("天气"));
        assertFalse(StringUtil.isValidTips("天气预报"));
        assertTrue(StringUtil.isValidMerchantTips("天气预报"));
        assertFalse(StringUtil.isValidTips("a天"));
        // Spaces, commas and '!' are dropped; '=' and the Chinese character are kept.
        assertEquals("a=b天", StringUtil.filterValidStr(" a=b,天!"));
        // The literal text null counts as empty.
        assertTrue(StringUtil.isEmpty("null"));
        assertTrue(StringUtil.isNumberic("0123"));
        assertFalse(StringUtil.isNumberic("12a"));
        // Digits map one by one, with 1 as 幺; any non-digit gives an empty string rather than a
        // partial result. The reverse accepts both 幺 and 一 for 1.
        assertEquals("幺二五零", StringUtil.digit2CnChar("1250"));
        assertEquals("", StringUtil.digit2CnChar("12a"));
        assertEquals("1123", StringUtil.cnChar2Digit("幺一二三"));
        assertEquals("", StringUtil.cnChar2Digit("一x"));
        assertEquals("http://www.baidu.com", StringUtil.getPossibleUrl("www.baidu.com"));
        assertEquals("http://www.sina.com.cn", StringUtil.getPossibleUrl("sina.com.cn"));
        assertNull(StringUtil.getPossibleUrl("baidu"));
        assertEquals("https://example.com/a", StringUtil.getPossibleUrl("https://example.com/a"));
        // Decimal character references are decoded; &#; with no digits is left unchanged.
        assertEquals("你好$", StringUtil.transformUnicode("&#20320;&#22909;&#36;"));
        assertEquals("&#;", StringUtil.transformUnicode("&#;"));
    }

    @Test
    public void deviceAndStoreHelpers() throws Exception {
        // The config sits under .lasf on external storage, which is reported as mounted.
        // log.level=700 turns debug on and 800 turns it off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File config = new File(Environment.getExternalStorageDirectory(), ".lasf/log.config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "log.level=700".getBytes(StandardCharsets.UTF_8));
        assertTrue(OSBuild.isDebugOn());
        Files.write(config.toPath(), "log.level=800".getBytes(StandardCharsets.UTF_8));
        assertFalse(OSBuild.isDebugOn());

        Application app = RuntimeEnvironment.getApplication();
        assertFalse(OSBuild.isPad(app));
        // The large screen qualifier alone makes isPad true.
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(OSBuild.isPad(app));

        // zh-rTW maps to TWN and en-rGB to ENG; a French locale falls back to CHN.
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals(LocaleLang.LangType.TWN, LocaleLang.getCurrLocale(app));
        RuntimeEnvironment.setQualifiers("en-rGB");
        assertEquals(LocaleLang.LangType.ENG, LocaleLang.getCurrLocale(app));
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals(LocaleLang.LangType.CHN, LocaleLang.getCurrLocale(app));

        DataPersistence.init(app);
        // getStringDataNoDel reads without removing, and getStringData removes what it returns, so
        // the second read gives the default.
        DataPersistence.setStringData("once", "v");
        assertEquals("v", DataPersistence.getStringDataNoDel("once", null));
        assertEquals("v", DataPersistence.getStringData("once", null));
        assertEquals("gone", DataPersistence.getStringData("once", "gone"));
    }
}
