/*
 * Checks, under Robolectric, how many toasts LaunchNotice shows per call and which text it picks
 * for the default locale.
 */
package com.D.np.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchNoticeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Saved so that restoreLocale can put the JVM-wide default back; otherwise a locale set in one
     * test would carry into the next.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void showsFromTheThirdLaunchOn() {
        // The first two calls show nothing; from the third call on, each call adds exactly one
        // toast.
        LaunchNotice.showLaunchNotice(context);
        LaunchNotice.showLaunchNotice(context);
        assertEquals(0, ShadowToast.shownToastCount());
        LaunchNotice.showLaunchNotice(context);
        assertEquals(1, ShadowToast.shownToastCount());
        LaunchNotice.showLaunchNotice(context);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void russiaAndUkraineGetAnotherMessage() {
        // Three calls come first so that the notice is past the silent launches before any text is
        // read.
        Locale.setDefault(Locale.US);
        LaunchNotice.showLaunchNotice(context);
        LaunchNotice.showLaunchNotice(context);
        LaunchNotice.showLaunchNotice(context);
        // This is the text for a US locale. The ru_RU text must differ from it, and a uk_UA locale
        // must give the same text as ru_RU.
        String other = ShadowToast.getTextOfLatestToast();
        Locale.setDefault(new Locale("ru", "RU"));
        LaunchNotice.showLaunchNotice(context);
        String russia = ShadowToast.getTextOfLatestToast();
        Locale.setDefault(new Locale("uk", "UA"));
        LaunchNotice.showLaunchNotice(context);
        assertNotEquals(other, russia);
        assertEquals(russia, ShadowToast.getTextOfLatestToast());
    }
}
