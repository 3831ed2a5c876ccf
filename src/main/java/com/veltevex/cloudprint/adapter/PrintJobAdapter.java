package com.veltevex.cloudprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.FragmentActionListener;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.PrintJob;
import com.veltevex.cloudprint.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Print job rows showing a status icon, title, creation time, printer name and a delete button.
 */
public class PrintJobAdapter extends BaseAdapter {

	public static final String TAG = "cloudprint:" + PrintJobAdapter.class.getSimpleName();
	
	private List<PrintJob> jobsList = null;
	private Context context = null;
	private FragmentActionListener listener = null;
	PrinterCacheManager man = null;
	
	/**
	 * Caches printer id to name lookups from PrinterCacheManager for as long as this adapter
	 * lives.
	 */
	private HashMap<String,String> printerIdNameMap = new HashMap<String,String>();

	/**
	 * Create adapter from a list of print jobs.
	 * 
	 * @param jobs List of print jobs.
	 */
	public PrintJobAdapter(Context context, List<PrintJob> jobs, FragmentActionListener listener) {
		man = new PrinterCacheManager(context);
		jobsList = jobs;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Get count.
	 * 
	 * @return Number of jobs in adapter.
	 */
	
	public int getCount() {
		// A null job list counts as empty here, but getItem and getView still need a list.
		if (jobsList == null){
			return 0;
		}
		return jobsList.size();
	}

	/**
	 * Get item at position.
	 * 
	 * @param pos  Position.
	 * 
	 * @return Item at specified position.
	 */
	
	public Object getItem(int pos) {
		return jobsList.get(pos);
	}

	/**
	 * Get view at position.
	 * 
	 * @param position     Position
	 * @param convertView  View at position; null if none.
	 * @param parent       Parent view group.
	 * 
	 * @return View for position. 
	 */
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Job at position.
		final PrintJob printjob = jobsList.get(position);
		
		// View for position.
		View view = convertView;
		if (view == null) {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = li.inflate(R.layout.job_item, null);
		}

		ImageView ivdelete = (ImageView) view.findViewById(R.id.delete);
		// A new listener is attached on every bind, so a recycled row deletes the job it now
		// shows.
		ivdelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Log.i(TAG, "onClick Deleting:" + printjob.getTitle());
				listener.deleteJob(printjob.getId());
			}
		});
		
		Log.i(TAG,"Print status:" + printjob.getStatus());
		
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(Utilities.getPrintJobIcon(printjob.getStatus()));
		
		// Set job title.
		TextView tv = (TextView) view.findViewById(R.id.job_name);
		tv.setText(printjob.getTitle());

		// The fixed pattern and US locale give ASCII digits in the device time zone. For example,
		// 2 pm shows as 14:00. getCreateTime is read as epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);  

		// Set creation date.
		tv = (TextView) view.findViewById(R.id.job_date);
		tv.setText(sdf.format(new Date(printjob.getCreateTime())));
		
		// Printer
		
		String printername = printerIdNameMap.get(printjob.getPrinterid());
		
		// An empty or missing cached name triggers a lookup. The result is stored even when null,
		// so a null is looked up again next time.
		if (printername == null || printername.length() < 1){
			printername = man.getPrinterNameById(printjob.getPrinterid());
			
			printerIdNameMap.put(printjob.getPrinterid(), printername);
		}
		
		if (printername != null){
			tv = (TextView) view.findViewById(R.id.printer);
			tv.setText(printername);
		}
		
		
		return view;
	}
	
	/**
	 * Get item ID.
	 * 
	 * @param position  Item position.
	 * 
	 * @return Position.
	 */
	
	public long getItemId(int position) {
		// Ids are positions, not job ids.
		return position;
	}
}
