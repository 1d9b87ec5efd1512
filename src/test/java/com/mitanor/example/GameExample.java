/*
 * Runs the game's setup as an application would, under Robolectric and against the local server,
 * and prints what the player would see instead of asserting. GameApplication registers
 * AuthActivityCallbacks and shows the launch notice. play builds one activity, waits for a popup,
 * and prints the requests, the popup's texts and the latest toast. The region system property
 * chooses what the server's region look-up answers.
 */
package com.mitanor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.D.np.notice.LaunchNotice;
import com.mitanor.authentication.lifecycle.AuthActivityCallbacks;
import com.mitanor.stubs.GameServerStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's side, run under Robolectric against the server stand-in:
 * mvn test -Dtest=GameExample [-Dregion=US]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameExample.GameApplication.class)
public class GameExample {

  public static class GameApplication extends Application {
    @Override
    public void onCreate() {
      super.onCreate();
      registerActivityLifecycleCallbacks(new AuthActivityCallbacks(getApplicationContext()));
      LaunchNotice.showLaunchNotice(this);
    }
  }

  @Test
  public void play() throws Exception {
    GameServerStub server = new GameServerStub(System.getProperty("region", "CN"));
    server.start();
    try {
      Robolectric.buildActivity(Activity.class).setup();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // the answers come on worker threads
      PopupWindow popup = null;
      // Polls every 50 ms for up to 3 s. The loop stops early once a popup appears, and popup
      // stays null if none does.
      for (long end = System.currentTimeMillis() + 3000; popup == null && System.currentTimeMillis() < end; ) {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
      }
      System.out.println("Requests: " + server.requests);
      System.out.println("Popup: " + (popup == null ? "none" : texts(popup.getContentView())));
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    } finally {
      server.stop();
    }
  }

  /**
   * Walks the view tree depth-first. A TextView gives its text in brackets, or its hint when the
   * text is empty; a ViewGroup joins its children's results; any other view gives an empty string.
   * For example, a layout with a label and an empty input that has a hint prints [label][hint].
   */
  private static String texts(View view) {
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      return "[" + (text.length() > 0 ? text.getText() : text.getHint()) + "]";
    }
    StringBuilder texts = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts.toString();
  }
}
