/*
 * Stateless helpers built around the app colour from AppConfig: tinting views by kind, a tinted
 * ripple, and snackbars whose action uses that colour. Also holds a luminance test, a device check
 * and a way back to the section front. Each call reads the colour afresh, so a changed config
 * shows up on the next call.
 */
package com.calvabex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;

public class UIUtils {

    /**
     * Tints the view with the app colour: the image of an ImageView, the indicator of a
     * ProgressBar, the text of a TextView, else the background.
     */
    public static void setAppColor(View view) {
        if (view == null)
            return;
        int color = AppConfig.getAppColorScheme();
        // ImageView, ProgressBar and TextView each get the tint suited to their content. Anything
        // else falls through to a background tint.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color));
            ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(color));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else {
            // ViewCompat applies the background tint consistently across platform versions.
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        }
    }

    public static boolean isColorDark(int color) {
        // Luminance runs from 0 to 1, so black (0) counts as dark and white (1) does not.
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * A ripple in the app colour (a quarter opaque) over a transparent button.
     */
    public static Drawable getSelectorDrawable(Context context) {
        // Keeps the app colour's RGB but replaces its alpha with 0x40, which is 64 of 255.
        int rippleColor = ColorUtils.setAlphaComponent(AppConfig.getAppColorScheme(), 0x40);
        // With null content nothing is drawn beneath the ripple. The white drawable acts only as
        // the mask bounding it, so the button stays transparent.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, new ColorDrawable(Color.WHITE));
    }

    public static boolean isKindleFire() {
        // The manufacturer is matched ignoring case, but the model prefixes are case-sensitive.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle"));
    }

    /**
     * Brings the running section front back on top; without one the app starts from the splash
     * screen, which loads the sections first.
     */
    public static void launchSectionFront(Activity activity) {
        Intent intent;
        if (MFApp.isDefaultActivityRunning()) {
            intent = new Intent(activity, SectionFrontActivity.class);
            // CLEAR_TOP closes the activities above the running section front, and SINGLE_TOP
            // reuses that instance instead of creating a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(activity, SplashScreenActivity.class);
        }
        activity.startActivity(intent);
    }

    public static void showSnackbarWithAutoDismiss(View view, String text) {
        // A null view shows nothing.
        if (view != null)
            Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbarWithDismissAction(View view, String text) {
        showSnackbarWithDismissActionWithNumberOfLines(view, text, 2);
    }

    public static void showSnackbarWithDismissActionWithNumberOfLines(View view, String text, int lines) {
        if (view == null)
            return;
        // The snackbar stays until its DISMISS action or another snackbar removes it.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("DISMISS", v -> snackbar.dismiss());
        snackbar.setActionTextColor(AppConfig.getAppColorScheme());
        // The text view is looked up by the material library's id. If it is absent, the line limit
        // is simply not applied.
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (textView != null)
            textView.setMaxLines(lines);
        snackbar.show();
    }
}
