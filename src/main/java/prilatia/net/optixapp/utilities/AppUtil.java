package prilatia.net.optixapp.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import prilatia.net.optixapp.VenueSettings;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/**
 * Small helpers shared by the screens: numbers and money, sizes, text checks, and dates and times.
 * Times are Unix seconds; day minutes count from the day's midnight; weekdays run from 1 (Sunday)
 * to 7 (Saturday), as in Calendar.
 */
public final class AppUtil {
    /** How the server writes dates and times. */
    public static final DateFormat SERVER_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Bookings start and end on quarter hours. */
    private static final int TIME_INTERVAL_SECONDS = 15 * 60;
    private static final String[] ORDINAL_WORDS = {"first", "second", "third", "fourth", "fifth"};

    private AppUtil() {
    }

    // region numbers and text

    /** The number, or -1 when the text is not one. */
    public static int parseStringToInt(String text) {
        return isNumberParsableInt(text) ? Integer.parseInt(text.trim()) : -1;
    }

    public static boolean isNumberParsableInt(String text) {
        try {
            Integer.parseInt(text == null ? "" : text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True for null, empty and "null" text. */
    public static boolean isNull(String text) {
        return text == null || text.trim().isEmpty() || text.equals("null");
    }

    /** "$12.5" for 12.5, "$12" for 12: at most two decimals. */
    public static String formatCurrency(String currencySymbol, float amount) {
        return (currencySymbol == null ? "" : currencySymbol) + formatCurrency(amount);
    }

    public static String formatCurrency(float amount) {
        return new DecimalFormat("#,##0.##").format(amount);
    }

    /** "$12.50": always two decimals. */
    public static String formatCurrencyTwoDecimal(String currencySymbol, float amount) {
        return (currencySymbol == null ? "" : currencySymbol) + new DecimalFormat("#,##0.00").format(amount);
    }

    /** A used amount of an allowance, with at most two decimals and no grouping. */
    public static String formatUsageCurrency(float amount) {
        return new DecimalFormat("0.##").format(amount);
    }

    /** "12.50" gives "12.5", "3.0" gives "3"; text that is not a number is returned as it is. */
    public static String removeAllTrailingZeros(String number) {
        try {
            return new BigDecimal(number.trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return number;
        }
    }

    public static String formatUserName(String name, String surname) {
        return ((isNull(name) ? "" : name.trim()) + " " + (isNull(surname) ? "" : surname.trim())).trim();
    }

    public static boolean validateEmailStringPattern(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    public static boolean validatePhoneStringPattern(String text) {
        return text != null && Patterns.PHONE.matcher(text.trim()).matches();
    }

    /** 1 gives "1st", 22 gives "22nd", 13 gives "13th". */
    public static String ordinal(int number) {
        int lastTwo = number % 100;
        String suffix = lastTwo >= 11 && lastTwo <= 13 ? "th"
                : number % 10 == 1 ? "st" : number % 10 == 2 ? "nd" : number % 10 == 3 ? "rd" : "th";
        return number + suffix;
    }

    /** 1 gives "first" ... 5 gives "fifth" (weeks of a month). */
    public static String ordinalString(int number) {
        return number >= 1 && number <= ORDINAL_WORDS.length ? ORDINAL_WORDS[number - 1] : ordinal(number);
    }

    /** "monthly" gives "per month": the long form of a price frequency. */
    public static String frequencyTermsLong(String frequency) {
        if (frequency == null) return "";
        switch (frequency.toLowerCase(Locale.US)) {
            case "daily": return "per day";
            case "weekly": return "per week";
            case "monthly": return "per month";
            case "yearly": return "per year";
            default: return frequency.toLowerCase(Locale.US).replace('_', ' ');
        }
    }

    // endregion

    // region screen

    public static int dpToPixel(float dp) {
        return Math.round(dpToPixelFloat(dp));
    }

    public static float dpToPixelFloat(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float pixelToDp(float pixels) {
        return pixels / Resources.getSystem().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isOreoAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Whether any part of the view is on the activity's screen. */
    public static boolean isVisible(Activity activity, View view) {
        Rect screen = new Rect();
        activity.getWindow().getDecorView().getHitRect(screen);
        return view.getLocalVisibleRect(screen);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) focus = new View(activity);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void setNumberPickerTextColor(NumberPicker picker, int colorRes) {
        int color = ContextCompat.getColor(picker.getContext(), colorRes);
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) ((EditText) child).setTextColor(color);
        }
        picker.invalidate();
    }

    /** The picker's selection divider has no public setter, so its private field is set. */
    public static void setDividerColor(NumberPicker picker, Drawable divider) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, divider);
            picker.invalidate();
        } catch (ReflectiveOperationException e) {
            // The platform names the field otherwise: the default divider stays.
        }
    }

    // endregion

    // region time zones

    public static TimeZone getDeviceTimezone() {
        return TimeZone.getDefault();
    }

    public static TimeZone getVenueLocationTimezone(Context context, VenueLocation location) {
        return location == null ? getSelectedVenueLocationTimezone(context)
                : VenueSettings.with(context).getLocationTimezone(location.locationId);
    }

    /** An unknown location gives the selected location's zone, or the device's without fallback. */
    public static TimeZone getVenueLocationTimezone(Context context, int locationId, boolean fallbackToSelectedLocation) {
        if (VenueLocation.getVenueLocation(locationId) == null) {
            return fallbackToSelectedLocation ? getSelectedVenueLocationTimezone(context) : getDeviceTimezone();
        }
        return VenueSettings.with(context).getLocationTimezone(locationId);
    }

    public static TimeZone getSelectedVenueLocationTimezone(Context context) {
        return VenueSettings.with(context).getLocationTimezone(PersistenceUtil.getSelectedVenueLocationId(context));
    }

    // endregion

    // region calendars and timestamps

    /** Now, in the selected location's time zone. */
    public static Calendar getCalendarInstance(Context context) {
        return getCalendarInstance(getSelectedVenueLocationTimezone(context));
    }

    public static Calendar getCalendarInstance(TimeZone timeZone) {
        return Calendar.getInstance(timeZone, Locale.getDefault());
    }

    /** The day of the timestamp at that minute of the day (1440: the midnight that ends it). */
    public static Calendar getCalendarInstance(Context context, int timestamp, int dayMinutes) {
        return getCalendarInstance(context, timestamp, dayMinutes, getSelectedVenueLocationTimezone(context));
    }

    public static Calendar getCalendarInstance(Context context, int timestamp, int dayMinutes, TimeZone timeZone) {
        Calendar calendar = calendarAt(timestamp, timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, dayMinutes / 60);
        calendar.set(Calendar.MINUTE, dayMinutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static int getTimestamp(Context context, TimeZone timeZone, int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = getCalendarInstance(timeZone);
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    public static Date getDate(Context context, int timestamp) {
        return new Date(timestamp * 1000L);
    }

    /** Now rounded down to the quarter hour. */
    public static int getCurrentRoundDownTimeInterval() {
        int now = (int) (System.currentTimeMillis() / 1000);
        return now - now % TIME_INTERVAL_SECONDS;
    }

    /** Now rounded up to the quarter hour. */
    public static int getCurrentRoundUpTimeInterval() {
        return roundUpUnixTimestamp((int) (System.currentTimeMillis() / 1000));
    }

    public static int roundUpUnixTimestamp(int timestamp) {
        int rest = timestamp % TIME_INTERVAL_SECONDS;
        return rest == 0 ? timestamp : timestamp - rest + TIME_INTERVAL_SECONDS;
    }

    /** Seconds from now, rounded down to the quarter hour as the searches that add it start, to the end of today at the selected location. */
    public static int getTimeUntilTodayMidnight(Context context) {
        int now = getCurrentRoundDownTimeInterval();
        return getMidnight2400Time(context, now) - now;
    }

    /** The midnight that ends the timestamp's day at the selected location. */
    public static int getMidnight2400Time(Context context, int timestamp) {
        return (int) (getCalendarInstance(context, timestamp, 1440).getTimeInMillis() / 1000);
    }

    public static boolean isToday(Context context, int timestamp) {
        int now = (int) (System.currentTimeMillis() / 1000);
        return isSameDay(context, now, timestamp, getSelectedVenueLocationTimezone(context));
    }

    public static boolean isSameDay(Context context, int timestamp1, int timestamp2, TimeZone timeZone) {
        Calendar first = calendarAt(timestamp1, timeZone);
        Calendar second = calendarAt(timestamp2, timeZone);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /** Calendar days from the first timestamp's day to the second's, at the selected location. */
    public static int daysBetweenDates(Context context, int from, int to) {
        TimeZone zone = getSelectedVenueLocationTimezone(context);
        long start = getCalendarInstance(context, from, 0, zone).getTimeInMillis();
        long end = getCalendarInstance(context, to, 0, zone).getTimeInMillis();
        return Math.round((end - start) / (float) TimeUnit.DAYS.toMillis(1));
    }

    /** The weekday (1 = Sunday) of the timestamp at the selected location; a negative one means now. */
    public static int getDayOfWeek(Context context, int timestamp) {
        return getDayOfWeek(context, timestamp, getSelectedVenueLocationTimezone(context));
    }

    public static int getDayOfWeek(Context context, int timestamp, TimeZone timeZone) {
        Calendar calendar = timestamp < 0 ? getCalendarInstance(timeZone) : calendarAt(timestamp, timeZone);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayMinutes(Context context, int timestamp) {
        return getDayMinutes(context, timestamp, getSelectedVenueLocationTimezone(context));
    }

    public static int getDayMinutes(Context context, int timestamp, TimeZone timeZone) {
        Calendar calendar = calendarAt(timestamp, timeZone);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /** As getDayMinutes, but midnight counts as the end of the day (1440), for end times. */
    public static int getDayMinutesWithHour0As24(Context context, int timestamp, TimeZone timeZone) {
        int minutes = getDayMinutes(context, timestamp, timeZone);
        return minutes == 0 ? 1440 : minutes;
    }

    private static Calendar calendarAt(int timestamp, TimeZone timeZone) {
        Calendar calendar = getCalendarInstance(timeZone);
        calendar.setTimeInMillis(timestamp * 1000L);
        return calendar;
    }

    // endregion

    // region time and date text

    /** A minute of the day as the device shows times, e.g. "9:30 AM" or "09:30". */
    public static String timeString(Context context, int dayMinutes) {
        Calendar calendar = getCalendarInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(TimeUnit.MINUTES.toMillis(dayMinutes % 1440));
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static String timeStringWithTimezone(Context context, int timestamp, TimeZone timeZone) {
        return timeString(context, getDayMinutes(context, timestamp, timeZone));
    }

    public static String timeStringWithDeviceTimezone(Context context, int timestamp) {
        return timeStringWithTimezone(context, timestamp, getDeviceTimezone());
    }

    /** 90 gives "1 hour 30 minutes". */
    public static String durationLongString(Context context, int minutes) {
        int hours = minutes / 60;
        int rest = minutes % 60;
        String hourText = hours == 0 ? "" : hours + (hours == 1 ? " hour" : " hours");
        String minuteText = rest == 0 && hours > 0 ? "" : rest + (rest == 1 ? " minute" : " minutes");
        return (hourText + " " + minuteText).trim();
    }

    /** 90 gives "1h 30m"; from two hours on, "2h+". */
    public static String durationToMidStringMaxTo2Hr(Context context, int minutes) {
        if (minutes >= 120) return "2h+";
        int hours = minutes / 60;
        int rest = minutes % 60;
        return ((hours > 0 ? hours + "h " : "") + (rest > 0 || hours == 0 ? rest + "m" : "")).trim();
    }

    public static String dayOfWeekString(Context context, int weekday) {
        Calendar calendar = getCalendarInstance(getDeviceTimezone());
        calendar.set(Calendar.DAY_OF_WEEK, weekday);
        return format("EEEE", calendar.getTimeInMillis(), getDeviceTimezone());
    }

    /** "Jan" for month 0. */
    public static String month3Letters(Context context, int month) {
        Calendar calendar = getCalendarInstance(getDeviceTimezone());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        return format("MMM", calendar.getTimeInMillis(), getDeviceTimezone());
    }

    /** "Jan 5, 2026" at the selected location. */
    public static String dateStringMMMD_YYYY(Context context, int timestamp) {
        return dateStringMMMD_YYYY(context, timestamp, getSelectedVenueLocationTimezone(context));
    }

    public static String dateStringMMMD_YYYY(Context context, int timestamp, TimeZone timeZone) {
        return format("MMM d, yyyy", timestamp * 1000L, timeZone);
    }

    public static String dateStringMMMD_YYYY_UTC(Context context, int timestamp) {
        return dateStringMMMD_YYYY(context, timestamp, TimeZone.getTimeZone("UTC"));
    }

    /** "January 5, 2026" at the selected location. */
    public static String dateStringLongMMMD_YYYY(Context context, int timestamp) {
        return format("MMMM d, yyyy", timestamp * 1000L, getSelectedVenueLocationTimezone(context));
    }

    /** "January 2026". */
    public static String dateStringMMMMYYYY(Context context, int timestamp, TimeZone timeZone) {
        return format("MMMM yyyy", timestamp * 1000L, timeZone);
    }

    /** "Jan 05". */
    public static String dateStringMMMDD(Context context, int timestamp, TimeZone timeZone) {
        return format("MMM dd", timestamp * 1000L, timeZone);
    }

    /** "Mon, Jan 05". */
    public static String dateStringDDDMMMDD(Context context, int timestamp, TimeZone timeZone) {
        return format("EEE, MMM dd", timestamp * 1000L, timeZone);
    }

    /** "Monday, January 05" at the selected location. */
    public static String dateStringDDDDMMMMDD(Context context, int timestamp) {
        return format("EEEE, MMMM dd", timestamp * 1000L, getSelectedVenueLocationTimezone(context));
    }

    private static String format(String pattern, long millis, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    // endregion
}
