/*
 * Static helpers that read JSON values as text, parse and format dates with SimpleDateFormat
 * patterns, and quote or unescape parameter text.
 */
package org.ellaria.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.simple.JSONObject;

public class CliUtils {

	public static String getString(JSONObject json, String key) {
		Object value = json.get(key);
		// A missing key or JSON null gives an empty string, so callers need no null check.
		return value == null ? "" : value.toString();
	}

	public static Calendar getCalendar(String text, String format) throws CliClient.ClientException {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat(format).parse(text));
		} catch (ParseException exception) {
			throw new CliClient.ClientException(exception.getMessage());
		}
		return calendar;
	}

	public static String getJsonDateAsString(Calendar calendar, String format) {
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	public static String doubleQuoteString(String value) {
		// Embedded quotes are doubled, so a"b becomes "a""b".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	// The two characters \n in a parameter stand for a line break.
	public static String convertNewLine(String value) {
		return value.replace("\\n", "\n");
	}
}
