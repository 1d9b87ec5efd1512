package com.D.np.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import java.util.Locale;

// هذه الفئة تعرض رسالة مختلفة حسب الدولة
public class LaunchNotice {

    // فحص الدولة وإرجاع true إذا كانت روسيا أو أوكرانيا
    private static boolean isRegionRussian() {
        // Locale.getDefault() reflects the device's language and region setting, not where the
        // device actually is. An empty country code matches neither value, so the default message
        // is used.
        String countryCode = Locale.getDefault().getCountry();
        return "ru".equalsIgnoreCase(countryCode) || "ua".equalsIgnoreCase(countryCode);
    }

    // فك ترميز سلسلة Base64
    public static String decodeBase64(String input) {
        // A null input throws NullPointerException, and malformed Base64 throws
        // IllegalArgumentException. The decoded bytes are turned into text with the platform
        // default charset.
        return new String(Base64.decode(input.getBytes(), Base64.DEFAULT));
    }

    /**
     * تعرض رسالة Toast ابتداءً من الاستدعاء الثالث:
     * - الاستدعاء الأول: لا تعرض شيئًا، تحفظ العلامة الأولى
     * - الاستدعاء الثاني: لا تعرض شيئًا أيضًا، تحفظ العلامة الثانية
     * - بعد ذلك: تعرض الرسالة في كل استدعاء
     *
     * الرسالة تختلف بناءً على الدولة: روسيا/أوكرانيا أو غيرها
     */
    public static void showLaunchNotice(Context context) {
        // The two flags persist across launches in the private "check" file. Clearing app data
        // starts the count over.
        SharedPreferences prefs = context.getSharedPreferences("check", Context.MODE_PRIVATE);

        // إذا لم يتم الاستدعاء الأول، نحفظ حالته ولا نعرض شيئًا
        if (!prefs.getBoolean("checke_psqfjiVArLs1", false)) {
            // apply() writes to disk asynchronously, but the in-memory value changes at once, so a
            // second call in the same process already sees the flag as set.
            prefs.edit().putBoolean("checke_psqfjiVArLs1", true).apply();
            return;
        }

        // إذا لم يتم الاستدعاء الثاني، نحفظ حالته ولا نعرض شيئًا
        if (!prefs.getBoolean("checke_psqfjiVArLs2", false)) {
            prefs.edit().putBoolean("checke_psqfjiVArLs2", true).apply();
            return;
        }

        // الرسالة لروسيا/أوكرانيا
        String regionalMessage = "0KHQumHRh9Cw0L3QviDRgSB3d3cu0LBuZHLQvtC10LVkLnJ1Lg";

        // الرسالة لباقي الدول
        String defaultMessage = "RG93bmxvYWRlZCBmcm9tINCwbmRy0L7QtdC1ZC5zdG9yZQ";

        // The same region check runs on every call after the second, so changing the locale
        // changes the message on the next call.
        String messageToDecode = isRegionRussian() ? regionalMessage : defaultMessage;
        String message = decodeBase64(messageToDecode);

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
