package com.nordenia.leaplibrary.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Library log: every entry goes to logcat and to a bounded in-memory queue of the latest lines.
 * Level 0 is debug, 1 is error.
 */
public class Logger {
	private static final String TAG = "LeapLibrary";
	private static int maxLogQueueSize = 20;
	private static int maxLogBatchSize = 50;
	private static final List<String> queue = new ArrayList<String>();

	public static void setMaxLogQueveSize(int size) {
		maxLogQueueSize = size;
	}

	public static void setMaxLogBatchSize(int size) {
		maxLogBatchSize = size;
	}

	public static void log(int level, Object source, String message) {
		String line = (source == null ? "" : source.getClass().getSimpleName() + ": ") + message;
		if (level == 0)
			Log.d(TAG, line);
		else
			Log.e(TAG, line);
		synchronized (queue) {
			queue.add(line);
			while (queue.size() > maxLogQueueSize)
				queue.remove(0);
		}
	}

	public static void log(Exception e) {
		log(1, null, String.valueOf(e));
	}

}
