/*
 * Sets up the app's single Capacitor activity: it creates a high-importance notification channel,
 * makes both system bars transparent over a dark window background, and lets the WebView draw edge
 * to edge. Once the decor view has run its posted task, an insets listener turns each system-bar
 * inset into dp and pushes it to the page as the CSS variables --status-bar-height and
 * --nav-bar-height. A JavaScript object named NativeStatusBar lets the page switch the bar icon
 * appearance and the window background colour later.
 */
package app.elmera;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getBridge() below relies on the bridge that BridgeActivity builds in its own onCreate,
        // so this call must come first.
        super.onCreate(savedInstanceState);

        // Create notification channels for Android 8+
        createNotificationChannel();

        // Edge-to-edge: let WebView content draw behind both transparent system bars
        final Window window = getWindow();
        
        // Make status bar and navigation bar transparent (edge-to-edge)
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setBackgroundColor(Color.parseColor("#0F1114"));
        
        // Posting defers this work until the decor view's message queue runs, after the bridge's
        // WebView is in the view tree, so the listener and insets controller act on a laid-out
        // window.
        window.getDecorView().post(() -> {
            final View webView = getBridge().getWebView();
            webView.setBackgroundColor(Color.TRANSPARENT);

            // Let the WebView fill the whole window instead of sitting between the system insets.
            ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Keep the WebView full-bleed so the app background can paint behind the status bar.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // Margins are reset on every inset dispatch, so the WebView stays full-bleed even
                // if a later pass would inset it.
                params.setMargins(0, 0, 0, 0);
                v.setLayoutParams(params);

                // Convert pixels to dp (CSS pixels at 1x density)
                float density = v.getContext().getResources().getDisplayMetrics().density;
                // For example, a 63 px top inset at density 2.625 gives 24, and a 126 px bottom
                // inset gives 48; the page receives these values in CSS px.
                int statusBarDp = Math.round(systemInsets.top / density);
                int navBarDp = Math.round(systemInsets.bottom / density);

                // Set CSS variables in JavaScript
                v.post(() -> {
                    String js = 
                        "document.documentElement.style.setProperty('--status-bar-height', '" + statusBarDp + "px');" +
                        "document.documentElement.style.setProperty('--nav-bar-height', '" + navBarDp + "px');";
                    getBridge().getWebView().evaluateJavascript(js, null);
                });

                // Consuming the insets stops them reaching child views, so the page alone handles
                // bar spacing through the CSS variables.
                return WindowInsetsCompat.CONSUMED;
            });

            WindowInsetsControllerCompat ctl = WindowCompat.getInsetsController(window, window.getDecorView());
            if (ctl != null) {
                // A light appearance draws dark bar icons; the page can switch this later through
                // setLightStatusBar.
                ctl.setAppearanceLightStatusBars(true);
                ctl.setAppearanceLightNavigationBars(true);
            }

            webView.requestLayout();
        });

        // Add JavascriptInterface to allow WebView to change status bar
        getBridge().getWebView().addJavascriptInterface(new Object() {
            // JavascriptInterface methods are invoked on a WebView background thread, so each
            // method hops to the UI thread before touching the window.
            @JavascriptInterface
            public void setLightStatusBar(boolean light) {
                runOnUiThread(() -> {
                    WindowInsetsControllerCompat ctl = WindowCompat.getInsetsController(window, window.getDecorView());
                    if (ctl != null) {
                        ctl.setAppearanceLightStatusBars(light);
                        ctl.setAppearanceLightNavigationBars(light);
                    }
                });
            }

            @JavascriptInterface
            public void setWindowBackground(String color) {
                runOnUiThread(() -> {
                    try {
                        // Color.parseColor throws on strings it cannot parse; the catch leaves the
                        // current background unchanged.
                        window.getDecorView().setBackgroundColor(Color.parseColor(color));
                    } catch (Exception e) {
                        // Ignore invalid colors
                    }
                });
            }
        }, "NativeStatusBar");
    }

    /**
     * Channels exist only on API 26 and up, so older devices skip all of this.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }

            try {
                // Removes the channels with ids default and elmera_notifications before the new
                // one is created.
                notificationManager.deleteNotificationChannel("default");
            } catch (Exception ignored) {
            }

            try {
                notificationManager.deleteNotificationChannel("elmera_notifications");
            } catch (Exception ignored) {
            }

            String channelId = "elmera_notifications_v2";
            String channelName = "ElmeRa Notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Create notification channel
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("Messages and request alerts");
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            
            // Set sound for the channel
            channel.setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            // Once a channel exists, re-creating it with the same id does not change its
            // importance or sound, so repeated onCreate calls are harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
