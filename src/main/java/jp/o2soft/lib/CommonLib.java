package jp.o2soft.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;

/**
 * 共通処理
 */
public class CommonLib {

	public static void savePreferences(Context context, String key, String value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString(key, value).commit();
	}

	/**
	 * A key never saved reads as "".
	 */
	public static String loadPreferences(Context context, String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(key, "");
	}

	public static void showDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * GET the url and return the body; a status of 400 or more throws.
	 */
	public static byte[] http2data(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		try {
			if (con.getResponseCode() >= 400) {
				throw new Exception("http status: " + con.getResponseCode());
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Lower-case hex of the MD5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) return;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	public static TextView makeTextView(Context context, String text, int size, int color, int gravity) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(size);
		tv.setTextColor(color);
		tv.setGravity(gravity);
		return tv;
	}

	/**
	 * Next fire time after now, in epoch seconds, of a schedule first fired at fireDate and
	 * repeated every minute, hour, day, week, month or year; 0 for any other interval.
	 */
	public static long getRepeatTime(String repeatInterval, int fireDate) {
		int field;
		if ("minute".equals(repeatInterval)) field = Calendar.MINUTE;
		else if ("hour".equals(repeatInterval)) field = Calendar.HOUR_OF_DAY;
		else if ("day".equals(repeatInterval)) field = Calendar.DAY_OF_MONTH;
		else if ("week".equals(repeatInterval)) field = Calendar.WEEK_OF_YEAR;
		else if ("month".equals(repeatInterval)) field = Calendar.MONTH;
		else if ("year".equals(repeatInterval)) field = Calendar.YEAR;
		else return 0;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fireDate * 1000L);
		long now = System.currentTimeMillis();
		int count = 0;
		if (field == Calendar.MINUTE || field == Calendar.HOUR_OF_DAY) {
			// Fixed lengths: skip the intervals that have surely passed.
			count = (int) Math.max(0, (now / 1000L - fireDate) / (field == Calendar.MINUTE ? 60 : 3600));
		}
		Calendar next = (Calendar) cal.clone();
		next.add(field, count);
		// Counted from the first fire date, so month ends and leap days don't drift.
		while (next.getTimeInMillis() <= now) {
			count++;
			next = (Calendar) cal.clone();
			next.add(field, count);
		}
		return next.getTimeInMillis() / 1000L;
	}
}
