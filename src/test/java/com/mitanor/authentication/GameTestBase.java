/*
 * Shared Robolectric setup for the authentication tests. Each test gets a fresh local HTTPS server
 * answering as region CN, and AuthActivityCallbacks is registered on the application before any
 * activity is built. Helpers drive the game activity's lifecycle, install a market provider and
 * activity, and wait on the main looper for work done on worker threads. Others read popup views
 * by resource name and turn System.exit into a return value, so tests can check that the game ends
 * without stopping the JVM.
 */
package com.mitanor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitanor.authentication.lifecycle.AuthActivityCallbacks;
import com.mitanor.authentication.ui.ResourceLookup;
import com.mitanor.stubs.GameServerStub;
import com.mitanor.stubs.MarketProviderStub;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A game in China that registered AuthActivityCallbacks, with the server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

  /**
   * Name of the stored birthday file that tests read and write through FileStorage.
   */
  protected static final String BIRTHDAY_FILE = "/mitanor_authentication.t";
  /**
   * Birthdays are in epoch seconds, not milliseconds, and use 365-day years. Going back 30 * 365 *
   * 86400 = 946,080,000 s gives roughly 30 years, and MINOR roughly 15, so the two sit on either
   * side of 18.
   */
  protected static final long ADULT = System.currentTimeMillis() / 1000 - 30L * 365 * 86400;
  protected static final long MINOR = System.currentTimeMillis() / 1000 - 15L * 365 * 86400;

  protected final Application app = RuntimeEnvironment.getApplication();
  protected GameServerStub server;
  protected ActivityController<Activity> game;

  @Before
  public void startGame() throws Exception {
    server = new GameServerStub("CN");
    // One fixed hour on a past date, so now is never inside it. A minor therefore always gets the
    // play-time dialog, whose text isPlayTime looks for.
    server.periods = Arrays.asList("2020-01-03 20:00-21:00");
    server.start();
    // Registered before launch builds the activity, so the callbacks see the activity's whole
    // lifecycle.
    app.registerActivityLifecycleCallbacks(new AuthActivityCallbacks(app));
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Creates a game activity and lets the 1 s delay pass. */
  protected Activity launch() {
    game = Robolectric.buildActivity(Activity.class).setup();
    // Advances the main looper's clock so that posts delayed up to 1 s run. The server's answers
    // still arrive later, on worker threads.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return game.get();
  }

  /** The player comes back to the game from the market. */
  protected void returnToGame() {
    // This sequence ends in onActivityResumed, which is the call MarketReturnListener waits for
    // before it runs the check again.
    game.pause().stop().restart().start().resume();
  }

  /** Installs the market with no user rows. */
  protected void installMarket() {
    // The authority must match the content URI that addUser writes to. The activity entry lets the
    // market component resolve when it is launched.
    Robolectric.setupContentProvider(MarketProviderStub.class, "com.mitanor.market.provider");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(
        new ComponentName("com.mitanor.market", "com.mitanor.market.ui.activity.BfAuthActivity"));
  }

  /** The market's user row for the JSON given, as after verifying in the market. */
  protected void addUser(String user) {
    ContentValues values = new ContentValues();
    values.put("user_info", user);
    app.getContentResolver().insert(Uri.parse("content://com.mitanor.market.provider/tb_user"), values);
  }

  /**
   * For example, user(true, 30, 5) gives {"is_realname":true,"real_age":30,"real_birthday":5}.
   */
  protected static String user(boolean realname, int age, long birthday) {
    return "{\"is_realname\":" + realname + ",\"real_age\":" + age + ",\"real_birthday\":" + birthday + "}";
  }

  /** Idles the main looper until done, for at most 10 s. */
  protected static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling runs whatever worker threads have posted to the main looper; the short sleep gives
      // those threads time to reach the server and come back.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  protected PopupWindow popup() {
    return shadowOf(app).getLatestPopupWindow();
  }

  /** Waits for a popup other than the one given to show, and returns it. */
  protected PopupWindow awaitPopup(PopupWindow previous) {
    // getLatestPopupWindow keeps returning the last popup even after it is dismissed, so the
    // result is compared with the one given; passing null accepts any popup.
    await(() -> popup() != null && popup() != previous && popup().isShowing());
    return popup();
  }

  protected TextView view(PopupWindow window, String id) {
    return (TextView) ResourceLookup.of(app).findView(window.getContentView(), id);
  }

  protected boolean isPlayTime(PopupWindow window) {
    return view(window, "dialog_content").getText().toString().contains("20时至21时");
  }

  /** Clicks the first link in the view's text. */
  protected void clickLink(PopupWindow window, String id) {
    TextView view = view(window, id);
    ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
  }

  protected static void assertPolicyOpened(Activity activity) {
    Intent policy = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, policy.getAction());
    assertEquals("http://www.gov.cn/zhengce/zhengceku/2021-09/01/content_5634661.htm", policy.getDataString());
  }

  /** Whether the action ended the process with System.exit. */
  protected static boolean exits(Runnable action) {
    SecurityManager previous = System.getSecurityManager();
    // checkPermission allows everything, including the setSecurityManager call in the finally
    // block. Only checkExit refuses, so System.exit throws instead of stopping the JVM.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      action.run();
      return false;
    } catch (SecurityException exited) {
      return true;
    } finally {
      System.setSecurityManager(previous);
    }
  }
}
