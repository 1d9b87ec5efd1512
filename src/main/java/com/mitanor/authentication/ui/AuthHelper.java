/*
 * Drives the real-name and minor-playtime checks once the region check has passed. verifyAge uses
 * the stored age to pick one of three paths: a quick-verify offer through the market package, a
 * manual name and ID form, or a fetch of the allowed playtime periods. The quick path launches the
 * market's auth activity and then reads user rows from its content provider, while the manual form
 * submits through NameSubmitListener. Both paths store the birthday in the file
 * mitanor_authentication.t, which DismissListener checks when the form closes. Minors end at
 * showRestrictionDialog, whose only button exits the process when no allowed period covers the
 * current time.
 */
package com.mitanor.authentication.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mitanor.authentication.callback.ResponseListener;
import com.mitanor.authentication.network.AuthApi;

public class AuthHelper {


  /**
   * Content URI of the market package's user table; each row carries a user_info JSON string.
   */
  private static final String USER_URI = "content://com.mitanor.market.provider/tb_user";
  private static final String MARKET_PACKAGE = "com.mitanor.market";
  /**
   * Opened by the policy link in the restriction dialog.
   */
  private static final String POLICY_URL = "http://www.gov.cn/zhengce/zhengceku/2021-09/01/content_5634661.htm";
  private static final String MARKET_PROVIDER = "com.mitanor.market.provider";
  private static final String USER_TABLE = "tb_user";

  /**
   * Starts the market's BfAuthActivity, then reads the user rows from the market's provider once
   * the player is back in the game. If the component is absent, startActivity throws
   * ActivityNotFoundException, so callers check with queryIntentActivities first.
   */
  private static void checkRealname(final Activity activity) {
    //启动插件，返回游戏后再检测
    if (MarketReturnListener.launch(activity, new Runnable() {
      @Override
      public void run() {
        // Re-enters this method after the player returns; the provider query below runs only on a
        // call where launch returns false.
        checkRealname(activity);
      }
    })) {
      return;
    }

    //检测实名认证状态
    Uri uri = Uri.parse(USER_URI);
    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
    // A null cursor or zero rows falls through to the manual form, since no verified identity can
    // be read.
    if (cursor != null && cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        String userInfo = cursor.getString(cursor.getColumnIndex("user_info"));
        try {
          // A row whose user_info is not valid JSON throws JSONException, which the catch logs
          // before the loop moves on to the next row.
          JSONObject jsonObject = new JSONObject(userInfo);
          // The opt readers give false, 0 and 0 for absent keys, so a row without is_realname
          // counts as unverified.
          boolean isRealname = jsonObject.optBoolean("is_realname");
          int realAge = jsonObject.optInt("real_age");
          long birthday = jsonObject.optLong("real_birthday");


          if (isRealname) { //已实名认证
            // Only a verified row stores its birthday; a missing real_birthday stores "0". Every
            // verified row rewrites the file, so the last one wins.
            FileStorage.write(activity, "/mitanor_authentication.t", birthday + "");

            // The age decision uses the provider's real_age, not the stored birthday: real_age 17
            // fetches the playtime periods, while 18 shows the success toast.
            if (realAge < 18) { //未成年
              fetchHolidays(activity);
            } else {
              String msg = "星河网快速实名认证成功，正在开始游戏";
              Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
          } else {

            // Each unverified row opens its own manual form, so two such rows stack two popups.
            skipVerify(activity);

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

      skipVerify(activity);
    }

  }


  /**
   * 跳过验证
   *
   * @param activity
   */
  private static void skipVerify(Activity activity) {
    View layout = ResourceLookup.of(activity).inflate("bf_layout_dialog_certification.xml");
    TextView title = (TextView) ResourceLookup.of(activity).findView(layout, "title");
    EditText nameInput = (EditText) ResourceLookup.of(activity).findView(layout, "name_input");
    EditText idCardInput = (EditText) ResourceLookup.of(activity).findView(layout, "id_card_input");
    TextView rapidVerify = (TextView) ResourceLookup.of(activity).findView(layout, "rapid_verify");
    TextView privacyPolicy = (TextView) ResourceLookup.of(activity).findView(layout, "privacy_policy");
    TextView submit = (TextView) ResourceLookup.of(activity).findView(layout, "submit");

    title.setBackgroundDrawable(ResourceLookup.of(activity).getDrawable("bf_dialog_title_bg.xml"));
    final PopupWindow window = new PopupWindow(layout);
    window.setBackgroundDrawable(ResourceLookup.of(activity).getDrawable("bf_dialog_round_drawable.xml"));
    // 设置宽高
    window.setWidth(dpToPx(320));
    // PopupWindow(View) starts at 0 by 0, so width and height must be set before showing: 320 dp
    // wide, with the height wrapping the content.
    window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    // 输入框需要键盘；外部触摸交给内容
    window.setFocusable(true);
    // Outside touch is off and the interceptor consumes the events, so tapping outside does not
    // close the form.
    window.setOutsideTouchable(false);
    window.setTouchInterceptor(new OutsideTouchListener(window));
    // Closing the form for any reason runs DismissListener, which ends the process when no
    // birthday has been stored yet.
    window.setOnDismissListener(new DismissListener(activity));

    window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    // The quick-verify link gets the window so it can close the form after storing a verified
    // birthday.
    setLink(rapidVerify, new RapidVerifySpan(activity, window));
    setLink(privacyPolicy, new PrivacyLinkSpan(activity));

    //提交
    submit.setOnClickListener(new NameSubmitListener(nameInput, activity, idCardInput, window));
  }

  /**
   * Makes the whole text of the view the given link.
   */
  private static void setLink(TextView view, ClickableSpan span) {
    // Copying the current text keeps its content, and the span covers index 0 to length, so a tap
    // anywhere on the text fires it.
    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(view.getText());
    spannableBuilder.setSpan(span, 0, spannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    view.setText(spannableBuilder);
    // LinkMovementMethod routes taps to the ClickableSpan; the transparent highlight hides the
    // pressed-state background.
    view.setMovementMethod(LinkMovementMethod.getInstance());
    view.setHighlightColor(Color.TRANSPARENT);
  }

  /**
   * 获取未成年人可游戏时间段
   *
   * @param activity
   */
  private static void fetchHolidays(final Activity activity) {
    Map<String, String> params = new HashMap<>();
    String url = "https://api.service.example/config_holiday?ver=1.1";

    // The failure and error callbacks do nothing, so a failed request shows no restriction dialog.
    AuthApi.request(params, url, new ResponseListener() {

      @Override
      public void onSuccess(final JSONObject jsonObject) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              // holiday_periods is read as an array of strings such as "D 20:00-21:00", with D a
              // yyyy-MM-dd day; a missing key throws JSONException, which is only logged.
              JSONArray jsonArray = jsonObject.getJSONArray("holiday_periods");
              List<String> holidayList = new ArrayList<>();
              for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.getString(i);
                holidayList.add(item);
              }
              // An empty array still reaches the dialog method, which returns without showing
              // anything.
              showHolidayDialog(activity, holidayList);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
      }

      @Override
      public void onFailure(int errCode, String errMsg) {
      }

      @Override
      public void onError() {

      }
    });

  }


  /**
   * 显示快速实名认证Dialog
   *
   * @param activity
   */
  private static void showRapidVerifyDialog(final Activity activity) {

    View layout = ResourceLookup.of(activity).inflate("bf_layout_dialog_rapid_certification.xml");
    TextView title = (TextView) ResourceLookup.of(activity).findView(layout, "title");
    TextView dialogContent = (TextView) ResourceLookup.of(activity).findView(layout, "dialog_content");
    TextView cancel = (TextView) ResourceLookup.of(activity).findView(layout, "cancel");
    TextView confirm = (TextView) ResourceLookup.of(activity).findView(layout, "confirm");

    title.setBackgroundDrawable(ResourceLookup.of(activity).getDrawable("bf_dialog_title_bg.xml"));
    final PopupWindow window = new PopupWindow(layout);
    window.setBackgroundDrawable(ResourceLookup.of(activity).getDrawable("bf_dialog_round_drawable.xml"));
    // 设置宽高
    window.setWidth(dpToPx(320));
    window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

    // 设置显示的位置  PopupWindow.showAtLocation(parent, gravity, x, y);
    window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    String content = "该游戏已接入星河网游戏盒子快速实名认证服务。" +
            "如果你已经在星河网游戏盒子通过了《国家网络游戏防沉迷实名认证系统》的真实认证，" +
            "此服务可以帮助你： \n" +
            "  1.快速通过游戏内的实名认证流程； \n" +
            "  2.保护个人敏感信息安全，不泄露给第三方。\n";
    dialogContent.setText(content);
    dialogContent.setGravity(Gravity.LEFT);
    dialogContent.setMovementMethod(LinkMovementMethod.getInstance());
    dialogContent.setHighlightColor(Color.TRANSPARENT);

    //取消
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The popup closes, then the UI thread sleeps 500 ms before the manual form opens. This
        // popup has no dismiss listener, so closing it never exits the process.
        window.dismiss();
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        //跳过快速认证（点取消）
        AuthHelper.handleSkip(activity);
      }
    });

    //确定
    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //启动实名认证插件并获取实名状态
        AuthHelper.launchMarketAndCheck(activity);

        // checkRealname runs before dismiss, so the market activity is launched while this popup
        // is still showing.
        window.dismiss();
      }
    });
  }

  private static int dpToPx(float dp) {
    // Adding 0.5 before truncating rounds to the nearest pixel: 320 dp at density 1.33 is 425.6,
    // which plus 0.5 gives 426 rather than 425.
    return (int) ((dp * Resources.getSystem().getDisplayMetrics().density) + 0.5f);
  }

  /**
   * These public wrappers let the listener and span classes in this package reach the private
   * steps.
   */
  public static void handleSkip(Activity activity) {
    skipVerify(activity);
  }

  public static void launchMarketAndCheck(Activity activity) {
    checkRealname(activity);
  }

  public static void showHolidayCheck(Activity activity) {
    fetchHolidays(activity);
  }

  public static void saveBirthday(Context context, String data) {
    storeBirthday(context, data);
  }

  /**
   * The raw List is passed on unchecked; fetchHolidays fills it only with strings from
   * holiday_periods.
   */
  public static void showHolidayDialog(Activity activity, List list) {
    showRestrictionDialog(activity, list);
  }

  /**
   * A write failure is only logged, so the file can stay empty, and a later dismiss of the manual
   * form then exits.
   */
  private static void storeBirthday(Context context, String birthday) {
    try {
      FileStorage.write(context, "/mitanor_authentication.t", birthday);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 根据实名年龄处理认证流程
   *
   * @param activity
   * @param age
   */
  public static void verifyAge(final Activity activity, int age) {
    // 0 is what storedAge returns when the file cannot be read. Any age from 18 up falls through
    // every branch, and nothing is shown.
    if (age == 0) {
      Intent intent = new Intent();
      // queryIntentActivities returns an empty list when this component of the market package
      // cannot be resolved, and that leads to the manual form.
      intent.setComponent(new ComponentName(MARKET_PACKAGE, MARKET_PACKAGE + ".ui.activity.BfAuthActivity"));
      List<ResolveInfo> resolveInfoList = activity.getPackageManager().
              queryIntentActivities(intent, 0);
      if (resolveInfoList.size() > 0) {//已安装游戏盒子

        showRapidVerifyDialog(activity);
      } else {

        skipVerify(activity);
      }


    } else if (age < 18) { //未成年
      fetchHolidays(activity);
    }
  }


  /**
   * 显示时间限制Dialog
   *
   * @param activity
   * @param list
   */
  private static void showRestrictionDialog(final Activity activity, List<String> list) {
    // No periods, or now within one of them ("yyyy-MM-dd HH:mm-HH:mm"), shows nothing. The text
    // shown is fixed.
    if (CollectionUtils.isEmpty(list)) {
      return;
    }
    // Locale.US keeps parsing independent of the device locale.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    Date now = new Date();
    for (String period : list) {
      try {
        // The last dash sits between the two times. For "D 20:00-21:00", start parses "D 20:00",
        // and end replaces the five-character start time with the end time and parses "D 21:00".
        int dash = period.lastIndexOf('-');
        Date start = format.parse(period.substring(0, dash));
        Date end = format.parse(period.substring(0, dash - 5) + period.substring(dash + 1));
        // Start is inclusive and end exclusive: at 20:00 play is allowed, at 21:00 the dialog
        // shows.
        if (!now.before(start) && now.before(end)) {
          return;
        }
      } catch (Exception e) {
        // An unparsable period is logged and skipped, so it never allows play.
        e.printStackTrace();
      }
    }

    View layout = ResourceLookup.of(activity).inflate("bf_layout_dialog_default.xml");
    TextView title = (TextView) ResourceLookup.of(activity).findView(layout, "title");
    TextView dialogContent = (TextView) ResourceLookup.of(activity).findView(layout, "dialog_content");

    TextView cancel = (TextView) ResourceLookup.of(activity).findView(layout, "cancel");

    cancel.setBackgroundDrawable(ResourceLookup.of(activity).getDrawable("bf_selector_btn_green.xml"));
    title.setBackgroundDrawable(ResourceLookup.of(activity).getDrawable("bf_dialog_title_bg.xml"));
    final PopupWindow window = new PopupWindow(layout);
    window.setBackgroundDrawable(ResourceLookup.of(activity).getDrawable("bf_dialog_round_drawable.xml"));
    // 设置宽高
    window.setWidth(dpToPx(320));
    window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

    // 设置显示的位置  PopupWindow.showAtLocation(parent, gravity, x, y);
    window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    String content = "根据《防止未成年人沉迷网络游戏的规定》" +
            "未成年人(未满18周岁)仅可在周五、周六、周日和法定节假日每日20时至21时体验游戏，" +
            "感谢您的支持与理解。";
    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(content);

    // The content begins with the regulation title, so startUrl is 0 and the link covers exactly
    // the bracketed title.
    int startUrl = content.indexOf("《防止未成年人沉迷网络游戏的规定》");
    int endUrl = startUrl + "《防止未成年人沉迷网络游戏的规定》".length();

    //政策超链接部分
    spannableBuilder.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(POLICY_URL));
        activity.startActivity(intent);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#31BC63"));
        ds.setUnderlineText(false);
      }
    }, startUrl, endUrl, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

    dialogContent.setText(spannableBuilder);
    dialogContent.setGravity(Gravity.LEFT);
    dialogContent.setMovementMethod(LinkMovementMethod.getInstance());
    dialogContent.setHighlightColor(Color.TRANSPARENT);

    //确定
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        window.dismiss();
        // The only button closes the popup and ends the whole process, so a minor outside every
        // listed period cannot keep playing.
        System.exit(0);
      }
    });
  }


}
