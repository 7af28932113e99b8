/*
 * Tests AppUtil's installed-app name index under Robolectric. Each test registers launcher
 * activities with the shadow package manager and loads an alias table into
 * ImpreciseMatcher.localMatcher. It then checks the name lists, lookups and launch intents AppUtil
 * builds from them. AppUtil.release() runs after each test, and once inside the second test
 * between two lookups.
 */
package com.lenovo.menu_assistant.base.lv_util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.text.SpannedString;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    /**
     * Alias table in ImpreciseMatcher's XML form: the rule gives the label 微信 the alternatives
     * split on '|', and the special entry adds 地图. The expected lists below show these lowercased
     * and with spaces removed, so WeiXin becomes weixin and 微 信号 becomes 微信号.
     */
    static final String ALIASES = "<matcher version=\"3\"><rule key=\"微信\" value=\"WeiXin|微 信号\"/>"
            + "<special>地图</special></matcher>";

    /**
     * Registers one launcher activity for pkg, so a query for ACTION_MAIN with CATEGORY_LAUNCHER
     * returns it. The activity class is pkg plus ".Main", which the launch-intent check on 地图
     * expects. system sets FLAG_SYSTEM on the application info.
     */
    private static void launcher(Application app, CharSequence label, String pkg, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);
    }

    @After
    public void release() {
        AppUtil.release();
    }

    @Test
    public void installedAppsWithAliasesAndSpecials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImpreciseMatcher.localMatcher = ImpreciseMatcher.parse(new ByteArrayInputStream(ALIASES.getBytes(StandardCharsets.UTF_8)));
        assertEquals("3", ImpreciseMatcher.localMatcher.getVersion());
        launcher(app, "微信", "com.tencent.mm", false);
        launcher(app, "百度 地图!", "com.baidu.map", false);
        launcher(app, "Settings", "com.android.settings", true);

        // Expected order is the app's own label 乐语音 first, then each launcher label followed by
        // its aliases. 百度 地图! loses its space and '!' to become 百度地图 and is followed by the
        // special 地图. The system app's Settings appears only lowercased.
        assertArrayEquals(new String[]{"乐语音", "微信", "weixin", "微信号", "百度地图", "地图", "settings"},
                AppUtil.getInstalledAppNames(app));
        // isInstalled matches aliases regardless of case (WeiXin against weixin), and the
        // two-argument form matches a package name given in upper case.
        assertTrue(AppUtil.isInstalled("WeiXin"));
        assertFalse(AppUtil.isInstalled("qq"));
        assertTrue(AppUtil.isInstalled(app, "COM.TENCENT.MM"));
        // The app's own label resolves to its own package, and the special alias 地图 resolves to
        // the activity launcher() registered for com.baidu.map.
        assertEquals(app.getPackageName(), AppUtil.getLaunchIntent("乐语音").getComponent().getPackageName());
        assertEquals("com.baidu.map.Main", AppUtil.getLaunchIntent("地图").getComponent().getClassName());
        // The grammar form holds the same names in the same order, each preceded by a newline.
        assertEquals("\n乐语音\n微信\nweixin\n微信号\n百度地图\n地图\nsettings", AppUtil.getInstalledAppNamesForGrammar(app));
        // Tips hold only 微信: not the app's own label, no alias, not the system app and not 百度地图.
        assertArrayEquals(new String[]{"微信"}, AppUtil.getInstalledAppNamesForTips(app));

        // searchApps finds the app through its special alias and reports the label as registered,
        // space and '!' included. No match gives null rather than an empty list.
        List<AppUtil.AppInfo> found = AppUtil.searchApps(app, "地图");
        assertEquals("百度 地图!", found.get(0).getLabelName());
        assertNull(AppUtil.searchApps(app, "qq"));
    }

    @Test
    public void styledLabelsAndAliasesAddedAfterParsing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImpreciseMatcher.localMatcher = ImpreciseMatcher.parse(new ByteArrayInputStream(ALIASES.getBytes(StandardCharsets.UTF_8)));
        // put adds an alternative after parsing; get returns it after the parsed ones, which come
        // back in their lowercased, space-free form.
        ImpreciseMatcher.localMatcher.put("微信", "微信极速版");
        assertEquals(List.of("weixin", "微信号", "微信极速版"), ImpreciseMatcher.localMatcher.get("微信"));

        // A SpannedString label is accepted like a plain string and loses its space the same way.
        launcher(app, new SpannedString("百度 地图"), "com.baidu.map", false);
        // Called as the first lookup in this test, the grammar string holds only the launcher
        // label, with neither 乐语音 nor the special 地图. After release(), the name list again starts
        // with 乐语音 and ends with 地图.
        assertEquals("\n百度地图", AppUtil.getInstalledAppNamesForGrammar(app));
        AppUtil.release();
        assertArrayEquals(new String[]{"乐语音", "百度地图", "地图"}, AppUtil.getInstalledAppNames(app));
    }
}
