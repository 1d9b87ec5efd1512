/*
 * Quick-verify link on the manual form. When tapped it checks that the market package's
 * BfAuthActivity exists, launches it through MarketReturnListener and, once the player is back,
 * reads the user rows from the market's provider. It repeats AuthHelper.checkRealname's row
 * handling with two differences: a verified row closes the form, and an unverified row only shows
 * a toast, leaving the form open for manual entry.
 */
package com.mitanor.authentication.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/**
 * 快速实名认证链接
 */
public class RapidVerifySpan extends ClickableSpan {
  private final Activity activity;
  private final PopupWindow window;

  public RapidVerifySpan(Activity activity, PopupWindow window) {
    this.activity = activity;
    this.window = window;
  }

  @Override
  public void onClick(final View widget) {

    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.mitanor.market", "com.mitanor.market.ui.activity.BfAuthActivity"));
    List<ResolveInfo> resolveInfoList = activity.getPackageManager().
            queryIntentActivities(intent, 0);
    // An empty list means the component cannot be resolved; the toast asks for a newer version and
    // the form stays open.
    if (resolveInfoList.size() == 0) {//未安装游戏盒子

      String msg = "星河网游戏盒子版本过低,请安装最新版星河网游戏盒子";
      Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

    } else {

      //启动实名认证插件，返回游戏后获取实名状态
      if (MarketReturnListener.launch(activity, new Runnable() {
        @Override
        public void run() {
          // Re-running onClick with the same view repeats the install check, and the query runs
          // only on a call where launch returns false.
          onClick(widget);
        }
      })) {
        return;
      }

      //检测实名认证状态
      Uri uri = Uri.parse("content://com.mitanor.market.provider/tb_user");
      Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
      // No rows or a null cursor ends with a failure toast, and the form stays open.
      if (cursor != null && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          String userInfo = cursor.getString(cursor.getColumnIndex("user_info"));
          try {
            JSONObject jsonObject = new JSONObject(userInfo);
            boolean isRealname = jsonObject.optBoolean("is_realname");
            int realAge = jsonObject.optInt("real_age");
            long birthday = jsonObject.optLong("real_birthday");


            if (isRealname) { //已实名认证
              // Only a verified row stores its birthday; a missing real_birthday stores "0".
              FileStorage.write(activity, "/mitanor_authentication.t", birthday + "");
              // The birthday is written before dismiss so DismissListener finds it and does not
              // exit the process.
              window.dismiss();

              if (realAge < 18) { //未成年
                // This blocks the UI thread for 500 ms.
                Thread.sleep(500);

                AuthHelper.showHolidayCheck(activity);
              } else {
                String msg = "星河网快速实名认证成功，正在开始游戏";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
              }
            } else {

              String msg = "快速实名认证失败，请手动实名认证";
              Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        cursor.close();
      } else {
        if (cursor != null) {
          cursor.close();
        }
        String msg = "快速实名认证失败，请手动实名认证";
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    super.updateDrawState(ds);
    ds.setColor(Color.parseColor("#31BC63"));
    ds.setUnderlineText(true);
  }
}
