/*
 * Shared static helpers for the app: color and number formatting, duration and date parsing and
 * printing with Joda-Time, reshaping of temperature-log JSON into chart series and back,
 * permission dialogs, notifications, and intents for the foreground service. Helpers that need a
 * context reach the running app through getApplication(), which casts the global application
 * context. UI helpers also go through getCurrentActivity(), so they need an activity on screen.
 * Temperature logs are JSON objects keyed by device, then channel, then timestamp string.
 * getTimestamps sorts those keys and feeds getXY, lastDegreeType, transformTempLogsToChartData and
 * getLatestDateFromTemplogs. Most failures are logged and turned into null, empty or default
 * results rather than thrown.
 */
package io.privora.android.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sjl.foreground.Foreground;

import io.privora.android.PrivoRaApplication;
import io.privora.android.MainActivity;
import io.privora.android.R;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.Session;
import io.privora.android.templogmanagement.FBTempLogDatastore;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here is static and the class keeps no fields, so calls share no state except what
 * they read from the application object, the service singleton and the shared preferences behind
 * readData and commitData.
 */
public class PrivoRaUtility {

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for anything it cannot parse, so callers must pass a valid color
     * string.
     */
    public static int colorFromHex(String hexColor){
        return Color.parseColor(hexColor);
    }

    public static String hexColorFromInt(int color) {
        // The mask drops the alpha byte before printing, so 0x80FF0000 becomes "#FF0000". %06X
        // left-pads with zeros, so 0x0000FF becomes "#0000FF" rather than "#FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * alpha multiplies the color's existing alpha instead of replacing it, and the int cast
     * truncates: an opaque color (255) with alpha 0.5 gets 127, while a color already at 128 gets
     * 64.
     */
    public static int getTransparentColor(int colorHex, double alpha) {
        int r = Color.red(colorHex);
        int g = Color.green(colorHex);
        int b = Color.blue(colorHex);
        int alpha_old = Color.alpha(colorHex);
        int alpha_new = (int) (alpha_old * alpha);
        int color = Color.argb(alpha_new, r, g, b);
        return color;
    }

    /**
     * Fails quietly. With no current activity, or no focused view, the chained calls throw a
     * NullPointerException, which is swallowed, so the call does nothing.
     */
    public static void dismissKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) PrivoRaUtility.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(PrivoRaUtility.getCurrentActivity().getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e){
        }
    }


    /**
     * The order matches resources fbchart0 to fbchart13. transformTempLogsToChartData indexes this
     * array with the channel number minus one, so only channels 1 to 14 get a default color.
     */
    public static int[] defaultColors(){
        // 14 default chart colors.
        int[] color = new int[14];
        color[0] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart0);
        color[1] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart1);
        color[2] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart2);
        color[3] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart3);
        color[4] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart4);
        color[5] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart5);
        color[6] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart6);
        color[7] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart7);
        color[8] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart8);
        color[9] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart9);
        color[10] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart10);
        color[11] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart11);
        color[12] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart12);
        color[13] = ContextCompat.getColor(getApplication().getApplicationContext(), R.color.fbchart13);
        return color;
    }

    /**
     * Returns true only when there is an active network and it is fully connected. A network that
     * is still connecting counts as offline here, unlike networkAvailable.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Splits a second count into hours, minutes and seconds. Seconds are listed only when hours
     * and minutes are both zero. For example, 3725 gives hours 1, minutes 2 and seconds 5, which
     * prints "1 hour, 2 minutes", while 45 prints "45 seconds". Zero or negative input adds
     * nothing and yields an empty string.
     */
    public static String timeFormatted(long duration_seconds){
        long seconds = (duration_seconds) % 60;
        long minutes = (duration_seconds / 60) % 60;
        long hours = (duration_seconds / 3600);
        ArrayList<String> times = new ArrayList<>();
        if (hours > 0){
            String format_str = "%d hours";
            if (hours == 1){
                format_str = "%d hour";
            }
            times.add(String.format(format_str, hours));
        }
        if (minutes > 0){
            String format_str = "%d minutes";
            if (minutes == 1){
                format_str = "%d minute";
            }
            times.add(String.format(format_str, minutes));

        }
        if (seconds > 0 && hours == 0 && minutes == 0){
            String format_str = "%d seconds";
            if (seconds == 1){
                format_str = "%d second";
            }
            times.add(String.format(format_str, seconds));
        }
        return TextUtils.join(", ", times);
    }

    @SuppressLint("DefaultLocale")
    public static String timeFormattedNumeric(long duration_seconds){
        // Seconds are turned into milliseconds so TimeUnit can split them. For example, 5400
        // becomes 5400000 ms, which is 1 hour and 90 % 60 = 30 minutes, giving "01:30". Hours are
        // not wrapped, so 100 hours prints "100:00". Leftover seconds are dropped.
        duration_seconds = duration_seconds * 1000;
        return String.format("%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(duration_seconds),
        TimeUnit.MILLISECONDS.toMinutes(duration_seconds) % TimeUnit.HOURS.toMinutes(1));
    }

    @SuppressLint("DefaultLocale")
    public static String timeFormattedNumericHM(long duration_seconds){
        // Each part is shown only when it is non-zero. For example, 5400 gives "1h 30m", 3900
        // gives "1h 05m" and 1800 gives "30m". Exactly 3600 gives "1h " with a trailing space,
        // because the separator depends only on the hours part. Anything under a minute yields an
        // empty string.
        duration_seconds = duration_seconds * 1000;
        String hours = "";
        String minutes = "";
        hours = TimeUnit.MILLISECONDS.toHours(duration_seconds) > 0 ? String.format("%dh", TimeUnit.MILLISECONDS.toHours(duration_seconds)) : "";
        minutes = TimeUnit.MILLISECONDS.toMinutes(duration_seconds) % TimeUnit.HOURS.toMinutes(1) > 0 ? String.format("%02dm", TimeUnit.MILLISECONDS.toMinutes(duration_seconds) % TimeUnit.HOURS.toMinutes(1)) : "";
        return String.format("%s%s%s", hours, hours.equals("") ? "" : " ", minutes);
    }


    /**
     * The timestamp is in seconds, so it is scaled to milliseconds and printed in UTC with a zone
     * name. That shape is one of the forms dateFromString tries when reading dates back.
     */
    public static String templogDateFromTimestamp(Number timestamp){
        Date date = new Date(timestamp.longValue() * 1000);
        return PrivoRaUtility.formatDateUTC(date, "yyyy-MM-dd HH:mm:ss z");
    }

    /**
     * The literal text "null" maps to a null Date. Other strings go through a chain of parsers,
     * and the first that succeeds wins, so the order below sets the priority between formats that
     * could both match.
     */
    public static Date dateFromString(String strDate){
        if (Objects.equals(strDate, new String("null"))) {
            return null;
        }
        try {
            // ISO 8601 forms, such as a date with a 'T' separator and an optional offset, are
            // tried first.
            DateTimeFormatter parser3 = ISODateTimeFormat.dateTimeParser();
            DateTime d = parser3.parseDateTime(strDate);
            return d.toDate();
        }catch (IllegalArgumentException e) {
            try {
                // Second attempt: a space-separated date and time followed by a zone name, the
                // shape templogDateFromTimestamp prints.
                return DateTime.parse(strDate, DateTimeFormat.forPattern("Y-MM-dd H:mm:ss z")).toDate();
            } catch (IllegalArgumentException e2) {
                try {
                    // Third attempt: the same layout with a numeric offset such as "+0000" after a
                    // space, the shape apiDateString prints.
                    return DateTime.parse(strDate, DateTimeFormat.forPattern("Y-MM-dd H:mm:ss Z")).toDate();
                } catch (Exception e21) {
                    try {
                        // Mostly this handles one offs.
                        DateTime d = DateTime.parse(strDate, DateTimeFormat.forPattern("HH:mm:ss"));
                        return d.withZoneRetainFields(DateTimeZone.forID("America/Chicago")) // Read the time as America/Chicago time.
                        .withZone(DateTimeZone.getDefault()).toDate(); // Then convert it to the device time zone.
                    }catch (IllegalArgumentException e3) {
                        try {
                            // For strings like "... GMT+0100". withOffsetParsed keeps the parsed
                            // offset as the zone, and the resulting Date is the same instant
                            // either way.
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("Y-MM-dd H:mm:ss 'GMT'Z").withOffsetParsed();
                            DateTime dateTime = formatter.parseDateTime(strDate);
                            return dateTime.toDate();
                        } catch (Exception e4) {
                            try {
                                // Colon-separated dates, where the date parts use ':' instead of
                                // '-'.
                                return DateTime.parse(strDate, DateTimeFormat.forPattern("Y:MM:dd H:mm:ss")).toDate();
                            } catch (Exception e5) {
                                try {
                                    // Last attempt: an offset written directly after the seconds,
                                    // with no space.
                                    return DateTime.parse(strDate, DateTimeFormat.forPattern("Y-MM-dd H:mm:ssZ")).toDate();
                                } catch (Exception e6) {
                                    // Every parser has failed by this point, so the input is
                                    // logged and null is returned. Callers must handle a null
                                    // Date.
                                    Log.e("PrivoRaError", "Date format exception:  formatter=Y-MM-dd H:mm:ss z+HH:mm : " + e.toString());
                                    Log.e("PrivoRaError", "strDate : " + strDate);
                                    Log.e("PrivoRaError", "Fourth dateFromString error: " + e3.toString());
                                    Log.e("PrivoRaError", e3.toString());
                                    return null;
                                }
                            }
                        }
                    }
                }
            }


        }
    }


        /**
         * Toasts are shown from the main thread, so the work is posted to the main looper. It is
         * shown only when the app is reported to be in the foreground. The method returns true as
         * soon as the post is queued, before the runnable runs, so the result does not say whether
         * a toast appeared.
         */
        public static boolean makeToast(String _message){
        final String message = _message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean isInForeground = Foreground.get().isForeground();
                if (isInForeground) {
                    Toast.makeText(PrivoRaApplication.getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
        return true;
    }

    /**
     * A null date prints as an empty string. The pattern is applied in the device's default time
     * zone.
     */
    public static String formatDate(Date date, String format) {
        if (date == null) {
            return "";
        }
        DateTime dateTime = new DateTime(date);
        return DateTimeFormat.forPattern(format).print(dateTime);
    }

    /**
     * Same as formatDate, but the formatter is switched to UTC, so the printed fields and any zone
     * letter reflect UTC rather than the device zone.
     */
    public static String formatDateUTC(Date date, String format) {
        if (date == null) {
            return "";
        }
        DateTime dateTime = new DateTime(date);
        return DateTimeFormat.forPattern(format).withZoneUTC().print(dateTime);
    }

    /**
     * The instant is moved into the given zone before printing, so the pattern's fields and any
     * zone text come from dateTimeZone.
     */
    public static String formatDateWithTimeZone(Date date, String format, DateTimeZone dateTimeZone) {
        if (date == null) {
            return "";
        }
        DateTime dateTime = new DateTime(date).withZone(dateTimeZone);
        return DateTimeFormat.forPattern(format).print(dateTime);
    }

    /**
     * Without timeSource, dateSource is printed in the device zone with a numeric offset. With
     * timeSource, year, month and day come from dateSource and hour, minute and second from
     * timeSource, merged onto a fresh "now" value. The milliseconds of the current moment carry
     * over but do not show in the pattern. Year is set before month and month before day, so the
     * day is applied last on top of the target month.
     */
    public static String apiDateString(Date dateSource, @Nullable Date timeSource) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("Y-MM-dd H:mm:ss Z");
        if (timeSource == null) {
            return dtf.print(new DateTime(dateSource));
        }
        DateTime dt1 = new DateTime(dateSource);
        DateTime dt2 = new DateTime(timeSource);
        DateTime dateTime = new DateTime().withYear(dt1.getYear()).withMonthOfYear(dt1.getMonthOfYear()).withDayOfMonth(dt1.getDayOfMonth()).withHourOfDay(dt2.getHourOfDay()).withMinuteOfHour(dt2.getMinuteOfHour()).withSecondOfMinute(dt2.getSecondOfMinute());
        return dtf.print(dateTime);
    }

    /**
     * Looks up a static int field by name, for example an entry in a generated resource class.
     * Because the field is static, the object passed to getInt is ignored. An unknown name or an
     * inaccessible field returns -1 after printing the stack trace.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        }catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Keeps at most one decimal and rounds away from zero. For example, 72.41 becomes "72.5",
     * -3.21 becomes "-3.3" and 72.0 becomes "72". The decimal separator follows the device's
     * default locale.
     */
    public static String roundTemperature(Number temperature) {
        DecimalFormat df = new DecimalFormat("0.#");
        df.setRoundingMode(RoundingMode.UP);
        return df.format(temperature);
    }

    /**
     * Negative places are rejected. The double is first reduced to 16 significant digits, which
     * absorbs binary noise. For example, 2.345 is stored as 2.34499999…, becomes
     * 2.345000000000000, and HALF_UP at 2 places then yields 2.35 instead of 2.34.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value, MathContext.DECIMAL64);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Like roundTemperature, but with a caller-supplied pattern. An invalid pattern throws inside
     * DecimalFormat and is caught, so the caller gets null rather than an exception.
     */
    public static String formatTemp(Number temperature, String format){
        try {
            DecimalFormat df = new DecimalFormat(format);
            df.setRoundingMode(RoundingMode.UP);
            String v = df.format(temperature);
            return v;
        }catch (Exception e){
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Combines the rounded value with the unit text from getDegreeString. For example, 72.41 with
     * type 2 gives "72.5°F", and with type 3 gives "72.5%".
     */
    public static String formatTempWithDegree(Number temperature, int degreetype){
        String temp_round = roundTemperature(temperature);
        String degree_type = getDegreeString(degreetype);
        String temp_round_degree = String.format("%s%s", temp_round, degree_type);
        return temp_round_degree;
    }

    /**
     * Uses DecimalFormat's default half-even rounding and the device locale's symbols. Turning off
     * the always-shown separator keeps whole results as "12" rather than "12.".
     */
    public static String formatNumber(Number number, String format){
        DecimalFormat df = new DecimalFormat(format);
        df.setDecimalSeparatorAlwaysShown(false);
        String v = df.format(number);
        return v;
    }

    public static String formatUSNumber(Number number, String format){
        // Uses US symbols with the given pattern: "#,##0.#" turns 1234.5 into "1,234.5".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        // The cast holds because the US number instance is a DecimalFormat. Applying the pattern
        // afterwards keeps US symbols whatever the device locale is.
        DecimalFormat df = (DecimalFormat) nf;
        df.applyPattern(format);
        df.setDecimalSeparatorAlwaysShown(false);
        String v = df.format(number);
        return v;
    }


    public static Date roundDateToNearestMinute(Date date, double minute_interval, boolean roundUp){
        // Rounds the date to a multiple of the given minute interval
        Date round_date = null;
        try {
            // Works in whole seconds: date.getTime()/1000 is integer division, so milliseconds are
            // truncated before rounding. For example, with 15 minutes (900 s) and a time of 1000
            // s, the nearest multiple is 900, roundUp gives 1800, and a negative interval of -15
            // floors to 900. The sign check runs last, so a negative interval overrides roundUp. A
            // null date is caught and returns null.
            double time_interval = 60 * minute_interval;
            time_interval = Math.abs(time_interval);
            Number nearest = Math.round((date.getTime() / 1000) / time_interval) * time_interval;
            if (roundUp) {
                nearest =  Math.ceil((date.getTime() / 1000) / time_interval) * time_interval;
            }
            if (minute_interval < 0){
                nearest = Math.floor((date.getTime() / 1000) / time_interval) * time_interval;
            }

            long l2 = nearest.longValue() * 1000;
            round_date = new Date(l2);
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
        return round_date;
    }


    /**
     * The only test is that the text contains '@', so "a@" passes and "user.example" fails. A null
     * argument throws rather than returning false.
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        if (email.contains("@")){
            isValid = true;
        }
        return isValid;
    }

    /**
     * 1 gives "°C", 2 gives "°F" and 3 gives "%". Any other value falls back to a bare "F" without
     * the degree sign.
     */
    public static String getDegreeString(int degree_type){
        Character degree = '\u00B0';
        String degree_letter = "F";
        if (degree_type == 1){
            degree_letter = String.format("%s%s", degree, "C");
        }else if (degree_type == 2){
            degree_letter = String.format("%s%s", degree, "F");
        }else if (degree_type == 3){
            degree_letter = "%";
        }
        return degree_letter;
    }

    // 1st 2nd 3rd 4th 5th....
    public static String getLastDigitSuffix(int number){
        // Numbers below 20 are used whole, so 11, 12 and 13 fall to "th". From 20 up only the last
        // digit counts, so 21 gives "st", 22 "nd" and 30 "th".
        int lastDigit = number;
        if (lastDigit >= 20){
            lastDigit = lastDigit % 10;
        }
        switch (lastDigit){
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            default: return "th";
        }
    }

    /**
     * Matches on the fully qualified class name of each running service the ActivityManager
     * reports, and returns on the first hit.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) PrivoRaUtility.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static PrivoRaApplication getApplication(){
        // The cast requires the context to be the PrivoRaApplication instance.
        PrivoRaApplication application_cast = (PrivoRaApplication) PrivoRaApplication.getContext();
        return application_cast;
    }

    /**
     * Returns whatever the application object reports as current, or null when no activity is
     * registered. Helpers below that dereference the result directly fail when it is null.
     */
    public static Activity getCurrentActivity(){
        Activity act = getApplication().getCurrentActivity();

        if (act != null){
            return act;
        }
        return null;
    }

    /**
     * From KitKat on, the location mode setting is read, and any mode other than off counts as
     * enabled. A failure reading it returns false. On older versions, a non-empty list of allowed
     * providers means enabled.
     */
    public static boolean isLocationEnabled(Context context)
    {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Exception e)
            {
                Log.e("PrivoRaError", "Exception in isLocationEnabled : "+e);
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else
        {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Treats anything whose text form is "null" as null too, so JSONObject.NULL and the string
     * "null" both return true.
     */
    public static boolean isNull(Object obj){
        if (obj == null){
            return true;
        }
        if (obj.toString().equals("null")){
            return true;
        }
        return false;
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth. The resulting
     * NullPointerException is caught and logged, and the method reports false.
     */
    public static boolean isBTEnabled() {
        boolean isBT_BLE_Capable = false;
        try {
            isBT_BLE_Capable = BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception isBTEnabled : %s", e));
        }
        return isBT_BLE_Capable;
    }

    public static void askBLEPermission(){
        // A stored "denied" answer suppresses this dialog on every later call. No other stored
        // value does.
        String permission = PrivoRaService.getInstance(getCurrentActivity()).readData("ble_permission");
        if (permission != null && permission.equals("denied")) {
            return;
        }
        try {
            // The dialog is built on the UI thread of the current activity. Each callback looks up
            // getCurrentActivity() again, so it acts on whatever activity is current when the
            // button is pressed.
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity());

                    alertDialogBuilder.setTitle(R.string.ble_requirements);
                    alertDialogBuilder.setMessage(R.string.location_info)
                            .setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The answer is saved before the system request. API 31 and
                                    // later also need the Bluetooth scan and connect permissions
                                    // next to fine location. Request code 224 identifies the
                                    // result in the activity's onRequestPermissionsResult.
                                    PrivoRaService.getInstance(getCurrentActivity()).commitData("ble_permission", "approved");
                                    if (android.os.Build.VERSION.SDK_INT < 31) {
                                        ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 224);
                                    }else{
                                        ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 224);
                                    }
                                }
                            })
                            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Saves the refusal, which stops future prompts, and sends a
                                    // local "BLERefused" broadcast so listeners can react without
                                    // a direct reference.
                                    PrivoRaService.getInstance(getCurrentActivity()).commitData("ble_permission", "denied");
                                    Intent successIntent = new Intent("BLERefused");
                                    LocalBroadcastManager.getInstance(getCurrentActivity()).sendBroadcast(successIntent);
                                }
                            })
                            .show();
                }
            });
        }catch (Exception e){
            Log.e("PrivoRaError", "Error while asking permission for BLE : "+e.toString());
            // If the dialog cannot even be scheduled, for example with no current activity, the
            // error is logged and the app is restarted.
            PrivoRaUtility.getApplication().restartApplication();
        }

    }

    public static void askNotificationPermission(){
        // Mirrors askBLEPermission with its own stored key. A saved "denied" skips the prompt from
        // then on.
        String notification_permission_value = PrivoRaService.getInstance(getCurrentActivity()).readData("notification_permission");
        if (notification_permission_value != null && notification_permission_value.equals("denied")) {
            return;
        }
        try {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity());

                    alertDialogBuilder.setTitle(R.string.notification_requirements);
                    alertDialogBuilder.setMessage(R.string.notification_info)
                            .setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Both version branches request the same notification
                                    // permission with request code 224, so results arrive through
                                    // the same code as the Bluetooth request.
                                    PrivoRaService.getInstance(getCurrentActivity()).commitData("notification_permission", "approved");
                                    if (android.os.Build.VERSION.SDK_INT < 31) {
                                        ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 224);
                                    }else{
                                        ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 224);
                                    }
                                }
                            })
                            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Saves the refusal and broadcasts "NotificationRefused"
                                    // locally.
                                    PrivoRaService.getInstance(getCurrentActivity()).commitData("notification_permission", "denied");
                                    Intent successIntent = new Intent("NotificationRefused");
                                    LocalBroadcastManager.getInstance(getCurrentActivity()).sendBroadcast(successIntent);
                                }
                            })
                            .show();
                }
            });
        }catch (Exception e){
            Log.e("PrivoRaError", "Error while asking permission for Notifications : "+e.toString());
            PrivoRaUtility.getApplication().restartApplication();
        }

    }

    /**
     * Unlike the two prompts above, this one stores no answer. It shows an explanation dialog only
     * when the system says a rationale is due, and otherwise requests write access directly with
     * request code 226.
     */
    public static void askFilePermission(){
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity());
                    alertDialogBuilder.setTitle(R.string.file_requirements);
                    alertDialogBuilder.setMessage(R.string.file_save_info)
                            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 226);
                                }
                            })
                            .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Refusal is reported only through the local
                                    // "FileWriteRefused" broadcast. Nothing is saved, so the next
                                    // call asks again.
                                    Intent successIntent = new Intent("FileWriteRefused");
                                    LocalBroadcastManager.getInstance(getCurrentActivity()).sendBroadcast(successIntent);
                                }
                            })
                            .show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 226);
                }
            }
        });
    }

    /**
     * Returns a map with "iv" and "results", or null if anything fails. When no IV is given, one
     * is generated from a 16-character random string and Base64-encoded. The returned "iv" must be
     * passed to decrypt together with "results" to recover the text.
     */
    public static HashMap<String, String> encrypt(String data, @Nullable String iv) {
        HashMap<String, String> dict = null;
        try {
            String secretKey = "YOUR_SECRET_KEY";
            String orig_iv = iv;
            CryptLib _crypt = new CryptLib();
            // The key text is hashed into 32 characters through CryptLib.SHA256 and lower-cased
            // before use.
            secretKey = CryptLib.SHA256(secretKey, 32).toLowerCase(); //32 bytes = 256 bit

            if (orig_iv == null) {
                byte[] keyBytes = CryptLib.generateRandomIV(16).getBytes(); //16 bytes is the IV size for AES
                orig_iv = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            }

            String encrypt = _crypt.encrypt(data,secretKey, orig_iv);
            dict = new HashMap<>();
            dict.put("iv", orig_iv);
            dict.put("results", encrypt);
        }catch (Exception e){
            Log.e("PrivoRaError", "Error while encrypting: "+e.toString());
        }
        return dict;
    }

    /**
     * Derives the key through CryptLib.SHA256 and decrypts with the caller's IV. Any failure is
     * logged and null is returned.
     */
    public static String decrypt(String data, String iv) {
        String data_clear = null;
        try {
            String secretKey = "YOUR_SECRET_KEY";
            CryptLib _crypt = new CryptLib();
            secretKey = CryptLib.SHA256(secretKey, 32); //32 bytes = 256 bit
            data_clear = _crypt.decrypt(data, secretKey, iv);
        }catch (Exception e){
            Log.e("PrivoRaError", "Error while decrypting: "+e.toString());
        }
        return data_clear;
    }


    /**
     * Copies json1 first and then json2. Because put replaces existing keys, json2 wins on
     * duplicates: {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}. Nested values are not
     * merged key by key.
     */
    public static JSONObject mergeJSONObjects(JSONObject json1, JSONObject json2) {
        JSONObject merged = new JSONObject();
        Iterator iterator = json1.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                merged.put(key, json1.get(key));
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        iterator = json2.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                merged.put(key, json2.get(key));
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        return merged;
    }

    /**
     * Collects the top-level key names in the order the iterator yields them, without sorting.
     */
    public static ArrayList<String> getKeys(JSONObject data){
        ArrayList<String> toReturn = new ArrayList<>();
        Iterator iterator = data.keys();
        while (iterator.hasNext()) {
            toReturn.add(iterator.next().toString());
        }
        return toReturn;
    }




    /**
     * Elements that are not JSON objects are logged and left out of the result. Sorting happens on
     * a list copy, and the input array is not modified.
     */
    public static JSONArray sortJSONArrayByJSONObjectKey(JSONArray jsonArray, final String sort_key, final boolean ascending) {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonValues.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            // A missing key on either side makes the two compare as equal. When both values parse
            // as numbers they compare numerically, so "9" comes before "10". Otherwise they
            // compare as text, where "10" comes before "9".
            public int compare(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                try {
                    valA = a.getString(sort_key);
                    valB = b.getString(sort_key);
                }
                catch (Exception e) {
                    return 0;
                }

                Double a_number;
                Double b_number;
                try{
                    a_number = Double.valueOf(valA);
                    b_number = Double.valueOf(valB);
                }catch (NumberFormatException e){
                    // We will compare them as Strings instead of numbers
                    return valA.compareTo(valB);
                }
                if (a_number < b_number){
                    return -1;
                }
                if (a_number.doubleValue() == b_number.doubleValue()){
                    return 0;
                }
                return 1;
            }
        });
        // Descending order is the ascending result reversed. Since Collections.sort is stable,
        // items that compare equal end up in reverse input order in that case.
        if (!ascending) {
            Collections.reverse(jsonValues);
        }

        for (int i = 0; i < jsonValues.size(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Sorts names case-insensitively as text, so "10" comes before "2". An empty object yields no
     * names. The resulting null is caught and an empty list is returned.
     */
    public static ArrayList<String> sortJSONObjectByKeys(JSONObject temperatures){
        ArrayList<String> keys_list = new ArrayList<>();
        try {
            JSONArray keys = temperatures.names();

            for (int i = 0; i < keys.length(); i++) {
                keys_list.add(keys.getString(i));
            }
            Collections.sort(keys_list, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }catch (Exception e){

        }

        return keys_list;
    }

    /**
     * Produces {"x": [...], "y": [...]}, with timestamps as longs in the order getTimestamps
     * gives. y is appended before x, so an entry that is not an object or lacks a numeric "temp"
     * is left out of both lists and they stay aligned.
     */
    public static JSONObject getXY(JSONObject templog){
        JSONObject returned = new JSONObject();
        ArrayList<String> times = getTimestamps(templog);
        ArrayList<Double> y = new ArrayList<Double>();
        ArrayList<Long> x = new ArrayList<Long>();

        for (int i = 0; i < times.size(); i++){
            try {
                JSONObject obj = templog.getJSONObject(times.get(i).toString());
                y.add(obj.getDouble("temp"));
                x.add(Long.parseLong(times.get(i)));
            }catch (JSONException e){
                Log.e("PrivoRaError", e.toString());
            }
        }

        try {
            returned.put("x", x);
            returned.put("y", y);
        }catch (JSONException e){
            Log.e("PrivoRaError", e.toString());
        }

        return returned;
    }


    /**
     * Defaults to 2, the Fahrenheit code in getDegreeString, when there are no entries or the last
     * one lacks "degreetype". "Latest" means last in getTimestamps' text order.
     */
    public static Number lastDegreeType(JSONObject templog){
        // The degree type is read from the latest temp log entry
        Number degree_type = 2;
        ArrayList<String> timestamps = getTimestamps(templog);
        if (timestamps.size() > 0) {
            String last_timestamp = timestamps.get(timestamps.size() - 1);
            try {
                JSONObject obj = templog.getJSONObject(last_timestamp);
                degree_type = (Number) obj.get("degreetype");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        return degree_type;
    }

    /**
     * An open session, one with no end date, is measured up to the current moment, so repeated
     * calls grow until it ends.
     */
    public static Number session_duration_seconds(Session session){
        Date ended = session.getEndDate();
        if (ended == null){
            ended = new Date();
        }
        long diff_seconds = secondsBetweenDates(session.getStartDate(), ended);
        return diff_seconds;
    }

    /**
     * Turns a log shaped {device: {channel: {timestamp: entry}}} into an array with one series per
     * channel: device, channel_id, label, color, x (timestamp strings) and y (temps, or JSON null
     * where an entry has no number). An empty log returns null, not an empty array. Device and
     * channel keys are walked in sorted order, so the series order is stable.
     */
    public static JSONArray transformTempLogsToChartData(JSONObject sessionTempLog, @Nullable Session session){
        JSONArray returnData = new JSONArray();
        int[] color = PrivoRaUtility.defaultColors();

        try {
            if (sessionTempLog.length()==0){
                return null;
            }
            ArrayList<String> device_keys = sortJSONObjectByKeys(sessionTempLog);
            Iterator<String> deviceIterator = device_keys.iterator();

            //Loop through the devices that have Temps in the current Session
            while (deviceIterator.hasNext()) { //device data
                String device_key = deviceIterator.next();
                // Device keys may carry a prefix such as "fan_" or "setpoint_". The real id is the
                // last underscore-separated token, while the flags record which prefix was
                // present.
                String deviceID = PrivoRaUtility.getDeviceIDFromRawString(device_key);
                boolean isFan = PrivoRaUtility.isFan(device_key);
                boolean isSetPoint = PrivoRaUtility.isSetpoint(device_key);
                JSONObject subdata = sessionTempLog.getJSONObject(device_key);
                //Loop through the channels on the device in the Session
                Iterator<String> channelIterator = sortJSONObjectByKeys(subdata).iterator();
                while (channelIterator.hasNext()) {
                    String channelTempKey = channelIterator.next();
                    JSONObject channel = subdata.getJSONObject(channelTempKey);
                    ArrayList<String> timestamps = getTimestamps(channel);
                    if (timestamps.size()==0){
                        //no temps for this channel in the Session, skip
                        continue;
                    }
                    JSONArray x = new JSONArray();
                    JSONArray y = new JSONArray();

                    Iterator<String> timeIterator = timestamps.iterator();
                    while (timeIterator.hasNext()) { //Append each temp value for this channel to x, y arrays
                        String timestamp_str = timeIterator.next();
                        JSONObject item = channel.getJSONObject(timestamp_str);
                        x.put(timestamp_str);
                        try {
                            y.put(item.getDouble("temp"));
                        }catch (Exception e){
                            y.put((Object)null);
                        }
                    }

                    JSONObject channelData = new JSONObject();
                    channelData.put("device", device_key);
                    channelData.put("channel_id", channelTempKey);
                    String channel_title = "Channel "+channelTempKey.toString();
                    // The digits in the channel key pick the default color. For example, "3" uses
                    // color[2]. A key with no digits, or a channel outside 1 to 14, throws here,
                    // and the outer catch returns only the series built so far.
                    int color_index = Integer.parseInt(PrivoRaUtility.justNumbers(channelTempKey)) - 1;
                    int color_type = color[color_index];
                    String color_str = hexColorFromInt(color_type);
                    if (session != null){
                        Boolean isTemp = Boolean.valueOf(false);
                        try {
                            // With a session, its own label for this device and channel replaces
                            // "Channel N". A key whose digits cannot be parsed falls back to
                            // "Channel".
                            channel_title = session.getChannelLabel(device_key, Integer.parseInt(PrivoRaUtility.justNumbers(channelTempKey)));
                        }catch(NumberFormatException nfe){
                            Log.e("PrivoRaError", nfe.toString());
                            channel_title = "Channel";
                        }
                        try {
                            //find device in the session devices
                            if (session.getDevices() != null && session.getDevices().has(device_key)) {
                                isTemp = Boolean.valueOf(true);

                            } else {
                                //find device in session via user devices
                                isTemp = Boolean.valueOf(false);
                                FBChannel fbChannel = PrivoRaService.getInstance(PrivoRaUtility.getApplication()).userDevices.getItem(deviceID).getChannel(Integer.parseInt(PrivoRaUtility.justNumbers(channelTempKey)));
                                channel_title = fbChannel.getLabel();
                                color_str = fbChannel.getColor();
                            }
                        }catch (Exception err){
                            Log.e("PrivoRaError" , "Error finding device in session devices array");
                        }

                    }
                    // Prefix flags are checked last, so they override any label above. Fan series
                    // are titled with the device's drive label, or "Speed" if that lookup fails.
                    // Setpoint series are titled "Set Point".
                    if (isFan){
                        channel_title = "Speed";
                        try{
                            channel_title = PrivoRaService.getInstance(PrivoRaUtility.getApplication()).userDevices.getItem(deviceID).getDriveLabel();
                        }catch (Exception err){
                            //default to speed
                        }
                    }
                    else if (isSetPoint){
                        channel_title = "Set Point";
                    }
                    channelData.put("label", channel_title);
                    channelData.put("color", color_str);
                    channelData.put("x", x);
                    channelData.put("y", y);
                    returnData.put(channelData);
                }
            }
        }catch (Exception e){
            Log.e("PrivoRaError", "Error in transforming TempLogs to Chart Data : "+e.toString());
            return returnData;
        }
        return returnData;
    }

    /**
     * Groups chart series back into {device: [entry, ...]}, where each entry has date, temp,
     * degreetype and channel. Each input item must carry "degreetype" and a "channel_id". An
     * exception part-way stops the whole loop, and the entries built before it are kept.
     */
    public static JSONObject transformChartDataToTempLogs(JSONArray chartData) {
        JSONObject tempLogs = new JSONObject();
        try {
            for (int i1 = 0; i1 < chartData.length(); i1++) {
                JSONObject item = chartData.getJSONObject(i1);
                String device = item.getString("device");
                Integer degreeType = item.getInt("degreetype");
                Number channel;

                String channel_id = item.getString("channel_id");
                // A channel id containing '_' is used as the device key itself and filed as
                // channel 1. A plain id is read as an int.
                String[] tokens = channel_id.split("_");                   // a channel id with an underscore is handled separately
                if (tokens.length > 1) {
                    channel = NumberFormat.getInstance().parse("1"); // if it does have the _ then we will simplify channels to one device+channels.
                    device = channel_id;
                } else {
                    channel = Integer.valueOf(item.getInt("channel_id"));
                }

                JSONArray x = item.getJSONArray("x");
                JSONArray y = item.getJSONArray("y");
                for (int i2 = 0; i2 < x.length(); i2++) {
                    // x values are read as doubles, truncated to whole seconds, and printed as UTC
                    // text. A y value that is not numeric is stored as JSON null, so one bad point
                    // does not drop the entry.
                    Number timestamp = Double.valueOf(x.getDouble(i2));
                    if (timestamp != null) {
                        String date_string = PrivoRaUtility.formatDateWithTimeZone(new Date(timestamp.longValue() * 1000L), "Y-MM-dd HH:mm:ss z", DateTimeZone.UTC);
                        JSONObject templog_item = new JSONObject();
                        templog_item.put("date", date_string);
                        try { // in case of bad data
                            templog_item.put("temp", y.getDouble(i2));
                        }catch (Exception e){
                            Log.e("PrivoRaError", "Cannot transform y value to double : "+i2+" : "+e.toString());
                            templog_item.put("temp", (Object)null);
                        }
                        templog_item.put("degreetype", degreeType);
                        templog_item.put("channel", channel);
                        if (!tempLogs.has(device)) {
                            tempLogs.put(device, new JSONArray());
                        }
                        JSONArray deviceLogs = tempLogs.getJSONArray(device);
                        deviceLogs.put(templog_item);
                        tempLogs.put(device, deviceLogs);
                    }
                }
            }
        }catch (Exception err) {
            Log.e("PrivoRaError", "Error while transforming chart data to temp logs "+err.toString());
        }
        return tempLogs;
    }

    /**
     * Reads one device's drive record, whose "drive_data" is a JSON string holding parallel arrays
     * x, y, setpoint and channel indexed together. Output entries carry date, temp, channel and
     * setpoint but no degreetype. If channel or setpoint is shorter than x, the read past its end
     * throws and ends the loop, keeping the entries built so far.
     */
    public static JSONObject transformDriveDataToTempLogs(JSONObject driveData) {
        JSONObject tempLogs = new JSONObject();
        try {
            String device = driveData.getString("device_id");
            String data = driveData.getString("drive_data");
            JSONObject theData = new JSONObject(data);
            JSONArray x = theData.getJSONArray("x");
            JSONArray y = theData.getJSONArray("y");
            JSONArray setpoints = theData.getJSONArray("setpoint");
            JSONArray channels = theData.getJSONArray("channel");
            for (int i2 = 0; i2 < x.length(); i2++) {
                Number timestamp = Double.valueOf(x.getDouble(i2));
                if (timestamp != null) {
                        String date_string = PrivoRaUtility.formatDateWithTimeZone(new Date(timestamp.longValue() * 1000L), "Y-MM-dd HH:mm:ss z", DateTimeZone.UTC);
                        JSONObject templog_item = new JSONObject();
                        templog_item.put("date", date_string);
                        try { // in case of bad data
                            templog_item.put("temp", y.getDouble(i2));
                        }catch (Exception e){
                            Log.e("PrivoRaError", "Cannot transform y value to double : "+i2+" : "+e.toString());
                            templog_item.put("temp", (Object)null);
                        }
                        templog_item.put("channel", channels.getInt(i2));
                        templog_item.put("setpoint", setpoints.getDouble(i2));
                        if (!tempLogs.has(device)) {
                            tempLogs.put(device, new JSONArray());
                        }
                        JSONArray deviceLogs = tempLogs.getJSONArray(device);
                        deviceLogs.put(templog_item);
                        tempLogs.put(device, deviceLogs);
                    }
            }
        }catch (Exception err) {
            Log.e("PrivoRaError", "Error while transforming drive data to temp logs "+err.toString());
        }
        return tempLogs;
    }


    /**
     * Sorted as text, not as numbers. Timestamps with the same digit count come out in
     * chronological order, but "999" sorts after "1000". An empty or unreadable object gives an
     * empty list.
     */
    public static ArrayList<String> getTimestamps(JSONObject templog){
        ArrayList<String> keys = new ArrayList<>();
        try {
            JSONArray timestamps = templog.names();
            for (int i = 0; i < timestamps.length(); i++) {
                keys.add(timestamps.getString(i));
            }
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }catch (Exception e){
            Log.e("PrivoRaError", "Error getTimestamps : "+e.toString());
        }
        return keys;
    }


    /**
     * An exact key match is returned as is. Otherwise it searches outward in 5-second steps (±5,
     * ±10, …) while the step is below grace, and the first step with any hit decides. For example,
     * with a target of 1000, grace 20 and entries at 990 (70) and 1010 (80), step 5 finds nothing
     * and step 10 finds both, giving 75. Grace of 5 or less skips the search, so the result is
     * null.
     */
    public static JSONObject getNearestTempLog(Number issue_timestamp, JSONObject temp_logs, int grace){
        try {
            String strIssueTimestamp = issue_timestamp.toString();
            if (temp_logs.has(strIssueTimestamp)){
                return (JSONObject)temp_logs.get(strIssueTimestamp);
            }
            else{
                for (int s = 5; s < grace; s+=5){
                    String new_ts = String.valueOf(issue_timestamp.longValue() - s);
                    JSONObject last_temp = null;
                    JSONObject next_temp = null;
                    if (temp_logs.has(new_ts)){
                        last_temp = (JSONObject)temp_logs.get(new_ts);
                    }
                    new_ts = String.valueOf(issue_timestamp.longValue() + s);
                    if (temp_logs.has(new_ts)){
                        next_temp = (JSONObject)temp_logs.get(new_ts);
                    }
                    if ((next_temp != null) && (last_temp != null)){
                        // If both temps return then we will return an average
                        JSONObject average_temp = new JSONObject(last_temp.toString());
                        average_temp.put("date", PrivoRaUtility.templogDateFromTimestamp(issue_timestamp));
                        double last_value = last_temp.getDouble("temp");
                        double next_value = next_temp.optDouble("temp", last_value);
                        average_temp.put("temp", (last_value + next_value)/2);
                        return average_temp;
                    }else if ((last_temp != null)){
                        return last_temp;
                    }else if ((next_temp != null)){
                        return next_temp;
                    }else{
                        // temp not found in this interval, check again.
                    }
                }
            }
        }catch (Exception e){
            Log.e("PrivoRaError", "Error in getNearestTempLog : "+e.toString());
        }
        return null;
    }

    /**
     * Takes the last key in getTimestamps' text order, truncates it to whole seconds and scales it
     * to milliseconds. For example, "1000.7" gives 1000000 ms. An empty log fails on the index and
     * returns null.
     */
    public static Date getLatestDateFromTemplogs(JSONObject templog){
        try {
            ArrayList<String> timeKeys = PrivoRaUtility.getTimestamps(templog);
            String latest_timestamp_str = timeKeys.get(timeKeys.size() - 1);
            return new Date((long) Double.parseDouble(latest_timestamp_str) * 1000);
        }catch (Exception e){
            Log.e("PrivoRaError", "Error getting latest date from templogs :"+e.toString());
            return null;
        }
    }

    /**
     * Calendar carries overflow into minutes, hours and days, and a negative amount moves the date
     * backwards.
     */
    public static Date addSeconds(Date date, int amount){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, amount);
        return cal.getTime();
    }


    /**
     * A date before startDate moves to one minute after the start. A date after endDate, which is
     * now when endDate is null, moves to one minute before the end. The end check runs last, so
     * for a window shorter than two minutes the result can land before the start. Differences
     * under a whole second are not adjusted, because secondsBetweenDates truncates.
     */
    public static Date fitDateBetweenDates(Date date, Date startDate, @Nullable Date endDate){
        // ensure that a date falls between the start and end date
        if (startDate != null){
            if (secondsBetweenDates(date, startDate) > 0){
                date = addSeconds(startDate, 60);
            }
        }
        if (endDate == null){
            endDate = new Date();
        }
        if (endDate != null){
            if (secondsBetweenDates(endDate, date) > 0){
                date = addSeconds(endDate, -60);
            }
        }
        return date;
    }

    //count the seconds between the two dates
    public static long secondsBetweenDates(Date date1, @Nullable Date date2){
        // Both dates are truncated to whole seconds before subtracting, so 1999 ms and 1000 ms
        // differ by 0. The result is positive when date2 is later. A null date2 means now, and a
        // null date1 throws inside the try and yields 0.
        Date dat2;
        if (date2 == null){
            date2 = new Date();
        }
        dat2 = date2;
        long diff_seconds = 0;
        try {
            diff_seconds = (dat2.getTime()/1000) - (date1.getTime()/1000);
        } catch (Exception e) {
        }
        return diff_seconds;
    }

    /**
     * Asks the temp-log datastore for this one device over the range and returns its channel keys
     * as integers, in the order the JSON iterator yields them. With no logs for the device the
     * list is empty.
     */
    public static ArrayList<Integer> getActiveChannels(String deviceID, Date startDate, Date endDate){
        FBTempLogDatastore datastore = FBTempLogDatastore.getInstance();
        ArrayList<String> deviceIDArray = new ArrayList<>();
        deviceIDArray.add(deviceID);
        JSONObject deviceLogs = datastore.requestDeviceTempLogs(deviceIDArray, startDate, endDate);
        ArrayList<Integer> channels = new ArrayList<>();
        if (deviceLogs != null && deviceLogs.has(deviceID)){
            try {
                JSONObject channel_data = deviceLogs.getJSONObject(deviceID);
                Iterator<String> channel_iterator = channel_data.keys();
                while (channel_iterator.hasNext()) {
                    String channel_str = channel_iterator.next();
                    channels.add(new Integer(channel_str));
                }
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }

        }
        return channels;
    }

    /**
     * Compares dot-separated parts from left to right, and the first part that differs decides.
     * Missing parts of the actual version count as 0: "1.2" against "1.2.1" is false, while
     * "1.2.1" against "1.2" is true. Non-digits are stripped first, so "2b" reads as 2. A part
     * left with no digits is logged and skipped. Null inputs return false.
     */
    public static Boolean meetsVersionRequirements(String actual_version, String minimum_required){
        // Takes two version strings and returns if they meet the required minimum.
        // Version strings are in the for 1.0.0
        try {
            String[] actualVersionArray = actual_version.split("\\.");
            String[] requiredVersionArray = minimum_required.split("\\.");
            Boolean meetsRequirements = true;
            for (int i = 0; i < requiredVersionArray.length; i++){
                try {
                    int v1 = Integer.parseInt(justNumbers(i < actualVersionArray.length ? actualVersionArray[i] : "0"));
                    int v2 = Integer.parseInt(justNumbers(requiredVersionArray[i]));
                    if (v1 > v2) {
                        return true;
                    } else if (v1 == v2) {
                        meetsRequirements = true;
                    } else {
                        return false;
                    }
                }catch (Exception e){
                    // Assume version requirement is met. Error probably has to do with malformed version string.
                    Log.e("PrivoRaError", "Error in meetsVersionRequirements : "+e.toString());
                }
            }
            return meetsRequirements;
        }catch(Exception e) {
            Log.e("PrivoRaError", "Error parsing version in meetsVersionRequirements : "+e.toString());
            return false;
        }
    }

    /**
     * Removes every non-digit, so "ch-12" becomes "12" and "1.5" becomes "15". The result can be
     * empty, which makes a later parseInt throw.
     */
    public static String justNumbers(String str){
        str = str.replaceAll("[^0-9]", "");
        return str;
    }

    /**
     * toDate() gives a plain instant, and formatDate prints it in the device's default zone
     * together with that zone's numeric offset.
     */
    public static String getUTCNowString(){
        Date now = new DateTime(DateTimeZone.UTC).toDate();
        String nowString = PrivoRaUtility.formatDate(now, "yyyy-MM-dd HH:mm:ss Z");
        return nowString;
    }

    /**
     * Builds a sensor record from a JSON object with "serial_number" and "uuid". The serial number
     * serves as both board id and title. SSID and BLE address are empty, every version field is
     * "0", and the model is FBRFS. If a key is missing, the error is logged and the partly filled
     * device is still returned.
     */
    public static FBDevice createBlankSensor(JSONObject sensorJSONObject, String pairedToDeviceID){
        FBDevice createdDevice = new FBDevice(null, "Wireless Sensor");
        try {
            createdDevice.setBoardID(sensorJSONObject.getString("serial_number"));
            createdDevice.setDeviceID(sensorJSONObject.getString("uuid"));
            createdDevice.setTitle(sensorJSONObject.getString("serial_number"));
            createdDevice.setSsid("");
            createdDevice.setVersionJava("0");
            createdDevice.setVersionNode("0");
            createdDevice.setVersionUtil("0");
            createdDevice.setVersionFirmware("0");
            createdDevice.setModel("FBRFS");
            createdDevice.pairedToDeviceID = pairedToDeviceID;
            createdDevice.setBleAddress("");


        }catch (Exception e) {
            Log.e("PrivoRaError", "Error creating blank sensor : "+e.toString());
        }
        return  createdDevice;
    }

    public static boolean isBetaTester(Number user_id){
        // contains relies on equals, which never matches across boxed types. An Integer 9 is
        // found, but a Long 9 or a Double 9.0 is not.
        Number[] beta_users = {2, 9, 71}; //list of beta testers
        boolean isBetaUser = false;
        try {
            List beta_users_list = Arrays.asList(beta_users);
            isBetaUser = beta_users_list.contains(user_id);
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception isBetaTester %s", e));
        }
        if (isBetaUser){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Maps stored tone keys to display names. getNotificationName and getNotificationKey translate
     * in each direction against this one map.
     */
    public static HashMap<String, String> notificationTones(){
        HashMap<String, String> tones = new HashMap<>();
        tones.put("none", "None");
        tones.put("default", "Default");
        tones.put("short", "Short");
        tones.put("long", "Long");
        return tones;
    }

    /**
     * Unknown keys, including null, show as "Default".
     */
    public static String getNotificationName(String key){
        HashMap<String, String> tones = PrivoRaUtility.notificationTones();
        if (tones.containsKey(key)){
            return tones.get(key);
        }else{
            return "Default";
        }
    }

    /**
     * Reverse lookup by display name. When nothing matches it returns "default_tone", a value
     * outside this map's keys that displayNotification maps to its default channel.
     */
    public static String getNotificationKey(String name){
        HashMap<String, String> tones = PrivoRaUtility.notificationTones();
        for (String key : tones.keySet()){
            if (tones.get(key).toString().equals(name)){
                return key;
            }
        }
        return "default_tone";
    }

    /**
     * The model list comes from the service singleton. isSlowDevice matches the current model
     * against it exactly.
     */
    public static ArrayList<String> getLowMTUModels(){
        return PrivoRaService.getInstance(getApplication()).getSlowBluetoothModels();
    }

    /**
     * Picks the longer Bluetooth delay constant when isSlowDevice reports true, which may read or
     * write the cached slow_device flag.
     */
    public static int getBLEDelay(){
        if (isSlowDevice()){
            return PrivoRaConstants.BLE_DELAY_SLOW;
        }else {
            return PrivoRaConstants.BLE_DELAY;
        }
    }

    /**
     * Maps probe type codes to names. With no device, all four types are offered. An FBX2K model
     * gets only type K, FBRFS gets the two thermistors, FBXIR gets only the 100K thermistor, and
     * any other model gets three types without the thermocouple. The FBX2K test is a substring
     * match, while the others require the exact model name.
     */
    public static HashMap<Integer, String> getDefaultProbeTypes(@Nullable FBDevice device) {
        HashMap<Integer, String> probes = new HashMap<>();
        if (device == null) {
            probes.put(8, "100K Thermistor");
            probes.put(6, "RTD PT-100");
            probes.put(9, "10K Thermistor");
            probes.put(11, "Thermocouple Type K");
        } else if (device != null && device.getModel().contains("FBX2K")) {
            probes.put(11, "Thermocouple Type K");
        } else if (device != null && device.getModel().equals("FBRFS")) {
            probes.put(8, "100K Thermistor");
            probes.put(9, "10K Thermistor");
        } else if (device != null && device.getModel().equals("FBXIR")) {
            probes.put(8, "100K Thermistor");
        }else {
            probes.put(8, "100K Thermistor");
            probes.put(6, "RTD PT-100");
            probes.put(9, "10K Thermistor");
        }
        return probes;
    }

    /**
     * Copies the string-array resource into a new list, so callers may change it without touching
     * the resource.
     */
    public static ArrayList<String> getDefaultExtensions(){
        ArrayList<String> extensions = new ArrayList<>();
        extensions.addAll(Arrays.asList(PrivoRaUtility.getApplication().getResources().getStringArray(R.array.extension_options)));
        return extensions;
    }

    /**
     * True only when there is at least one underscore and the first token is exactly "setpoint".
     * For example, "setpoint_abc" is true, while "setpoint" alone and "Setpoint_abc" are false.
     */
    public static boolean isSetpoint(String key){
        boolean isSetPoint = false;
        String[] tokens = key.split("_");
        if (tokens.length > 1) {
            String tok = tokens[0];
            if (tok.equals("setpoint")) {
                isSetPoint = true;
            }
        }
        return isSetPoint;
    }
    
    /**
     * Same rule as isSetpoint, with the token "fan".
     */
    public static boolean isFan(String key){
        boolean isFan = false;
        String[] tokens = key.split("_");
        if (tokens.length > 1) {
            String tok = tokens[0];
            if (tok.equals("fan")) {
                isFan = true;
            }
        }
        return isFan;
    }

    /**
     * Same rule with the token "analyze". A null key is caught and logged, and the method returns
     * false.
     */
    public static boolean isAnalyze(String key){
        boolean isAnalyze = false;
        try {
            String[] tokens = key.split("_");
            if (tokens.length > 1) {
                String tok = tokens[0];
                if (tok.equals("analyze")) {
                    isAnalyze = true;
                }
            }
        } catch (Exception e){
            Log.e("PrivoRaError", String.format(e.toString()));
        }
        return isAnalyze;
    }
    
    /**
     * Returns the last underscore-separated token: "fan_abc" gives "abc", "a_b_c" gives "c", and a
     * key without underscores comes back whole.
     */
    public static String getDeviceIDFromRawString(String deviceID){
        String[] tokens = deviceID.split("_");
        if (tokens.length > 1) {
            deviceID = tokens[tokens.length-1];
        } else {
            deviceID = tokens[0];
        }
        return deviceID;
    }

    /**
     * Prints in the device zone with a 'T' separator and an offset without a colon. A null date
     * gives "" through formatDate.
     */
    public static String getAPIDateString(Date date){
        try {
            String format = "Y-MM-dd'T'H:mm:ssZ";
            return formatDate(date, format);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike isOnline, a network that is still connecting counts as available.
     */
    public static boolean networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Start, stop and update all reach the foreground service through startService, and only the
     * action string tells them apart. The service must act on these actions for the calls to have
     * any effect. Failures are logged under the debug tag and not rethrown.
     */
    public static void startForegroundService(){
        try {
            Intent serviceIntent = new Intent(getCurrentActivity(), ForegroundService.class);
            serviceIntent.setAction("privora_foreground_start");
            getApplication().startService(serviceIntent);
        }catch (Exception e) {
            Log.e("PrivoRaDebug", "startForegroundService: "+e.toString());
        }

    }


    public static void stopForegroundService(){
        try {
            Intent serviceIntent = new Intent(getCurrentActivity(), ForegroundService.class);
            serviceIntent.setAction("privora_foreground_stop");
            getApplication().startService(serviceIntent);
        }catch (Exception e) {
            Log.e("PrivoRaDebug", "stopForegroundService: "+e.toString());
        }

    }

    public static void updatePersistentNotification(String title, String subtext){
        try {
            // The title and text travel as "title" and "content" extras, and the service reads
            // them when handling the update action.
            Intent serviceIntent = new Intent(PrivoRaUtility.getApplication(), ForegroundService.class);
            serviceIntent.setAction("privora_foreground_update");
            serviceIntent.putExtra("title", title);
            serviceIntent.putExtra("content", subtext);
            PrivoRaUtility.getApplication().startService(serviceIntent);
        }catch (Exception e) {
            Log.e("PrivoRaDebug", "updatePersistentNotification "+e.toString());
        }

    }

    /**
     * The tone selects both a raw sound resource and, on API 26 and later, a channel id. The named
     * default, short and long tones each get their own channel, and any other non-empty tone gets
     * the silent channel. An empty tone keeps the default id and sets no sound. A null tone throws
     * at the first check, is logged, and keeps those defaults.
     */
    public static void displayNotification(String title, String msg, String tone){
        NotificationManager notificationManager = (NotificationManager) PrivoRaUtility.getApplication().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "privora_temp_notificaitons";
        Uri notification_sound_uri = null;
        try {
            if (!tone.equals("")) {
                if (tone != null) {
                    notification_sound_uri = Uri.parse("android.resource://" + PrivoRaUtility.getApplication().getApplicationContext().getPackageName() + "/raw/" + tone);
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    switch (tone) {
                        case "default_tone":
                            CHANNEL_ID = "default_privora_channel";
                            break;
                        case "short_tone":
                            CHANNEL_ID = "short_privora_channel";
                            break;
                        case "long_tone":
                            CHANNEL_ID = "long_privora_channel";
                            break;
                        default:
                            CHANNEL_ID = "silent_privora_channel";
                            break;
                    }
                }
            }
        }catch (Exception e) {
            Log.e("PrivoRaError", "Exception getting notification sound uri : "+e.toString());
        }

        // Above API 26 the channel's sound and importance apply and the builder's own sound and
        // priority settings have no effect, so the channel ids above matter more than these calls
        // there.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(PrivoRaUtility.getApplication().getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_privora_sign)
                        .setContentTitle(title)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setContentText(msg)
                        .setColor(PrivoRaUtility.getApplication().getApplicationContext().getResources().getColor(R.color.colorPrimary))
                        .setAutoCancel(true);

        if(notification_sound_uri!=null) {
            builder.setSound(notification_sound_uri);
        }
        // Tapping the notification opens MainActivity with its parent stack. FLAG_IMMUTABLE is
        // required for pending intents on API 31 and later.
        Intent resultIntent = new Intent(PrivoRaUtility.getApplication().getApplicationContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(PrivoRaUtility.getApplication().getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(resultPendingIntent);
        // The id is fixed at 1, so each new notification replaces the one still shown.
        notificationManager.notify(1, builder.build());
    }

    /**
     * Below API 26 it returns null. Otherwise it returns an unregistered channel that the caller
     * must pass to NotificationManager. A null title gets a default name. A null tone makes the
     * channel silent, and any other tone plays the raw resource with alarm audio attributes. A
     * channel's sound cannot be changed after it is registered.
     */
    public static NotificationChannel getTemperatureAlertNotificationChannel(String title, String tone, String channel_id){
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = title;
            if (name == null){
                name = "PrivoRa Notification";
            }
            String description = "Notifications from PrivoRa";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel(channel_id, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);

            if (tone == null) {
                notificationChannel.setSound(null, null);
            } else {
                Uri notify = Uri.parse("android.resource://" + PrivoRaUtility.getApplication().getApplicationContext().getPackageName() + "/raw/" + tone);
                AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                notificationChannel.setSound(notify, attrs);
            }
        }
        return notificationChannel;
    }

    public static boolean isSlowDevice() {
        // A cached "true" or "false" answer is returned at once. Any other stored value, or none,
        // recomputes the answer and saves it.
        String saved_value = PrivoRaService.getInstance(getCurrentActivity()).readData("slow_device");
        boolean isSlowDevice = true; // Default below Android 10
        boolean isListedModel = false;
        if (saved_value != null) {
            if (saved_value.equals("true")) {
                return true;
            } else if (saved_value.equals("false")) {
                return false;
            }
        }

        ArrayList<String> blacklist_bluetooth_models = PrivoRaUtility.getLowMTUModels();
        for (String model : blacklist_bluetooth_models){
            if (model.equals(Build.MODEL)){
                isListedModel = true;
                break;
            }
        }
        // Below API 29 every device counts as slow.
        if (Build.VERSION.SDK_INT >= 29) {
            // From Android 10 on, only the listed models count as slow.
            isSlowDevice = isListedModel;
        }
        PrivoRaService.getInstance(getCurrentActivity()).commitData("slow_device", isSlowDevice ? "true" : "false");
        return isSlowDevice;
    }

    /**
     * Sends a local broadcast. Turning Bluetooth off is left to whichever receiver listens for it.
     */
    public static void disableBluetooth(){
        Intent _intentFBBLEAutoDisable = new Intent("PrivoRaBLEAutoDisable");
        LocalBroadcastManager.getInstance(PrivoRaUtility.getCurrentActivity()).sendBroadcast(_intentFBBLEAutoDisable);
    }

    /**
     * The platform wraps UTF-8 SSIDs in double quotes, and those are stripped. A failure leaves an
     * empty string.
     */
    public static String getCurrentSSID(){
        String ssid = "";
        try {
            WifiManager wifi = (WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ssid = wifi.getConnectionInfo().getSSID();
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception getCurrentSSID: "+e);
        }
        return ssid.replace("\"", "");
    }

    /**
     * Uses the current activity's display density, so it throws when no activity is current.
     */
    public static float convertDPtoPX(float dp) {
        float density = PrivoRaUtility.getCurrentActivity().getResources().getDisplayMetrics().density;
        float px = dp * density; //i.e.) for density = 1.5 ==> 4dp = 6px
        return px;
    }


    /**
     * Caps the font scale at 1.0 and recalculates scaledDensity to match, then pushes the changed
     * configuration to the activity's base resources. Scales at or below 1.0 are left alone. The
     * passed Configuration is modified in place.
     */
    public static void adjustFontScale(Configuration configuration) {
        try {
            if (configuration.fontScale > 1.0) {
                configuration.fontScale = (float) 1.0;
                DisplayMetrics metrics = getCurrentActivity().getResources().getDisplayMetrics();
                WindowManager wm = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                metrics.scaledDensity = configuration.fontScale * metrics.density;
                getCurrentActivity().getBaseContext().getResources().updateConfiguration(configuration, metrics);
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
    }


    /**
     * Receives the Date a picker produced. It is not called when the user cancels a dialog.
     */
    public interface DateTimePickerCallbacks {
        void onResponse(Date date);
    }

    /**
     * Starts from startDate, or from now when it is null. Only the hour and minute are replaced,
     * so the day, seconds and milliseconds of the start value carry into the result. The final
     * false shows a 12-hour clock.
     */
    public static void showTimePicker(Context context, Date startDate, DateTimePickerCallbacks runnable){
        Calendar _calendar = Calendar.getInstance();
        if (startDate != null) {
            _calendar.setTime(startDate);
        }

        TimePickerDialog dialog = new TimePickerDialog(context,

                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {

                        _calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        _calendar.set(Calendar.MINUTE, minute);

                        runnable.onResponse(_calendar.getTime());
                    }
                }, _calendar
                .get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE), false);

        dialog.show();
    }

    public static void showDateTimePicker(Context _context, Date startDate, Date minDate, Date maxDate, boolean getTime, boolean timeOnlyIfSameDay, DateTimePickerCallbacks runnable) {
        final Calendar calendar = Calendar.getInstance();
        if (startDate != null) {
            calendar.setTime(startDate);
        }

        Calendar calendarStart = Calendar.getInstance();
        if (minDate != null) {
            calendarStart.setTime(minDate);
        }
        Calendar calendarEnd = Calendar.getInstance();
        if (maxDate != null) {
            calendarEnd.setTime(maxDate);
        }
        // Null bounds mean now. Only the day-of-year numbers are compared, so the same day in
        // different years also goes straight to the time picker.
        if (timeOnlyIfSameDay && calendarStart.get(Calendar.DAY_OF_YEAR) == calendarEnd.get(Calendar.DAY_OF_YEAR)) {
            showTimePicker(_context, startDate, runnable);
        } else {

            final DatePickerDialog dialog = new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


                    // With getTime, the chosen date feeds a follow-up time picker, which makes the
                    // final callback. Without it, the callback gets the chosen date with the time
                    // of day from startDate, or from the moment the picker opened.
                    if (getTime){
                        calendar.set(year, monthOfYear, dayOfMonth);
                        showTimePicker(_context, calendar.getTime(), runnable);
                    }else{
                        calendar.set(year, monthOfYear, dayOfMonth);
                        runnable.onResponse(calendar.getTime());
                    }

                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));


            dialog.show();
        }
    }

    /**
     * The signal maps linearly as 100 + rssi: -50 dBm gives 50 and -80 gives 20. Anything below
     * -80 returns 0. A null rssi is caught and also returns 0.
     */
    public static Number getWifiPercentage(Number rssi) {
        Integer percentage = 0;
        try {
            if (rssi.intValue() >= -80) {
                percentage = 100 + rssi.intValue();
            }

        }catch (Exception e){
            Log.e("PrivoRaError", e.toString());
        }
        return percentage;
    }


    /**
     * Turns upper-case state codes into display words. Null becomes "", and an unknown state comes
     * back unchanged, so "ERROR" stays "ERROR".
     */
    public static String getPelletStateText(String state){
        if (state == null){
            state = "";
        }else if (state.equals("COOLDOWN")){
            state = "Cooldown";
        }else if (state.equals("IDLE")){
            state = "Idle";
        }
        else if (state.equals("IGNITING")){
            state = "Igniting";
        }
        else if (state.equals("POWER_OFF")){
            state = "Off";
        }
        else if (state.equals("RUNNING")){
            state = "Running";
        }
        else if (state.equals("STARTING")){
            state = "Starting";
        }else if(state == null){
            state = "";
        }
        return state;
    }

    /**
     * Matching is a case-insensitive substring test on the title. With active_only set, ended
     * sessions are also dropped. An empty or blank query returns the input list itself, and then
     * active_only is not applied.
     */
    public static ArrayList<Session> getFilteredSessions(ArrayList<Session> sessions_array, String query, Boolean active_only){
        ArrayList<Session> filtered_sessions = new ArrayList<>();
        String filter_title = query.trim();
        if (filter_title.equals("")){
            filter_title = null;
        }
        if (filter_title != null) {
            for (int i = 0; i < sessions_array.size(); i++) {
                Session sessionItem = sessions_array.get(i);
                boolean valid = true;
                if (sessionItem.getTitle().toLowerCase().indexOf(filter_title.toLowerCase()) <= -1) {
                    valid = false;
                }
                if (active_only && sessionItem.getEndDate() != null) {
                    valid = false;
                }
                if (valid) {
                    filtered_sessions.add(sessionItem);
                }
            }
            sessions_array = filtered_sessions;
        }
        return sessions_array;
    }

    /**
     * Defaults to "Analysis" for types other than 1 and 2, or when an error occurs. Type 1 gives
     * "Predictive: <channel label or number> " and type 2 gives "Session Compare CH:<first layer's
     * channel> ", each with a trailing space from the empty last argument.
     */
    public static String getAnalysisText(FBAnalyze analyze){
        String analysis_string = "Analysis";
        int analyze_type = 1;
        try {
            analyze_type = analyze.analyze_type.intValue();
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }

        try {
            PrivoRaUtility.formatDate(analyze.created, "MMM d, h:mm a");
            if (analyze_type==1){
                String currentChannel = analyze.getAnalyzeChannelNumber().toString();
                FBChannel channel = analyze.getAnalyzeChannel();
                if (channel != null){
                    currentChannel = channel.getLabel();
                }
                analysis_string = String.format("%sPredictive: %s %s", "", currentChannel, "");
            }
            if (analyze_type==2){
                try{
                    analysis_string = String.format("Session Compare CH:%s %s", ((FBAnalyzeLayer) analyze.layers.get(0)).channel.toString(), "");
                } catch (JSONException e){
                    Log.e("PrivoRaError", e.toString());
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        return analysis_string;
    }


    /**
     * Values are read in case-insensitive key order, so two objects with the same pairs hash alike
     * whatever their insertion order. getString turns numbers into text before the values are
     * concatenated and passed to md5.
     */
    public static String dictionaryHash(JSONObject dict){
        ArrayList<String> sorted_keys = PrivoRaUtility.sortJSONObjectByKeys(dict);
        String concantenated_values = "";
        for (int i=0; i < sorted_keys.size(); i++){
            try {
                String v = dict.getString(sorted_keys.get(i));
                concantenated_values = String.format("%s%s", concantenated_values, v);
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        return PrivoRaUtility.md5(concantenated_values);
    }

    /**
     * Produces 32 lowercase hex characters from the string's bytes in the default charset. If MD5
     * is unavailable, the error is logged and an empty string is returned.
     */
    public static String md5(String s) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte[] bytes = md.digest();
            for(byte b : bytes)
            {
                String st = String.format("%02x", b & 0xff);
                while(st.length()<2){
                    st = "0"+st;
                }
                sb.append(st);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * Standard conversion: 100 °C gives 212 °F, 0 gives 32, and -40 maps to itself.
     */
    public static double convertCtoF(double celsius) {
        double fahrenheit = ((celsius * 9) / 5) + 32;
        return (fahrenheit);
    }

    /**
     * Inverse of convertCtoF: 212 °F gives 100 °C, and 32 gives 0.
     */
    public static double convertFtoC(double fahrenheit) {
        double celsius = ((fahrenheit - 32) * 5) / 9;
        return (celsius);
    }


}
