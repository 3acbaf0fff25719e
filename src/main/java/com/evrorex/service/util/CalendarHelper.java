package com.evrorex.service.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hands events to the device's calendar app.
 */
public class CalendarHelper {
    private static final long ONE_HOUR = 60L * 60L * 1000L;
    private static final String[] DATE_TIME_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Opens the calendar app's new-event screen filled from the request
     * title/start/end/location/description (each part URL-encoded; all but the title optional).
     * Start and end are epoch milliseconds or local times such as 2024-05-01T18:30; a date alone
     * makes an all-day event. Without an end the event lasts an hour. Without a calendar app the
     * user is told the feature is not supported.
     */
    public static void addCalendarEvent(BaseActivity baseActivity, String request) {
        String[] parts = request == null ? new String[0] : request.split("/", -1);
        String title = part(parts, 0);
        String start = part(parts, 1);
        String end = part(parts, 2);
        String location = part(parts, 3);
        String description = part(parts, 4);

        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        if (location.length() > 0) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }
        if (description.length() > 0) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        }
        long begin = parseTime(start);
        if (begin > 0) {
            long finish = parseTime(end);
            if (isDateOnly(start)) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            }
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, finish > begin ? finish : begin + ONE_HOUR);
        }
        try {
            baseActivity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("CalendarHelper", "No calendar app: " + ex.getMessage(), ex);
            NotificationHelper.shortToast(ConfigHelper.localize("feature_not_supported_message"));
        }
    }

    /** The decoded, trimmed part at index, or "". */
    private static String part(String[] parts, int index) {
        if (index >= parts.length || parts[index] == null) {
            return "";
        }
        String decoded = ABUrlEncoder.decode(parts[index]);
        return decoded == null ? "" : decoded.trim();
    }

    private static boolean isDateOnly(String value) {
        return value.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    /** Epoch milliseconds of the value, or 0 when it is empty or not a time. */
    private static long parseTime(String value) {
        if (value.length() == 0) {
            return 0;
        }
        if (value.matches("\\d+")) {
            return ConvertHelper.stringToLong(value, 0);
        }
        for (String pattern : DATE_TIME_PATTERNS) {
            Date date = parse(value, pattern);
            if (date != null) {
                return date.getTime();
            }
        }
        if (isDateOnly(value)) {
            Date date = parse(value, DATE_PATTERN);
            if (date != null) {
                return date.getTime();
            }
        }
        return 0;
    }

    private static Date parse(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException ex) {
            return null;
        }
    }
}
