/*
 * Checks how LanguageMgr picks a locale from the saved APP_LANGUAGE value, how setLanguage saves a
 * choice, and that a configuration change from outside is undone. The first test uses the app's
 * own manager and checks the resources' locale. The second uses a new manager and checks only its
 * fields. Saved values look like "de_DE", or "system" for SYSTEM_INDEX. A saved value that is not
 * supported falls back to the JVM default locale when that is supported, and to Locale.US
 * otherwise.
 */
package com.fenterix.beauty.lib;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.fenterix.beauty.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LanguageMgrTest {
    /**
     * Kept so restore can put back the JVM default that the second test changes.
     */
    private final Locale jvmLocale = Locale.getDefault();

    /** VParams keeps the first app's settings for the whole run: leave no language saved */
    @After
    public void restore() {
        VParams.setParam(VParams.APP_LANGUAGE, "");
        Locale.setDefault(jvmLocale);
    }

    @Test
    public void savedLanguageAppliesSetLanguageSavesAndConfigChangeReapplies() {
        MyApplication app = MyApplication.getApplication();
        Resources res = app.getResources();
        VParams.setParam(VParams.APP_LANGUAGE, "zh_TW");
        app.languageMgr.initSetLanguage();
        // "zh_TW" maps to index 2 in the manager's language list.
        assertEquals(2, app.languageMgr.languageIndex);
        assertEquals(Locale.TAIWAN, res.getConfiguration().getLocales().get(0));

        app.languageMgr.setLanguage(4);
        assertEquals("de_DE", VParams.getParam(VParams.APP_LANGUAGE, ""));
        assertEquals(Locale.GERMANY, res.getConfiguration().getLocales().get(0));
        assertEquals("Deutsch", app.languageMgr.itemLanguageNames[4]);

        Configuration changed = new Configuration(res.getConfiguration());
        changed.setLocale(Locale.US);
        res.updateConfiguration(changed, null);
        // The resources were switched to US first, and the app's handler puts the chosen German
        // back.
        app.onConfigurationChanged(changed);
        assertEquals(Locale.GERMANY, res.getConfiguration().getLocales().get(0));
    }

    @Test
    public void unsupportedFallsBackToSystemThenDefaultAndABadIndexIsIgnored() {
        LanguageMgr mgr = new LanguageMgr(MyApplication.getApplication());
        Locale.setDefault(Locale.GERMANY);
        VParams.setParam(VParams.APP_LANGUAGE, "fr_FR");
        mgr.initSetLanguage();
        assertEquals(LanguageMgr.SYSTEM_INDEX, mgr.languageIndex);
        assertEquals(Locale.GERMANY, mgr.curLocale);

        Locale.setDefault(Locale.JAPAN);
        VParams.setParam(VParams.APP_LANGUAGE, "");
        mgr.initSetLanguage();
        assertEquals(Locale.US, mgr.curLocale);

        mgr.setLanguage(LanguageMgr.SYSTEM_INDEX);
        assertEquals("system", VParams.getParam(VParams.APP_LANGUAGE, ""));
        assertEquals(Locale.US, mgr.curLocale);
        // Neither 5 nor -1 is a valid index here, so the saved value, index and locale all stay as
        // they were.
        mgr.setLanguage(5);
        mgr.setLanguage(-1);
        assertEquals("system", VParams.getParam(VParams.APP_LANGUAGE, ""));
        assertEquals(LanguageMgr.SYSTEM_INDEX, mgr.languageIndex);
        assertEquals(Locale.US, mgr.curLocale);
    }
}
