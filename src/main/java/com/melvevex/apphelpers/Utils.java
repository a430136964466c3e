/*
 * Stateless helpers for text, numbers, dates and a few system actions. They cover Russian plural
 * forms and transliteration, duration, size and count formatting, parsing of number ranges, date
 * checks in the default time zone, and opening links or using the clipboard. Timestamps passed in
 * are Unix seconds and are turned into milliseconds before use. cacheExpired is the one method
 * with lasting state: a time it keeps through Sets under the caller's key.
 */
package com.melvevex.apphelpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.ArrayRes;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class Utils {
    /**
     * Forms in the order pluralValue expects: one, few, many.
     */
    public static String[] pluralPhotos = {"фотография", "фотографии", "фотографий"};

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early, and the caller gets no sign of it.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Opens the url with ACTION_VIEW; false when no app can open it. */
    public static boolean openUrl(String url, Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context requires a new task, so the flag is
            // added only then.
            if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Failures such as no matching app end in the catch below and give false.
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            MyLog.log(e);
            return false;
        }
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static String pluralValue(Context c, @ArrayRes int forms, int n) {
        return pluralValue(n, c.getResources().getStringArray(forms));
    }

    /** Russian plural: forms are {one, few, many}, e.g. 1 / 2-4 / 5-20; a %d in the form is replaced by n. */
    public static String pluralValue(int n, String[] forms) {
        int a = Math.abs(n) % 100, b = a % 10;
        // Traces: n = 21 gives a = 21, b = 1 and so forms[0]; n = 12 falls in 11-14 and gives
        // forms[2]; n = 103 gives b = 3 and so forms[1]; n = 0 and n = 25 give forms[2].
        String form = (a >= 11 && a <= 14) || b == 0 || b >= 5 ? forms[2] : b == 1 ? forms[0] : forms[1];
        // A form without %d is returned as it is, so a form list may either include the count or
        // leave it out.
        return form.contains("%d") ? String.format(Locale.getDefault(), form, n) : form;
    }

    public static String TimestampToDate(long unixSec, String pattern) {
        // A new formatter on each call, since SimpleDateFormat keeps state while formatting. The
        // default locale and time zone apply.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(unixSec * 1000L));
    }

    public static String TimestampToDateFormat(String unixSec, String pattern) {
        // Surrounding spaces are trimmed; any other non-digit makes parseLong throw
        // NumberFormatException.
        return TimestampToDate(Long.parseLong(unixSec.trim()), pattern);
    }

    private static boolean sameDay(long unixSec, int daysAgo, boolean yearOnly) {
        Calendar now = Calendar.getInstance(), d = Calendar.getInstance();
        // Calendar.add rolls over into the previous year, so on 1 January "yesterday" is compared
        // with 31 December of last year.
        now.add(Calendar.DAY_OF_YEAR, -daysAgo);
        d.setTimeInMillis(unixSec * 1000L);
        return now.get(Calendar.YEAR) == d.get(Calendar.YEAR)
                && (yearOnly || now.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isDateToday(long unixSec) {
        return sameDay(unixSec, 0, false);
    }

    public static boolean isDateYesterday(long unixSec) {
        return sameDay(unixSec, 1, false);
    }

    public static boolean isDateThisYear(long unixSec) {
        return sameDay(unixSec, 0, true);
    }

    public static int newHeightByWidth(int srcW, int srcH, int newW) {
        // The long product keeps srcH * newW from overflowing an int, e.g. 1920x1080 at width 640
        // gives 1080 * 640 / 1920 = 360. A zero width returns srcH unchanged.
        return srcW == 0 ? srcH : (int) ((long) srcH * newW / srcW);
    }

    /** True when at least `minutes` have passed since the time stored under key (ms); then stores now. */
    public static boolean cacheExpired(String key, int minutes) {
        long now = System.currentTimeMillis();
        // An unseen key reads 0, so the first call returns true. The time is stored only on
        // expiry, so the window runs from the last expiry, not from the last check.
        if (now - Sets.getLong(key, 0) < minutes * 60000L) return false;
        Sets.set(key, now);
        return true;
    }

    /** "m:ss" (or "h:mm:ss"); withTenths appends tenths of a second for sources with ms precision. */
    public static String milliSecondsToTimer(long ms, boolean withTenths) {
        String s = convertSecToReadableDate((int) (ms / 1000));
        // E.g. 65432 ms gives "1:05", and the tenth is 432 / 100 = 4, so the result is "1:05.4".
        return withTenths ? s + "." + (ms % 1000) / 100 : s;
    }

    /** Duration text: "m:ss", or "h:mm:ss" from one hour. */
    public static String convertSecToReadableDate(int sec) {
        // E.g. 3725 s gives h = 1, m = 2, s = 5 and so "1:02:05"; hours are not capped at 24.
        int h = sec / 3600, m = sec / 60 % 60, s = sec % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static boolean isNumeric(String s) {
        // An optional minus followed by digits of any length. "" and "1.5" fail, and a true result
        // does not mean the value fits in an int.
        return s != null && s.matches("-?\\d+");
    }

    public static boolean stringIsNumeric(String s) {
        return isNumeric(s);
    }

    /** Lower-case hex MD5, 32 characters. */
    public static String getStringMD5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, d) reads the digest as a positive number. The zero padding brings back
            // the leading zeros that hex formatting would drop.
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String convertBytesToReadableSize(long bytes) {
        double v = bytes;
        int u = 0;
        // Divides by 1024 at most four times, stopping at terabytes: 1536 gives v = 1.5, u = 1, so
        // "1.5 KB", and 1023 stays "1023 B".
        for (; v >= 1024 && u < 4; u++) v /= 1024;
        return u == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %cB", v, "KMGT".charAt(u - 1));
    }

    public static int getStringLinesCount(CharSequence s) {
        // The -1 limit keeps trailing empty lines, so "a\n" counts 2 and "" counts 1.
        return s == null ? 0 : s.toString().split("\n", -1).length;
    }

    public static String getLinesFromString(String s, int n) {
        String[] lines = s.split("\n", -1);
        // Keeps the first n lines; a string with n lines or fewer comes back unchanged.
        return lines.length <= n ? s : TextUtils.join("\n", Arrays.copyOf(lines, n));
    }

    public static String splitThousands(int n) {
        return splitThousands(String.valueOf(n));
    }

    public static String splitThousands(String n) {
        return splitThousands(n, " ");
    }

    /** "1234567" -> "1 234 567" with sep " ". */
    public static String splitThousands(String n, String sep) {
        // Each digit followed by whole groups of three digits up to the end gets sep after it.
        // quoteReplacement keeps a $ or \ in sep literal.
        return n.replaceAll("(\\d)(?=(\\d{3})+$)", "$1" + Matcher.quoteReplacement(sep));
    }

    /** 950 -> "950", 1234 -> "1.2K", 12345 -> "12K", 1234567 -> "1.2M". */
    public static String roundKiloFormat(int n) {
        if (n < 1000) return String.valueOf(n);
        double v = n < 1000000 ? n / 1000.0 : n / 1000000.0;
        // Below 10 one decimal is kept, floored rather than rounded, and a trailing .0 is removed:
        // 1000 gives "1K" and 1999 gives "1.9K". From 10 on only the integer part is shown, so
        // 999999 gives "999K".
        String s = v < 10 ? String.format(Locale.US, "%.1f", Math.floor(v * 10) / 10).replace(".0", "") : String.valueOf((int) v);
        return s + (n < 1000000 ? "K" : "M");
    }

    public static boolean isNetworkExists(Context c) {
        return NetUtils.isConnected(c);
    }

    /** Screen size class: 1 small, 2 normal, 3 large, 4 xlarge. */
    public static int determineScreen(Context c) {
        return c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int getPercentFrom(int value, int max) {
        // The long product avoids overflow. The result is truncated, so 1 of 3 gives 33, and a
        // zero max gives 0.
        return max == 0 ? 0 : (int) (value * 100L / max);
    }

    /** "1-3,7" -> [1, 2, 3, 7]. */
    public static List<Integer> parseIntRanges(String ranges) {
        List<Integer> list = new ArrayList<>();
        for (String part : ranges.split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            // The search starts at index 1 so that a leading minus is not read as the dash. Thus
            // "-5" is a single value, "-3-2" runs from -3 to 2, and a reversed range such as "5-3"
            // adds nothing.
            int dash = part.indexOf('-', 1);
            int from = Integer.parseInt((dash < 0 ? part : part.substring(0, dash)).trim());
            int to = dash < 0 ? from : Integer.parseInt(part.substring(dash + 1).trim());
            for (int i = from; i <= to; i++) list.add(i);
        }
        return list;
    }

    private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * Indexed to match CYR letter by letter; the two empty entries drop their letters from the
     * output.
     */
    private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o",
            "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

    public static String translitCyrrilic(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            int i = CYR.indexOf(Character.toLowerCase(ch));
            if (i < 0) sb.append(ch);
            else if (Character.isUpperCase(ch) && !LAT[i].isEmpty())
                sb.append(Character.toUpperCase(LAT[i].charAt(0))).append(LAT[i].substring(1));
            else sb.append(LAT[i]);
        }
        return sb.toString();
    }

    /** The smaller of a and b, where 0 counts as "no value". */
    public static int minNoZero(int a, int b) {
        return a == 0 ? b : b == 0 ? a : Math.min(a, b);
    }
}
