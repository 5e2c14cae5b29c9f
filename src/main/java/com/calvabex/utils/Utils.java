/*
 * Gathers stateless static helpers used across the app: logging, a 15-minute freshness test, dp
 * scaling, publication id resolution from UserPrefs then AppConfig, HTML and mailto parsing,
 * short-link expansion, storage and UI-mode queries, push and widget switches, vibration and a
 * button-only dialog. The only fields are constants. getExpandedBitlyURL blocks on the network, so
 * it belongs off the main thread, while showDialog and pauseWebviewMediaPlayback work on views and
 * belong on it.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.calvabex.activity.SectionFrontActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class Utils {
    private static final String TAG = "MF";
    /**
     * Stored content older than this is reloaded.
     */
    public static final long UPDATE_INTERVAL_MS = 15 * 60 * 1000L;
    private static final List<String> SHORT_LINK_HOSTS = Arrays.asList("bit.ly", "bitly.com", "j.mp");

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logPush(String message) {
        Log.d("MFPush", message);
    }

    public static boolean isUpdateNeeded(long lastUpdated) {
        // A timestamp of 0 or less counts as never loaded. Against the 900000 ms interval, content
        // loaded 10 minutes ago (600000 ms) is fresh and content loaded 16 minutes ago (960000 ms)
        // is stale. A clock set back below lastUpdated gives a negative age, which reads as fresh.
        return lastUpdated <= 0 || System.currentTimeMillis() - lastUpdated > UPDATE_INTERVAL_MS;
    }

    public static int scalePixels(Context context, int dp) {
        // 10 dp at density 2.75 is 27.5, which Math.round turns into 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The publication whose fences and content are used: the user's choice, else the config's
     * "pub_id", else 0.
     */
    public static int getCurrentPubId() {
        int pubId = UserPrefs.getCurrentPubId();
        // UserPrefs returns -1 when nothing is chosen, so -1 and 0 both fall through to the
        // config.
        if (pubId > 0)
            return pubId;
        try {
            String configured = AppConfig.getValue("pub_id");
            // The value is trimmed before parsing, so " 12 " gives 12. A missing or empty value
            // gives 0, and non-numeric text reaches the catch below, which also gives 0.
            return TextUtils.isEmpty(configured) ? 0 : Integer.parseInt(configured.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when the app config holds an about text ("about_text").
     */
    public static boolean isAboutTextAvailable(SectionFrontActivity activity) {
        return !TextUtils.isEmpty(AppConfig.getValue("about_text"));
    }

    public static String stripHTMLTags(String html) {
        if (html == null)
            return "";
        // Legacy mode decodes entities such as &amp; and turns block tags into line breaks.
        // toString drops the styling, and trim removes the breaks left at the ends.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static Intent createEmailIntent(String mailtoUrl) {
        MailTo mailTo = MailTo.parse(mailtoUrl);
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps, while the
        // recipients, subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (!TextUtils.isEmpty(mailTo.getTo()))
            intent.putExtra(Intent.EXTRA_EMAIL, mailTo.getTo().split("\\s*,\\s*"));
        if (!TextUtils.isEmpty(mailTo.getCc()))
            intent.putExtra(Intent.EXTRA_CC, mailTo.getCc().split("\\s*,\\s*"));
        if (mailTo.getSubject() != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        if (mailTo.getBody() != null)
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        return intent;
    }

    /**
     * Pauses every audio and video element of the page, then the web view's own timers and
     * plugins.
     */
    public static void pauseWebviewMediaPlayback(WebView webView) {
        if (webView == null)
            return;
        // evaluateJavascript is asynchronous and gets no result callback here, so the pause script
        // is only queued before onPause runs.
        webView.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(m){m.pause();});", null);
        webView.onPause();
    }

    /**
     * Follows a short link's redirects (network; call off the main thread). Other URLs come back
     * unchanged; null when the expansion fails.
     */
    public static String getExpandedBitlyURL(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return url;
        String current = url;
        try {
            // At most five hops are followed; a chain still on a short-link host after that is
            // returned as it stands.
            for (int hop = 0; hop < 5; hop++) {
                String host = Uri.parse(current).getHost();
                if (host == null || !SHORT_LINK_HOSTS.contains(host.toLowerCase()))
                    return current;
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                // Redirects are not followed automatically, so each hop's Location can be checked
                // against the short-link hosts before the next request.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // Anything other than a 3xx with a Location ends the expansion as a failure, so a
                // 200 or a 404 yields null.
                if (code < 300 || code >= 400 || TextUtils.isEmpty(location))
                    return null;
                current = new URL(new URL(current), location).toString();
            }
            return current;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Free space of the internal storage in MB.
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Integer division floors to whole megabytes, so 1.5 MB free reports 1.
        return stat.getAvailableBytes() / (1024L * 1024L);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Tells the app's push system (not FCM) that push is enabled or disabled; receivers in this
     * package listen for "<package>.PUSH_ENABLED".
     */
    public static void sendPushEnabledBroadcast(boolean enabled) {
        Context context = MFApp.getContext();
        Intent intent = new Intent(context.getPackageName() + ".PUSH_ENABLED");
        intent.putExtra("enabled", enabled);
        // Limits delivery to this app, so only its own receivers for the package-named action get
        // it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Turns this app's home-screen widget providers on or off.
     */
    public static void enableAppWidget(Context context, boolean enable) {
        PackageManager pm = context.getPackageManager();
        Intent query = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        // Including disabled components lets a later call with enable true find and re-enable
        // providers that an earlier call turned off.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(query, PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ResolveInfo info : receivers) {
            pm.setComponentEnabledSetting(new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public static void vibrate(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator())
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(40);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * A dialog that can only be closed by its buttons; a null label leaves that button out.
     */
    public static void showDialog(Activity activity, String title, String message, String positiveLabel, String negativeLabel,
                                  Runnable onPositive, Runnable onNegative) {
        // A finishing activity can no longer host a dialog, so the request is dropped.
        if (activity == null || activity.isFinishing())
            return;
        // The dialog is not cancelable: back presses and outside touches are ignored, so the
        // buttons are the only way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
        if (positiveLabel != null)
            builder.setPositiveButton(positiveLabel, (dialog, which) -> {
                if (onPositive != null)
                    onPositive.run();
            });
        if (negativeLabel != null)
            builder.setNegativeButton(negativeLabel, (dialog, which) -> {
                if (onNegative != null)
                    onNegative.run();
            });
        builder.show();
    }
}
