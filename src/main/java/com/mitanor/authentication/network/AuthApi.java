/*
 * Sends form-encoded POSTs and turns each answer's JSON envelope into one listener call. request
 * starts a new thread for each call. On that thread, post encodes the map as UTF-8 form fields,
 * sends them, and returns the body only for status 200. request then reads the envelope's code,
 * msg and data and picks one of the three listener methods. submitRealName only builds the name
 * and id_card fields before handing them to request. Nothing is shared between calls, and the
 * listener always runs off the main thread.
 */
package com.mitanor.authentication.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.mitanor.authentication.callback.ResponseListener;

/**
 * Form POSTs to the game's server. Each request runs on a new thread, and the listener is called
 * there.
 */
public class AuthApi {

  /**
   * Returns at once, and the answer arrives later on the new thread. Any of these ends in onError,
   * because getInt and getJSONObject throw JSONException: malformed JSON, a missing or non-integer
   * code, or code 0 without a data object. msg falls back to an empty string when it is absent.
   */
  public static void request(final Map<String, String> params, final String url,
                             final ResponseListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        int code;
        String msg;
        JSONObject data = null;
        try {
          JSONObject answer = new JSONObject(post(params, url));
          code = answer.getInt("code");
          msg = answer.optString("msg");
          if (code == 0) {
            data = answer.getJSONObject("data");
          }
        } catch (IOException | JSONException e) {
          e.printStackTrace();
          listener.onError();
          return;
        }
        // The dispatch sits outside the try, so an exception thrown by onSuccess or onFailure is
        // not caught as a transport error and onError never follows a result call.
        if (code == 0) {
          listener.onSuccess(data);
        } else {
          listener.onFailure(code, msg);
        }
      }
    }).start();
  }

  /**
   * These keys match the name and id_card fields that the stub server's /user_no_real_name path
   * reads; url is the full endpoint.
   */
  public static void submitRealName(String name, String idCard, String url, ResponseListener listener) {
    Map<String, String> params = new HashMap<>();
    params.put("name", name);
    params.put("id_card", idCard);
    request(params, url, listener);
  }

  /**
   * Sends the params as an application/x-www-form-urlencoded UTF-8 body and returns the answer's
   * text; a status other than 200 throws.
   */
  private static String post(Map<String, String> params, String url) throws IOException {
    StringBuilder body = new StringBuilder();
    // HashMap order sets the field order, which form decoding ignores. For example, {a=x y}
    // becomes a=x+y, since URLEncoder turns a space into '+'. A null value makes URLEncoder.encode
    // throw NullPointerException, which request does not catch, so no listener method runs.
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (body.length() > 0) {
        body.append('&');
      }
      body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
          .append(URLEncoder.encode(param.getValue(), "UTF-8"));
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      OutputStream out = connection.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();
      // Checked before getInputStream, which itself throws on error statuses. Any status other
      // than 200, such as a 404 for an unknown path, becomes the IOException that request turns
      // into onError.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; ) {
        answer.write(buffer, 0, n);
      }
      in.close();
      return answer.toString("UTF-8");
    } finally {
      // Runs on success and on every throw, so the connection is released either way.
      connection.disconnect();
    }
  }
}
