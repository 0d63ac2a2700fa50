package com.alvoria.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class KXTextUtil {

	private static final String[] DATE_FORMATS = {
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd",
	};

	/**
	 * A time in milliseconds as the app shows it: "刚刚", "5分钟前", "3小时前" on the same day,
	 * "昨天 08:30", "5月20日 08:30" in the same year, else "2013年5月20日".
	 */
	public static String formatTimestamp(long timeInMillis) {
		long now = System.currentTimeMillis();
		long diff = now - timeInMillis;
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timeInMillis);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);

		if (diff >= 0 && diff < 60 * 1000L)
			return "刚刚";
		if (diff >= 0 && diff < 60 * 60 * 1000L)
			return (diff / (60 * 1000L)) + "分钟前";
		if (diff >= 0 && isSameDay(then, today))
			return (diff / (60 * 60 * 1000L)) + "小时前";

		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		if (isSameDay(then, yesterday))
			return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(then.getTime());
		if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR))
			return new SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()).format(then.getTime());
		return new SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(then.getTime());
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; a plain number is taken as
	 * seconds since 1970. Returns null for anything else.
	 */
	public static Date parseDate(String text) {
		if (Utils.isNullOrEmpty(text))
			return null;
		String s = text.trim();
		if (s.matches("\\d+"))
			return new Date(Long.parseLong(s) * 1000L);
		for (String pattern : DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
			format.setLenient(false);
			try {
				return format.parse(s);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/**
	 * The age today of a child born on birthday ("yyyy-MM-dd"), see getAgeStringAtDate.
	 */
	public static String getAgeString(String birthday) {
		Date born = parseDate(birthday);
		if (born == null)
			return "";
		return ageBetween(born, new Date());
	}

	/**
	 * The age at date of a child born on birthday, like "1岁3个月", "5个月12天" or "8天". Both
	 * dates are read from their "yyyy-MM-dd" start. Empty when a date is unreadable or the date
	 * is before the birthday.
	 */
	public static String getAgeStringAtDate(String birthday, String date) {
		Date born = parseDay(birthday);
		Date at = parseDay(date);
		if (born == null || at == null)
			return "";
		return ageBetween(born, at);
	}

	private static Date parseDay(String text) {
		if (Utils.isNullOrEmpty(text))
			return null;
		try {
			// parse reads the leading date and ignores any time after it
			return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static String ageBetween(Date born, Date at) {
		Calendar from = Calendar.getInstance();
		from.setTime(born);
		Calendar to = Calendar.getInstance();
		to.setTime(at);
		if (to.before(from))
			return "";

		int years = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
		int months = to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
		int days = to.get(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH);
		if (days < 0) {
			months--;
			Calendar prev = (Calendar) to.clone();
			prev.add(Calendar.MONTH, -1);
			days += prev.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		if (months < 0) {
			years--;
			months += 12;
		}

		StringBuilder sb = new StringBuilder();
		if (years > 0) {
			sb.append(years).append("岁");
			if (months > 0)
				sb.append(months).append("个月");
		} else if (months > 0) {
			sb.append(months).append("个月");
			if (days > 0)
				sb.append(days).append("天");
		} else {
			sb.append(days).append("天");
		}
		return sb.toString();
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
