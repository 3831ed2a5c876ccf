/*
 * Application entry point that logs the start of the process and schedules the first printer
 * refresh broadcast one hour ahead.
 */
package com.veltevex.cloudprint;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.veltevex.cloudprint.receiver.PrinterUpdateReceiver;

import com.veltevex.cloudprint.utils.Log;

public class cloudprint extends Application {

	public void onCreate() {
		super.onCreate();
		// Runs once each time the process starts, so every start arms the alarm again.
		Log.i("cloudprintapp","fabric started");
		// Arms the hourly printer refresh; the receiver sets each next alarm itself.
		Intent refresh = new Intent(this, PrinterUpdateReceiver.class).putExtra("alarm_message", "refresh");
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				PendingIntent.getBroadcast(this, 192837, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
}
