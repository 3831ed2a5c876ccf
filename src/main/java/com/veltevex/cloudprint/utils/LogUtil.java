/*
 * Mirrors log messages to logcat at once and, in batches, to log.txt under cloudprint/log on
 * external storage. Entries wait in the shared logEntries list; writeToLog is synchronized so
 * concurrent callers do not interleave changes to it.
 */
package com.veltevex.cloudprint.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class LogUtil {
	public static ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();

	public static synchronized void writeToLog(String tag, String message) {
		Log.i(tag, message);

		logEntries.add(new LogEntry(1, tag, message));
		// The eleventh buffered entry triggers the write, so the file grows eleven lines at a
		// time. If writing throws, clear is skipped and the kept entries are written again on the
		// next call.
		if (logEntries.size()>10) {
			File filetoprint = new File(Environment.getExternalStorageDirectory() + "/cloudprint/log/");
			filetoprint.mkdirs();
			try {
				FileWriter fstream = new FileWriter(Environment.getExternalStorageDirectory() + "/cloudprint/log/log.txt",true);
				for (LogEntry logEntry : logEntries) {
					fstream.append(logEntry.getTag()+":"+logEntry.getMessage()+"\n");
				}
				logEntries.clear();
				fstream.flush();
				fstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
