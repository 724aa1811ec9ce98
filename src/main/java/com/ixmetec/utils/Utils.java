/*
 * Static helpers with no state of their own, used across the screens. They cover distance between
 * coordinates, name and text handling, and an accent- and case-blind user filter that feeds
 * UserArrayAdapter. Others build dialogs, switch between loading and content views, and post or
 * cancel notifications. The rest wrap system services (keyboard, vibrator, wake lock, running
 * processes) and parse XML and dates.
 */
package com.ixmetec.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.config.Configuration;
import com.ixmetec.model.User;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Utils {

    /**
     * The mean Earth radius, in km.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * The device language code, e.g. "en".
     */
    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Great-circle distance between two points, in km.
     */
    public static float getDistanceInKM(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula. For (0, 0) to (0, 1): dLat is 0 and dLon is 0.017453 rad, so a is
        // sin²(0.0087266) ≈ 0.00007615. The angle is 2·atan2(0.0087265, 0.99996) ≈ 0.017453, and
        // times 6371 that gives about 111.19 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    public static String getFirstName(String name) {
        // Trims, then splits on runs of whitespace, so "  Blue  Sky " gives "Blue"; an empty
        // string gives "".
        return name.trim().split("\\s+")[0];
    }

    public static String getPlural(Context context, int pluralsId, int amount) {
        // The amount is passed twice: once to choose the plural form and once to fill its format,
        // so 3 with "%d friends" gives "3 friends".
        return context.getResources().getQuantityString(pluralsId, amount, amount);
    }

    public static String getVersionName(Context context) {
        try {
            // Any lookup failure gives an empty name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void termsOfUse(Activity activity) {
        openUrl(activity, Configuration.getURL("/termsOfUse/"));
    }

    public static void privacyPolicy(Activity activity) {
        openUrl(activity, Configuration.getURL("/privacyPolicy/"));
    }

    private static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Builds and shows a dialog around the view. A 0 id or a null listener leaves that part out.
     */
    public static Dialog buildAlertDialog(Context context, View view, int titleId, int messageId,
            int positiveTextId, int negativeTextId, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        // A 0 id skips that part, so a button is added only when its text id is nonzero.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        if (titleId != 0) builder.setTitle(titleId);
        if (messageId != 0) builder.setMessage(messageId);
        if (positiveTextId != 0) builder.setPositiveButton(positiveTextId, positiveListener);
        if (negativeTextId != 0) builder.setNegativeButton(negativeTextId, negativeListener);
        AlertDialog dialog = builder.create();
        // The dialog is already shown; it is returned so the caller can dismiss it.
        dialog.show();
        return dialog;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, no keyboard is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the users whose name or display name holds the query, ignoring accents and case.
     */
    public static boolean queryUser(String query, List<User> userList, UserArrayAdapter adapter, RecyclerView recyclerView) {
        // Both sides lose accents and case, so "JOSÉ" becomes "jose" and matches a name such as
        // "José Silva". An empty query is contained in every string, so it brings back the whole
        // list.
        String normalized = removeAccents(query).toLowerCase();
        List<User> filtered = new ArrayList<User>();
        for (User user : userList) {
            if (removeAccents(user.name).toLowerCase().contains(normalized)
                    || removeAccents(user.displayName).toLowerCase().contains(normalized)) {
                filtered.add(user);
            }
        }
        adapter.animate(filtered);
        // The top of the filtered list is shown.
        recyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * showLoading and hideLoading are opposites: one shows the progress view and hides the
     * content, the other does the reverse.
     */
    public static void showLoading(View root, int progressId, int contentId) {
        root.findViewById(progressId).setVisibility(View.VISIBLE);
        root.findViewById(contentId).setVisibility(View.GONE);
    }

    public static void hideLoading(View root, int progressId, int contentId) {
        root.findViewById(progressId).setVisibility(View.GONE);
        root.findViewById(contentId).setVisibility(View.VISIBLE);
    }

    public static String removeAccents(String text) {
        // NFD splits "é" into "e" plus a combining mark, and \p{M} removes the mark, so "José"
        // becomes "Jose".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static void setSearchPlate(SearchView searchView, int drawableId) {
        // The framework's search plate id is looked up by name at run time; if no such view is
        // found, nothing changes.
        int plateId = searchView.getResources().getIdentifier("android:id/search_plate", null, null);
        View plate = searchView.findViewById(plateId);
        if (plate != null) plate.setBackgroundResource(drawableId);
    }

    public static void buildNotification(Context context, Intent intent, int id, int iconId, String title, String text) {
        // id is also the request code. FLAG_UPDATE_CURRENT puts this intent's extras into an
        // existing PendingIntent with the same id instead of making a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Posting again with the same id replaces the shown notification; cancelNotification
        // removes it by that id.
        getNotificationManager(context).notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        getNotificationManager(context).cancel(id);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void vibrate(Context context, Long milliseconds) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    public static PowerManager.WakeLock getWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may turn off; the caller must
        // acquire and release it.
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    public static Document buildXmlFromString(String xml) throws Exception {
        // The string is parsed as UTF-8 bytes; malformed XML throws to the caller.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * True while this app's process is the foreground one.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list counts as background.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // This only checks whether a process named after this package is in the foreground.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static String getFormattedDate(Date date) {
        // Both formats use the device locale.
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    public static String getFormattedTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }
}
