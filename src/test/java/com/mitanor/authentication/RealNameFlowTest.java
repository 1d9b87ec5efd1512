/*
 * Follows the real-name flow from launch. It covers the region request, the stored birthday and
 * the rapid-verification dialog shown when the market is installed. It also covers the market
 * round trip through returnToGame and the play-time dialog for minors. Tests check which server
 * paths were requested, which popup is showing, the latest toast and the stored birthday file.
 * Separately, it calls AuthHelper.showHolidayDialog with no periods and AuthApi.request with a
 * path the server does not know.
 */
package com.mitanor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.PopupWindow;

import com.mitanor.authentication.callback.ResponseListener;
import com.mitanor.authentication.network.AuthApi;
import com.mitanor.authentication.ui.AuthHelper;
import com.mitanor.authentication.ui.FileStorage;
import com.mitanor.stubs.GameServerStub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RealNameFlowTest extends GameTestBase {

  @Test
  public void chinaWithMarketOffersRapidVerificationOnce() throws Exception {
    installMarket();
    launch();
    PopupWindow rapid = awaitPopup(null);
    assertNotNull(view(rapid, "confirm"));
    assertFalse(view(rapid, "dialog_content").getText().toString().isEmpty());
    // A second launch in the same process sends no second region request and opens no new popup.
    launch();
    settle();
    assertEquals(Arrays.asList("/get_country"), server.requests);
    assertSame(rapid, popup());
  }

  @Test
  public void outsideChinaShowsNothing() throws Exception {
    // Replaced by a server whose region is US, so /get_country answers cn as false.
    server.stop();
    server = new GameServerStub("US");
    server.start();
    launch();
    settle();
    assertNull(popup());
  }

  @Test
  public void storedAdultIsNotAskedAgain() throws Exception {
    // With an adult birthday already stored, no dialog opens after the region answer.
    FileStorage.write(app, BIRTHDAY_FILE, String.valueOf(ADULT));
    launch();
    settle();
    assertNull(popup());
  }

  @Test
  public void rapidCancelOpensManualDialog() {
    installMarket();
    launch();
    PopupWindow rapid = awaitPopup(null);
    // Cancel swaps the rapid dialog for the manual one, which is recognised by its submit view.
    view(rapid, "cancel").performClick();
    assertFalse(rapid.isShowing());
    assertTrue(popup().isShowing());
    assertNotNull(view(popup(), "submit"));
  }

  @Test
  public void rapidConfirmWithVerifiedAdultStartsTheGame() throws Exception {
    confirmRapid(user(true, 30, ADULT));
    assertEquals("星河网快速实名认证成功，正在开始游戏", ShadowToast.getTextOfLatestToast());
    // The stored birthday is the real_birthday from the market row, written unchanged.
    assertEquals(String.valueOf(ADULT), FileStorage.read(app, BIRTHDAY_FILE));
  }

  @Test
  public void rapidConfirmWithVerifiedMinorShowsPlayTime() {
    PopupWindow rapid = confirmRapid(user(true, 15, MINOR));
    assertTrue(isPlayTime(awaitPopup(rapid)));
  }

  @Test
  public void rapidConfirmWithUnverifiedUserAsksByHand() throws Exception {
    confirmRapid(user(false, 0, ADULT));
    assertEquals("快速实名认证失败，请手动实名认证", ShadowToast.getTextOfLatestToast());
    assertTrue(popup().isShowing());
    assertNotNull(view(popup(), "submit"));
    assertTrue(exits(popup()::dismiss));
  }

  @Test
  public void storedMinorGetsPlayTimeDialogThatEndsTheGame() throws Exception {
    FileStorage.write(app, BIRTHDAY_FILE, String.valueOf(MINOR));
    Activity activity = launch();
    PopupWindow playTime = awaitPopup(null);
    assertTrue(isPlayTime(playTime));
    // A stored minor leads to a /config_holiday request after /get_country and to no other
    // request.
    assertEquals(Arrays.asList("/get_country", "/config_holiday"), server.requests);
    clickLink(playTime, "dialog_content");
    assertPolicyOpened(activity);
    // The cancel view ends the game, and the dialog is no longer showing.
    assertTrue(exits(() -> view(playTime, "cancel").performClick()));
    assertFalse(playTime.isShowing());
  }

  @Test
  public void storedMinorPlaysWithinAPlayPeriod() throws Exception {
    // A period covering all of today includes now, so a stored minor gets no dialog. Waiting for
    // both requests stops settle from returning after only the first.
    server.periods = Arrays.asList(LocalDate.now() + " 00:00-24:00");
    FileStorage.write(app, BIRTHDAY_FILE, String.valueOf(MINOR));
    launch();
    await(() -> server.requests.size() == 2);
    settle();
    assertNull(popup());
  }

  @Test
  public void noPlayPeriodsOpenNothing() {
    // An empty period list opens no popup.
    AuthHelper.showHolidayDialog(Robolectric.buildActivity(Activity.class).setup().get(), new ArrayList<String>());
    assertNull(popup());
  }

  @Test
  public void unknownPathCallsOnError() {
    // Synchronized because the listener runs on the request's worker thread, not the test thread.
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    // The server answers this path with 404, so post throws IOException and only onError runs.
    AuthApi.request(new HashMap<String, String>(), "https://api.service.example/unknown", new ResponseListener() {
      @Override
      public void onSuccess(JSONObject jsonObject) {
        calls.add("success");
      }

      @Override
      public void onFailure(int errCode, String errMsg) {
        calls.add("failure");
      }

      @Override
      public void onError() {
        calls.add("error");
      }
    });
    await(() -> !calls.isEmpty());
    assertEquals(Arrays.asList("error"), calls);
  }

  /** Clicks 确定 on the rapid dialog; the market holds the user given once the player returns. */
  private PopupWindow confirmRapid(String user) {
    installMarket();
    Activity activity = launch();
    PopupWindow rapid = awaitPopup(null);
    view(rapid, "confirm").performClick();
    // Confirm must close the rapid dialog and start the market activity, with no new popup before
    // the return. The row is added only afterwards, as it would be after verifying in the market.
    assertFalse(rapid.isShowing());
    assertEquals("com.mitanor.market.ui.activity.BfAuthActivity",
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertSame(rapid, popup());
    addUser(user);
    returnToGame();
    return rapid;
  }

  /** Gives the region answer time to arrive and be handled. */
  private void settle() throws InterruptedException {
    // Waits for the first request, then 500 ms for its answer to reach the looper, then runs what
    // was posted.
    await(() -> !server.requests.isEmpty());
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
