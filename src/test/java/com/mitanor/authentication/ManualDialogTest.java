/*
 * Drives the manual real-name dialog, which appears for a CN game with no market installed and no
 * stored birthday, by typing into its inputs and clicking its controls. Submissions go to the
 * local server. Its /user_no_real_name answer leads to a success toast, the play-time dialog or an
 * error toast. The quick-verification link goes through MarketReturnListener and the market's
 * provider row. Closing the dialog with nothing stored is checked to call System.exit.
 */
package com.mitanor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.PopupWindow;

import com.mitanor.authentication.ui.FileStorage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The manual real-name dialog, opened for a game in China with no market and nothing stored.
 */
public class ManualDialogTest extends GameTestBase {

  @Test
  public void opensWithEmptyInputs() {
    PopupWindow dialog = open();
    assertEquals("", view(dialog, "name_input").getText().toString());
    assertEquals("", view(dialog, "id_card_input").getText().toString());
    // The popup is focusable so that its inputs can take keyboard input.
    assertTrue(dialog.isFocusable());
  }

  @Test
  public void missingInputsAreAskedForAndNothingIsSent() throws Exception {
    PopupWindow dialog = open();
    view(dialog, "submit").performClick();
    assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
    view(dialog, "name_input").setText("张三");
    view(dialog, "submit").performClick();
    assertEquals("请输入真实身份证号码", ShadowToast.getTextOfLatestToast());
    // Gives any request that was sent by mistake time to reach the server before the list is
    // checked; only the region look-up may be there.
    Thread.sleep(300);
    assertEquals(Arrays.asList("/get_country"), server.requests);
  }

  @Test
  public void adultIsVerifiedAndPlays() throws Exception {
    PopupWindow dialog = open();
    submit(dialog, "110101199003074518");
    // Wrapped in exits so that a System.exit during the wait fails the assertion instead of ending
    // the test run.
    assertFalse(exits(() -> await(() -> !dialog.isShowing())));
    assertEquals("实名认证成功，正在开始游戏", ShadowToast.getTextOfLatestToast());
    // Characters 7-14 of the ID, 19900307, give 1990-03-07 at 00:00 China time. These are the
    // epoch seconds the server sends back and the client stores as text.
    long birthday = LocalDate.of(1990, 3, 7).atStartOfDay(ZoneId.of("Asia/Shanghai")).toEpochSecond();
    assertEquals(String.valueOf(birthday), FileStorage.read(app, BIRTHDAY_FILE));
  }

  @Test
  public void minorGetsPlayTimeDialog() throws Exception {
    PopupWindow dialog = open();
    // The digits 20150601 in the ID make the player a minor, so the play-time dialog replaces the
    // manual one.
    submit(dialog, "110101201506011234");
    assertFalse(exits(() -> assertTrue(isPlayTime(awaitPopup(dialog)))));
    assertFalse(dialog.isShowing());
    assertFalse(FileStorage.read(app, BIRTHDAY_FILE).isEmpty());
  }

  @Test
  public void malformedIdShowsServerMessageAndStaysOpen() {
    PopupWindow dialog = open();
    // Five digits fail the server's 18-character pattern, so it answers code 1 with its message,
    // which is shown as a toast.
    submit(dialog, "12345");
    await(() -> ShadowToast.shownToastCount() > 0);
    assertEquals("姓名或身份证号码错误", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
  }

  @Test
  public void quickVerificationLinkNeedsTheMarket() {
    PopupWindow dialog = open();
    // Without the market installed, the link only shows a toast and leaves the dialog open.
    clickLink(dialog, "rapid_verify");
    assertEquals("星河网游戏盒子版本过低,请安装最新版星河网游戏盒子", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
    installMarket();
    clickLink(dialog, "rapid_verify");
    assertTrue(dialog.isShowing());
    addUser(user(true, 30, ADULT));
    // The resume makes MarketReturnListener run the check again. The check now reads the verified
    // adult row and closes the dialog.
    returnToGame();
    assertFalse(dialog.isShowing());
    assertEquals("星河网快速实名认证成功，正在开始游戏", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void quickVerificationOfUnverifiedUserKeepsTheDialog() {
    PopupWindow dialog = open();
    installMarket();
    clickLink(dialog, "rapid_verify");
    // With an unverified row, the check falls back to the manual dialog, which still ends the game
    // when it is closed.
    addUser(user(false, 0, ADULT));
    returnToGame();
    assertEquals("快速实名认证失败，请手动实名认证", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
    assertTrue(exits(dialog::dismiss));
  }

  @Test
  public void policyLinkOpensThePolicy() {
    Activity activity = launch();
    clickLink(awaitPopup(null), "privacy_policy");
    assertPolicyOpened(activity);
  }

  @Test
  public void closingWithNothingStoredEndsTheGame() {
    PopupWindow dialog = open();
    assertTrue(exits(dialog::dismiss));
  }

  private PopupWindow open() {
    launch();
    return awaitPopup(null);
  }

  private void submit(PopupWindow dialog, String idCard) {
    view(dialog, "name_input").setText("张三");
    view(dialog, "id_card_input").setText(idCard);
    view(dialog, "submit").performClick();
  }
}
