/*
 * Turns timestamps into readable labels: a relative day word for recent days or a full date
 * otherwise, plus an hour:minute time marked morning or afternoon. Both GetDistance overloads
 * first ask TimeFilter for a relative label and fall back to the formatted date when it returns an
 * empty string. The long overload puts the time after the day label; the string overload puts it
 * before. StringFormatter masks a name, and stringToLong parses the same text format the string
 * overload accepts.
 */
package com.example.MobilePhotokx.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatterTime {
    /**
     * p_time is in epoch milliseconds; the result is a day label, then a comma, then the marked
     * time.
     */
    public String GetDistance(long p_time) {
        String result = "";
        long c_time = System.currentTimeMillis();
        result = TimeFilter(c_time, p_time);
        if (result == "") {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy年MM月dd日");
            Date date1 = new Date(p_time);
            result = dateFormat.format(date1).toString();
        }

        // hh is the 12-hour clock, so the separate HH value below picks the marker; e.g. 14:05
        // gives time "02:05" and hour 14, which selects the afternoon marker.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
        Date date2 = new Date(p_time);
        String time = timeFormat.format(date2).toString();

        SimpleDateFormat timeFilter = new SimpleDateFormat("HH");
        int hour = Integer.valueOf(timeFilter.format(date2).toString());

        if (hour < 12) {
            Logger.e("hour", hour + "");
            result = result + ", 上午" + time;
        } else {
            result = result + ", 下午" + time;
        }

        return result;
    }

    /**
     * The text must match yyyy/MM/dd HH:mm:ss; if parsing fails, time stays 0 and the epoch start
     * is formatted instead of an error being raised.
     */
    public String GetDistance(String p_time) {
        String result = "";
        long c_time = System.currentTimeMillis();
        long time = 0;
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        Date date;
        try {
            date = sDateFormat.parse(p_time);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        result = TimeFilter(c_time, time);
        if (result == "") {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy年MM月dd日");
            Date date1 = new Date(time);
            result = dateFormat.format(date1).toString();
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
        Date date2 = new Date(time);
        String timeStr = timeFormat.format(date2).toString();
        SimpleDateFormat timeFilter = new SimpleDateFormat("HH");
        int hour = Integer.valueOf(timeFilter.format(date2).toString());
        if (hour < 12) {
            result = "上午" + timeStr + ", " + result;
        } else {
            result = "下午" + timeStr + ", " + result;
        }
        return result;
    }

    /**
     * Returns a relative day label, or an empty string when p_time is neither within 24 hours nor
     * on the calendar date one or two days before now.
     */
    private String TimeFilter(long c_time, long p_time) {
        String result = "";
        // Integer division truncates, so a 23.9-hour gap counts as 23 and this branch covers gaps
        // under 24 full hours; it also takes future times, whose gap is negative. Inside it only
        // the day-of-month is compared: a match gives the today label, anything else the yesterday
        // label.
        if (((c_time - p_time) / 3600000) < 24) {
            SimpleDateFormat toDay = new SimpleDateFormat("dd");
            Date dateHere = new Date(c_time);
            Date dataThere = new Date(p_time);
            String datePresent = toDay.format(dateHere).toString();
            String datePresentThere = toDay.format(dataThere).toString();
            if (datePresent.equals(datePresentThere)) {
                result = "今天";
            } else {
                result = "昨天";
            }

        } else {
            // Past 24 hours, the calendar dates exactly one and two days before now decide the
            // label; e.g. with now at 10:00, a p_time 26 hours earlier is at 08:00 on the date one
            // day back and gets the yesterday label.
            long yesterday = c_time - 24 * 3600000;
            long dayBefore = c_time - 24 * 2 * 3600000;
            SimpleDateFormat toDay2 = new SimpleDateFormat("yyyyMMdd");
            Date date2 = new Date(yesterday);
            Date date3 = new Date(dayBefore);
            Date date4 = new Date(p_time);
            String dateYesterday = toDay2.format(date2).toString();
            String dateBefBefore = toDay2.format(date3).toString();
            String datePast = toDay2.format(date4).toString();

            if (datePast.equals(dateYesterday)) {
                result = "昨天";
            } else if (datePast.equals(dateBefBefore)) {
                result = "前天";
            }
        }
        return result;
    }

    /**
     * Keeps the first char and replaces each later one with an asterisk, e.g. "abcd" becomes
     * "a***"; an empty string has no first char, so the index throws.
     */
    public static String StringFormatter(String str) {
        String nick_name = "";
        char[] ch_nick_name = str.toCharArray();

        nick_name += ch_nick_name[0];
        for (int i = 1; i < ch_nick_name.length; i++) {
            nick_name += "*";
        }
        return nick_name;
    }

    /**
     * Returns epoch milliseconds for yyyy/MM/dd HH:mm:ss text in the default time zone, or 0 when
     * the text does not parse.
     */
    public static long stringToLong(String p_time) {
        long time = 0;
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        Date date;
        try {
            date = sDateFormat.parse(p_time);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }
}
