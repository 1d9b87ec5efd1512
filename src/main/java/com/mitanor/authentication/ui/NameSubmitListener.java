/*
 * Handles the manual form's submit button. It rejects an empty name or ID number with a toast and
 * sends both to the server through AuthApi.submitRealName. On success it stores the returned
 * birthday, sends minors to the playtime check and adults to a success toast, and then closes the
 * form.
 */
package com.mitanor.authentication.ui;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import org.json.JSONObject;

import com.mitanor.authentication.callback.ResponseListener;
import com.mitanor.authentication.network.AuthApi;

/**
 * 点击提交后：1，输入检测；2，提交实名认证
 */
public class NameSubmitListener implements View.OnClickListener {

  private final EditText nameInput;
  private final Activity activity;
  private final EditText idCardInput;
  private final PopupWindow window;

  public NameSubmitListener(EditText nameInput, Activity activity, EditText idCardInput, PopupWindow window) {
    this.nameInput = nameInput;
    this.activity = activity;
    this.idCardInput = idCardInput;
    this.window = window;
  }

  @Override
  public void onClick(View v) {
    // Only emptiness is checked here; whitespace-only text is passed through to the server.
    if (TextUtils.isEmpty(nameInput.getText().toString())) {

      String msg = "请输入真实姓名";
      Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
      return;
    }

    if (TextUtils.isEmpty(idCardInput.getText().toString())) {

      String msg = "请输入真实身份证号码";
      Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
      return;
    }

    String url = "https://api.service.example/user_no_real_name";
    AuthApi.submitRealName(nameInput.getText().toString(),
        idCardInput.getText().toString(), url, new ResponseListener() {
          @Override
          public void onFailure(int errCode, String errMsg) {

            // Toast needs a Looper on the thread that creates it. prepare gives this callback's
            // thread one, and loop keeps it running so the toast can appear.
            Looper.prepare();
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            Looper.loop();
          }

          @Override
          public void onSuccess(final JSONObject jsonObject) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(500);
                  // birthday is epoch seconds as a string; for example "1000000000" is stored as
                  // is and becomes 1000000000000 ms for getAge.
                  String birthday = jsonObject.getString("birthday");
                  // Saved before window.dismiss so DismissListener finds a birthday and does not
                  // exit. A missing or non-numeric birthday throws, is logged, and leaves the form
                  // open.
                  AuthHelper.saveBirthday(activity, birthday);

                  int age = AgeUtils.getAge(Long.parseLong(birthday) * 1000);
                  if (age < 18) {

                    AuthHelper.showHolidayCheck(activity);
                  } else {
                    String msg = "实名认证成功，正在开始游戏";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                  }
                  window.dismiss();

                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
          }

          @Override
          public void onError() {

          }
        });
  }
}
