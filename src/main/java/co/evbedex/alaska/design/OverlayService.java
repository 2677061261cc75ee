/*
 * Shows a drawable named in shared preferences as a full-screen, non-touchable window over other
 * content while the service runs, and can make it blink on a fixed cycle. onCreate reads the
 * drawable name and the cycle length, sizes the window to the display plus the navigation bar, and
 * starts a Handler loop that reschedules itself. onDestroy clears mRunning, which stops the loop
 * at its next tick, and takes the window down. mRunning and mDesignOverlay are the state the loop
 * and onDestroy share, all on the main thread.
 */
package co.evbedex.alaska.design;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import co.evbedex.alaska.R;
import co.evbedex.alaska.utils.Tag;

public class OverlayService extends Service {
  static final String TAG = Tag.make(OverlayService.class);

  LinearLayout mDesignOverlay;
  boolean mRunning;

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind, so the service is only started and stopped.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set before the early returns below, so it is true even when no overlay window is ever
    // created.
    mRunning = true;

    SharedPreferences prefs = getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE);
    String overlayImageName = prefs.getString("DESIGNER_OVERLAY_RESOURCE", "");
    // With no name stored, the service stays up with no window and mDesignOverlay stays null.
    if (overlayImageName.isEmpty()) {
      return;
    }

    // The cycle is stored as a string of milliseconds. A missing value gives 0, which selects the
    // 30 second refresh with no blinking. parseLong throws on text that is not a number.
    final long cycleTimeMs = Long.parseLong(prefs.getString("DESIGNER_OVERLAY_CYCLE","0"));

    // getIdentifier returns 0 when no drawable has that name, so the service then stays idle.
    int resid = getResources().getIdentifier(overlayImageName, "drawable", getPackageName());
    if (resid <= 0) {
      return;
    }

    final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();

    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    int w = metrics.widthPixels;
    int h = metrics.heightPixels;

    // HACK - check if nav-bar present when full screen w & h
    Resources resources = getResources();
    // The display metrics may leave out the navigation bar, so its height from the platform
    // dimension is added. For example, 1920 px plus a 126 px bar gives a 2046 px tall window.
    int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    if (id > 0) {
      h += resources.getDimensionPixelSize(id);
    }

    mDesignOverlay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.design_overlay_view, null);
    mDesignOverlay.setBackgroundResource(resid);

    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      w, h,
      WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
      PixelFormat.TRANSLUCENT
    );

    params.windowAnimations = android.R.style.Animation_Toast;
    // This replaces the type given to the constructor, so the window is added as a toast-type
    // window with the toast animation.
    params.type = WindowManager.LayoutParams.TYPE_TOAST;
    params.gravity = Gravity.FILL;

    final Handler handler = new Handler();
    // The loop removes the window if shown, then re-adds it and reposts itself while mRunning
    // holds. With a cycle of 4000 ms the overlay appears at 0, the inner task hides it at 2000,
    // and it reappears at 4000. With a cycle of 0 it is only refreshed every 30 s.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (mDesignOverlay.isShown()) {
          wm.removeView(mDesignOverlay);
        }
        if (mRunning) {
          Log.d(TAG, "showDesignOverlay");
          if (!mDesignOverlay.isShown()) {
            wm.addView(mDesignOverlay, params);
          }
          handler.postDelayed(this, cycleTimeMs > 0 ? cycleTimeMs : 30 * 1000);
          if(cycleTimeMs > 0) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (mDesignOverlay.isShown()) {
                  wm.removeView(mDesignOverlay);
                }
              }
            }, cycleTimeMs / 2);
          }
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    mRunning = false;

    // This is null when onCreate returned early. isShown keeps removeView from running on a window
    // the loop already removed.
    if (mDesignOverlay != null) {
      if (mDesignOverlay.isShown() ) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        wm.removeView(mDesignOverlay);
      }
    }
  }
}
