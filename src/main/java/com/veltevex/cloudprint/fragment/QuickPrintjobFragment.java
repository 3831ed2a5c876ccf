/*
 * Shows a print job's printer, status and creation time in an alert dialog. Delete starts a
 * background task that removes the job through CloudPrintManager and then tells the listener.
 */
package com.veltevex.cloudprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.utils.FragmentActionListener;
import com.veltevex.cloudprint.utils.PrintJob;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog with one print job's details, opened from the recent jobs card. Delete removes the job
 * from Cloud Print and then tells the listener.
 */
public class QuickPrintjobFragment extends DialogFragment
{
	private PrintJob				printJob	= null;
	private FragmentActionListener	listener	= null;

	/**
	 * onCreateDialog reads printJob with no null check, so this must run before the dialog is
	 * shown.
	 */
	public void setPrintJob(PrintJob printJob)
	{
		this.printJob = printJob;
	}

	public void setListener(FragmentActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The pattern "yyyy-MM-dd HH:mm" is applied to createTime as milliseconds since the epoch,
		// in the device time zone. The US locale keeps the digits ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		String details = getString(R.string.printer) + ": " + printJob.getPrinterName() + "\n" + getString(R.string.job_status) + ": " + printJob.getStatus() + "\n" + sdf.format(new Date(printJob.getCreateTime()));

		// The task holds the application context rather than the activity, so it can outlive the
		// dialog.
		final Context context = getActivity().getApplicationContext();
		// Ok is wired as the negative button and only dismisses. Delete is the positive button.
		return new AlertDialog.Builder(getActivity()).setTitle(printJob.getTitle()).setMessage(details).setNegativeButton(R.string.ok, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new DeleteJobTask(context, printJob.getId(), listener).execute();
			}
		}).create();
	}

	/**
	 * A static nested class keeps no reference to the fragment. It works only with the context,
	 * job id and listener it is given.
	 */
	static class DeleteJobTask extends AsyncTask<Void, Void, Void>
	{
		private Context					context;
		private String					jobId;
		private FragmentActionListener	listener;

		DeleteJobTask(Context context, String jobId, FragmentActionListener listener)
		{
			this.context = context;
			this.jobId = jobId;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the main thread with the "cloudprint" authorization from CredentialsDB. The
			// return value of deleteJob is not used here.
			CloudPrintManager.deleteJob(CredentialsDB.getInstance(context).getAuthorization("cloudprint"), jobId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The listener is null when setListener was never called. In that case the deletion
			// still runs but nobody is told.
			if (listener != null)
			{
				listener.deleteJob(jobId);
			}
		}
	}
}
