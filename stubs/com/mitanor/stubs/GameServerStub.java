package com.mitanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, https://api.service.example: an HTTPS server on 127.0.0.1:443
 * that tests and the example start in-process. stubs/hosts points the host name here, and
 * stubs/server.p12 is both its key and the client's trust store (see the pom's argLine).
 */
public class GameServerStub {

  private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");

  private final HttpsServer server;
  private final String region;
  /** Paths of the requests served, in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /** The play periods served; when null, those of the coming week. */
  public volatile List<String> periods;

  /** region: the country code that the server's address look-up finds for the caller. */
  public GameServerStub(String region) throws Exception {
    this.region = region;
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(path);
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] field = pair.split("=", 2);
      if (field.length == 2) {
        form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
      }
    }
    byte[] answer;
    try {
      int code = 0;
      String msg = "";
      JSONObject data = new JSONObject();
      if (path.equals("/get_country")) {
        data.put("cn", "CN".equalsIgnoreCase(region));
      } else if (path.equals("/config_holiday")) {
        data.put("holiday_periods", new JSONArray(periods != null ? periods : holidayPeriods()));
      } else if (path.equals("/user_no_real_name")) {
        Long birthday = birthday(form.get("name"), form.get("id_card"));
        if (birthday == null) {
          code = 1;
          msg = "姓名或身份证号码错误";
        } else {
          data.put("birthday", String.valueOf(birthday));
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      answer = new JSONObject().put("code", code).put("msg", msg).put("data", data).toString()
          .getBytes(StandardCharsets.UTF_8);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, answer.length);
    OutputStream out = exchange.getResponseBody();
    out.write(answer);
    out.close();
  }

  /** The 20:00-21:00 hour of each Friday, Saturday and Sunday from today through the next 6 days. */
  private static List<String> holidayPeriods() {
    List<String> periods = new ArrayList<>();
    LocalDate today = LocalDate.now(CHINA);
    for (int i = 0; i < 7; i++) {
      LocalDate day = today.plusDays(i);
      if (day.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) >= 0) {
        periods.add(day + " 20:00-21:00");
      }
    }
    return periods;
  }

  /**
   * The birth date in characters 7-14 of an 18-character ID number, at 00:00 China time in epoch
   * seconds; null for a blank name or a malformed number.
   */
  private static Long birthday(String name, String idCard) {
    if (name == null || name.trim().isEmpty() || idCard == null || !idCard.matches("\\d{17}[\\dX]")) {
      return null;
    }
    try {
      return LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
          .atStartOfDay(CHINA).toEpochSecond();
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
