/*
 * Handles the result of a real-name submission: it closes the popup first, pauses 500 ms, stores
 * the returned birthday, and sends minors to the playtime check and adults to a success toast. On
 * failure it shows the server's message. Looper.prepare and loop wrap the minor branch and the
 * failure toast so their UI calls can be made on the calling thread.
 */
package com.mitanor.authentication.ui;

import android.app.Activity;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.Toast;

import org.json.JSONObject;

import com.mitanor.authentication.callback.ResponseListener;

/**
 * 实名认证请求结果回调
 */
public class VerifyResponseCallback implements ResponseListener {

  private final Activity activity;
  private final PopupWindow window;

  public VerifyResponseCallback(Activity activity, PopupWindow window) {
    this.activity = activity;
    this.window = window;
  }

  @Override
  public void onSuccess(JSONObject jsonObject) {

    window.dismiss();

    try {
      Thread.sleep(500);
      String birthday = jsonObject.getString("birthday");
      AuthHelper.saveBirthday(activity, birthday);

      int age = AgeUtils.getAge(Long.parseLong(birthday) * 1000);
      if (age < 18) {

        Looper.prepare();
        AuthHelper.showHolidayCheck(activity);
        Looper.loop();
      } else {
        String msg = "实名认证成功，正在开始游戏";
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFailure(int errCode, String errMsg) {

    Looper.prepare();
    Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
    Looper.loop();

  }

  @Override
  public void onError() {
  }
}
