package com.veltevex.cloudprint.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.veltevex.cloudprint.asynctask.PrinterUpdaterAsyncTask;

import java.util.Calendar;

public class PrinterUpdateReceiver extends BroadcastReceiver {

	/**
	 * Called when the alarm goes off; refreshes the printers and schedules the next alarm one hour
	 * later.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			// With no extras this throws, the catch only shows a toast, and no next alarm is
			// scheduled.
			intent.getExtras().getString("alarm_message");
			new PrinterUpdaterAsyncTask(context).execute();

			// Update again in one hour
			Calendar updateTime = Calendar.getInstance();
			updateTime.add(Calendar.MINUTE, 60); // 60 min later

			// Schedule the next alarm
			Intent myIntent = new Intent(context, PrinterUpdateReceiver.class);
			myIntent.putExtra("alarm_message", "O'Doyle Rules!");
			// Reusing one request code with FLAG_UPDATE_CURRENT keeps a single pending broadcast,
			// so each reschedule replaces the previous alarm.
			PendingIntent pending = PendingIntent.getBroadcast(context, 192837, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// RTC_WAKEUP fires at wall-clock time and wakes the device.
			alarm.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), pending);


		} catch (Exception e) {
			Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}			
	}
}
