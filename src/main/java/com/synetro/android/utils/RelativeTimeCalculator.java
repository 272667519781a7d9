package com.synetro.android.utils;

import android.text.format.DateUtils;

/**
 * Turns an epoch time into text relative to now.
 */
public class RelativeTimeCalculator {

    private static final String JUST_NOW = "just now";

    /**
     * "just now" for less than a minute ago (or a time in the future), otherwise text such as
     * "5 minutes ago", "3 hours ago" or "2 days ago"; times older than a week show their date.
     *
     * @param timeSeconds The epoch time in seconds.
     */
    public static String calculateRelativeTime(long timeSeconds) {
        long timeMillis = timeSeconds * DateUtils.SECOND_IN_MILLIS;
        long now = System.currentTimeMillis();
        if (now - timeMillis < DateUtils.MINUTE_IN_MILLIS) {
            return JUST_NOW;
        }
        return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
