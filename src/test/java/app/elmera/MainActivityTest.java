/*
 * Robolectric tests that launch the main activity and check what it sets up: the start page URL, a
 * high-importance notification channel that replaces older ones, a transparent web view over a
 * dark window, system insets sent to the page as CSS sizes instead of view margins, and the page's
 * NativeStatusBar bridge. Each test calls start first, which stores the launched activity in a
 * shared field that the other helpers read.
 */
package app.elmera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /**
     * Painting the web view white after create but before start means a transparent background in
     * startDrawsEdgeToEdge can only come from code run later in the lifecycle.
     */
    private WebView start() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        activity = launch.get();
        WebView webView = activity.getBridge().getWebView();
        webView.setBackgroundColor(Color.WHITE); // as a device's web view starts out
        launch.start().postCreate(null).resume().visible();
        return webView;
    }

    /**
     * The cast assumes the decor view's background is a ColorDrawable, otherwise the test fails
     * with ClassCastException.
     */
    private int windowBackground() {
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    /**
     * Gives the status bar flag, then the navigation bar flag, so "true true" means both bars use
     * the light appearance.
     */
    private String lightBars() {
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        return bars.isAppearanceLightStatusBars() + " " + bars.isAppearanceLightNavigationBars();
    }

    /**
     * Finds the object registered under the name NativeStatusBar and calls it by reflection, which
     * needs a public method taking exactly one parameter of the given type.
     */
    private void callPage(String method, Class<?> type, Object arg) throws Exception {
        Object nativeStatusBar = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("NativeStatusBar");
        nativeStatusBar.getClass().getMethod(method, type).invoke(nativeStatusBar, arg);
    }

    @Test
    public void startLoadsTheWebStartPage() {
        assertEquals("https://localhost", shadowOf(start()).getLastLoadedUrl());
        assertEquals("ElmeRa", activity.getString(R.string.app_name));
    }

    @Test
    public void startReplacesTheOldNotificationChannels() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The old channels exist before launch, so their absence afterwards shows that start
        // deletes them.
        manager.createNotificationChannel(new NotificationChannel("default", "Old", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("elmera_notifications", "Old", NotificationManager.IMPORTANCE_LOW));
        start();

        assertNull(manager.getNotificationChannel("default"));
        assertNull(manager.getNotificationChannel("elmera_notifications"));
        NotificationChannel channel = manager.getNotificationChannel("elmera_notifications_v2");
        assertEquals("ElmeRa Notifications", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void startDrawsEdgeToEdge() {
        assertEquals(Color.TRANSPARENT, shadowOf(start()).getBackgroundColor());
        // The window behind the transparent web view keeps a dark colour.
        assertEquals(Color.parseColor("#0F1114"), windowBackground());
        assertEquals("true true", lightBars());
    }

    @Test
    public void insetsReachThePageInDp() {
        WebView webView = start();
        MarginLayoutParams params = (MarginLayoutParams) webView.getLayoutParams();
        // Non-zero margins are set first, so the final check shows the inset handling resets them
        // and not that they began at zero.
        params.setMargins(9, 9, 9, 9);
        // At a density of 3, these 73 and 145 pixels come to 24.3 and 48.3 dp, which the expected
        // CSS values give as 24 and 48.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 73, 0, 145)).build());
        // Runs work posted to the main looper, so the script the insets produce has been evaluated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--status-bar-height', '24px'") && js.contains("'--nav-bar-height', '48px'"));
        assertEquals(0, params.leftMargin + params.topMargin + params.rightMargin + params.bottomMargin);
    }

    @Test
    public void pageSwitchesTheBarIcons() throws Exception {
        start();
        callPage("setLightStatusBar", boolean.class, false);
        assertEquals("false false", lightBars());
        callPage("setLightStatusBar", boolean.class, true);
        assertEquals("true true", lightBars());
    }

    @Test
    public void pageSetsTheWindowBackgroundAndIgnoresBadColours() throws Exception {
        start();
        callPage("setWindowBackground", String.class, "#FFFFFF");
        assertEquals(Color.WHITE, windowBackground());
        // An unparsable colour must neither throw through the bridge nor change the window, so the
        // white from the previous call stays.
        callPage("setWindowBackground", String.class, "not a colour");
        assertEquals(Color.WHITE, windowBackground());
    }
}
