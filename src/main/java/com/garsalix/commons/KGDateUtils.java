/*
 * Formats and parses dates through a new SimpleDateFormat on each call, with the fixed 14-digit
 * yyyyMMddHHmmss text as the common output form. Parse failures surface as a RuntimeException
 * wrapping the ParseException. dealHour chains toTimeStamp, parse2Date and dateTime to shift a
 * loosely written time by whole hours.
 */
package com.garsalix.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具类
 */
public class KGDateUtils {

	private static final String DATE_TIME = "yyyyMMddHHmmss";

	/**
	 * 日期转为yyyyMMddHHmmss
	 */
	public static String dateTime(Date date) {
		return format(date, DATE_TIME);
	}

	/**
	 * No formatter is shared between calls, since SimpleDateFormat holds mutable state; output
	 * uses the JVM default time zone.
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date parse2Date(String date, String pattern) {
		return parse(date, new SimpleDateFormat(pattern));
	}

	/**
	 * 比较两个日期，a早于b为负，相同为0，晚于为正
	 */
	public static int compareDate(Date a, Date b) {
		// signum folds the result of compareTo to exactly -1, 0 or 1.
		return Integer.signum(a.compareTo(b));
	}

	/**
	 * 解析ASN1UTCTime.getTime()的文本，如200101120000GMT+00:00
	 */
	public static Date parseUTCTime(String utcTime) {
		// The z letter makes the parser read the GMT offset suffix, so the result honours that
		// offset rather than the default zone; the two-digit year is placed by SimpleDateFormat's
		// century window.
		return parse(utcTime, new SimpleDateFormat("yyMMddHHmmssz"));
	}

	/**
	 * ASN1UTCTime.getTime()的文本转为yyyyMMddHHmmss
	 */
	public static String formatUTCTime(String utcTime) {
		return dateTime(parseUTCTime(utcTime));
	}

	/**
	 * 解析以Z结尾的UTC时间
	 */
	public static Date parseUTC2Date(String utcTime, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		// The text is read as UTC, and a trailing Z is cut off first, so the pattern need not
		// contain it.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return parse(utcTime.endsWith("Z") ? utcTime.substring(0, utcTime.length() - 1) : utcTime, formatter);
	}

	/**
	 * 时间加减小时，op为"sub"时减，否则加
	 */
	public static String dealHour(String dateTime, String op, int hours) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parse2Date(toTimeStamp(dateTime), DATE_TIME));
		// Any op other than exactly "sub", including null, adds; for example, 01:00 minus 2 hours
		// rolls back to 23:00 of the previous day.
		calendar.add(Calendar.HOUR_OF_DAY, "sub".equals(op) ? -hours : hours);
		return dateTime(calendar.getTime());
	}

	/**
	 * 时间文本转为14位数字yyyyMMddHHmmss
	 */
	public static String toTimeStamp(String dateTime) {
		// Every non-digit is stripped, so yyyy-MM-dd HH:mm:ss.SSS text loses its separators and
		// the digits past the fourteenth are cut off; shorter input comes back unpadded.
		String digits = dateTime.replaceAll("\\D", "");
		return digits.length() > 14 ? digits.substring(0, 14) : digits;
	}

	private static Date parse(String date, SimpleDateFormat formatter) {
		try {
			return formatter.parse(date);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
}
