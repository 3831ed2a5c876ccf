/*
 * Shows the user's cloud print jobs in a list, filtered by a printer chosen from the action bar's
 * list navigation, and lets the user inspect one job or delete jobs singly or by status.
 * Refreshing and deleting run on background threads. These threads never touch views: they post
 * Messages tagged by Bundle keys to handler, which runs on the main thread. The handler owns the
 * progress dialog and the updatingJobs and deletingJobs flags, and calls fillJobList to rebuild
 * the list. onCreate must fill printerFullList and selected before setJobsListScreen, because the
 * navigation adapter and its first selection are built from them.
 */
package com.veltevex.cloudprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.cloudprint.adapter.PrintJobAdapter;
import com.veltevex.cloudprint.adapter.SimplePrinterAdapter;
import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.manager.PrinterCacheManager;
import com.veltevex.cloudprint.utils.FragmentActionListener;
import com.veltevex.cloudprint.utils.PrintJob;
import com.veltevex.cloudprint.utils.Printer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * deleteJob is the callback this activity hands to PrintJobAdapter as "this".
 * onNavigationItemSelected receives the printer picked in the action bar list.
 */
public class JobsActivity extends BaseActivity implements FragmentActionListener, ActionBar.OnNavigationListener {

    /**
     * Holds every job from the last successful fetch. The refresh thread replaces it as a whole,
     * and deleteJobFromList shrinks it in place as each deletion is reported.
     */
    private ArrayList<PrintJob> jobsList = new ArrayList<PrintJob>();
    private PrinterCacheManager man = null;
    /**
     * Set true only when the handler processes REFRESH_JOBS_START, and cleared on END or ERROR.
     * refreshPrintJobs reads it but never sets it.
     */
    private boolean updatingJobs = false;
    /**
     * Set synchronously in the Yes click before the delete thread starts, and cleared by the
     * handler on DELETE_JOBS_END.
     */
    private boolean deletingJobs = false;
    /**
     * Each refresh message carries this one key, whose value is START, END or ERROR.
     */
    private static final String REFRESH_JOBS = "refreshjobs";
    private static final String REFRESH_JOBS_START = "startrefreshjobs";
    private static final String REFRESH_JOBS_END = "endrefreshjobs";
    private static final String REFRESH_JOBS_ERROR = "refreshjobserror";
    public static final String TAG = "cloudprint:" + JobsActivity.class.getSimpleName();
    /**
     * Each delete message is recognised by which of these keys is present, not by a value. The
     * handler tests string literals equal to these constants.
     */
    private static final String DELETE_JOBS_ID = "deletejobsid";
    private static final String DELETE_JOBS_START = "deletejobsstart";
    private static final String DELETE_JOBS_END = "deletejobsend";
    private static final String DELETE_JOBS_NUMBER = "deletejobnumber";
    private static final String DELETE_ALREADY_JOBS = "deletedalreadyjobs";
    /**
     * Menu item ids. Each DELETE_* id maps to one job status string in onOptionsItemSelected.
     */
    private static final int MENU_REFRESH_JOBS = Menu.FIRST + 0;
    private static final int MENU_DONE = Menu.FIRST + 1;
    private static final int DELETE_DONE = Menu.FIRST + 2;
    private static final int DELETE_IN_PROGRESS = Menu.FIRST + 3;
    private static final int DELETE_ERROR = Menu.FIRST + 4;
    private static final int DELETE_QUEUED = Menu.FIRST + 5;
    private static final int DELETE_EXPIRED = Menu.FIRST + 6;
    private static final int DELETE_SUBMITTED = Menu.FIRST + 7;
    /**
     * True from onCreate or onRestart until onPause. The handler shows the refresh error dialog
     * only while this is true.
     */
    public boolean activityUp = false;
    /**
     * Shared by refresh and delete. Each START message replaces it with a new dialog, and END or
     * ERROR cancels whichever dialog it currently holds.
     */
    ProgressDialog pd = null;
    AlertDialog confirmDeleteJobs = null;
    AlertDialog whyQeuedJobs = null;

    /**
     * Either null or the all_printers string means no filter. Any other value is matched against
     * each job's printer id.
     */
    private String printerIdFilter = null;
    /**
     * Looked up from the cache only when a non-null id is set, so a null id keeps the previous
     * name.
     */
    private String printerIdName = null;
    /**
     * Keeps the "no jobs" text hidden until the first successful fetch has arrived.
     */
    private boolean jobsLoadedOnce = false;
    /**
     * Navigation entries. Index 0 is a pseudo printer whose id and name are both the all_printers
     * string, followed by the cached printers in key-set order.
     */
    private List<Printer> printerFullList = null;
    private ArrayList<PrintJob> filteredJobsList = new ArrayList<PrintJob>();
    /**
     * Navigation index selected at start. It is 0 (all printers) unless the intent's printer id
     * equals one of the cache keys.
     */
    private int selected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        man = new PrinterCacheManager(this);
        printerFullList = new ArrayList<Printer>();
        // The keys are compared against the intent's printer id below, so they are used as printer
        // ids.
        HashMap printerList = man.getAllPrinters(null, false);

        // The optional "printerid" extra is applied before the list is built, so the loop below
        // can find its index.
        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null) && (this.getIntent().getExtras().get("printerid") != null)) {
            setCurrentPrinter(this.getIntent().getExtras().getString("printerid"), "ON create");
        } else {
            this.printerIdFilter = null;
        }


        // With a null or empty map, printerFullList stays empty, including the all-printers entry,
        // so the navigation list has no items.
        if (printerList != null && printerList.size() > 0) {
            Set kset = printerList.keySet();

            Printer print = new Printer();
            print.setId(getString(R.string.all_printers));
            print.setPrinterName(getString(R.string.all_printers));
            printerFullList.add(print);
            // Counting starts at 1 because index 0 is the all-printers entry. For example, if the
            // second key iterated matches the filter, selected becomes 2.
            int i = 1;
            for (Object name : kset) {
                if (name.equals(printerIdFilter)) {
                    selected = i;
                }
                printerFullList.add((Printer) printerList.get(name));
                i++;

            }
        }

        // Must run after printerFullList and selected are final, because it builds the navigation
        // adapter from them.
        setJobsListScreen();
        this.activityUp = true;

        com.veltevex.cloudprint.utils.Log.i(TAG, "Showing view setJobsListScreen  onCreate jobsList:" + this.jobsList.size());

        // jobsList starts as an empty list and nothing fills it before this point, so a new
        // instance fetches here.
        if ((this.jobsList == null) || (this.jobsList.isEmpty())) {
            refreshPrintJobs();
        }

        Toast.makeText(getApplicationContext(), getString(R.string.use_menu),
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Sets the filter used by fillJobList and refreshes the display name. The second argument is
     * used only in the log.
     */
    private void setCurrentPrinter(String id, String why) {
        this.printerIdFilter = id;
        com.veltevex.cloudprint.utils.Log.i(TAG, "------------------FROM :" + why);
        com.veltevex.cloudprint.utils.Log.i(TAG, "Printerid id:" + this.printerIdFilter);
        // A null id leaves printerIdName as it was.
        if (this.printerIdFilter != null) {
            this.printerIdName = this.man.getPrinterNameById(this.printerIdFilter);
        }

        com.veltevex.cloudprint.utils.Log.i(TAG, "Printer Name:" + this.printerIdName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, a refresh error is only logged, not shown as a dialog.
        this.activityUp = false;
        com.veltevex.cloudprint.utils.Log.i(TAG, "Showing view setJobsListScreen onPause");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        com.veltevex.cloudprint.utils.Log.i(TAG, "ON CONFIGURATION CHANGE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the cache manager on every resume. setCurrentPrinter reads names through this
        // field.
        this.man = new PrinterCacheManager(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.activityUp = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getSupportActionBar().setSubtitle(getString(R.string.jobs));


        // Refresh goes in the action bar when there is room. The delete items below carry only
        // WITH_TEXT, without IF_ROOM or ALWAYS, so they stay in the overflow menu.
        menu.add(0, MENU_REFRESH_JOBS, 0, getString(R.string.refresh_jobs)).setIcon(
                R.drawable.navigation_refresh).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, DELETE_DONE, 0, getString(R.string.delete_done_jobs)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, DELETE_IN_PROGRESS, 0, getString(R.string.delete_inprogress_jobs)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, DELETE_ERROR, 0, getString(R.string.delete_error_jobs)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, DELETE_QUEUED, 0, getString(R.string.delete_queued_jobs)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, DELETE_EXPIRED, 0, getString(R.string.delete_expired_jobs)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, DELETE_SUBMITTED, 0, getString(R.string.delete_submitted_jobs)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each delete option collects ids from the whole jobsList, not the printer-filtered list,
        // so it deletes matching jobs on every printer. When no job matches, the empty list still
        // reaches the confirmation dialog.
        switch (item.getItemId()) {
            case MENU_REFRESH_JOBS:
                refreshPrintJobs();
                return (true);
            case DELETE_DONE:
                deletePrintJob(getJobsFilteredByStatus("DONE"));
                return (true);
            case DELETE_IN_PROGRESS:
                deletePrintJob(getJobsFilteredByStatus("IN_PROGRESS"));
                return (true);
            case DELETE_ERROR:
                deletePrintJob(getJobsFilteredByStatus("ERROR"));
                return (true);
            case DELETE_QUEUED:
                deletePrintJob(getJobsFilteredByStatus("QUEUED"));
                return (true);
            case DELETE_EXPIRED:
                deletePrintJob(getJobsFilteredByStatus("EXPIRED"));
                return (true);
            case DELETE_SUBMITTED:
                deletePrintJob(getJobsFilteredByStatus("SUBMITTED"));
                return (true);
            default:
                return (false);
        }
    }

    /**
     * Rebuilds the adapter from scratch. It is called on refresh end, on delete end and on each
     * navigation change.
     */
    public void fillJobList() {

        ListView lv = (ListView) findViewById(R.id.select_job);
        ArrayList<String> aux = new ArrayList<String>();
        // As a side effect this sets filteredJobsList, which the click listener below indexes by
        // position.
        ArrayList<PrintJob> printJobList = getJobsFilteredByPrinter(printerIdFilter);
        lv.setAdapter(new PrintJobAdapter(getApplicationContext(), printJobList, this));

        // Until the first load finishes, the "no jobs" text keeps whatever visibility the layout
        // gives it.
        if ((printJobList != null) && (jobsLoadedOnce)) {
            TextView text = (TextView) findViewById(R.id.nojobtext);

            if (printJobList.size() > 0) {
                text.setVisibility(View.GONE);
            } else {

                text.setTextColor(Color.BLACK);

                text.setTextSize(20);
                text.setVisibility(View.VISIBLE);


                // Without a printer name, the message names the all-printers entry instead.
                if ((printerIdName != null) && (printerIdName.length() > 0)) {

                    text.setText(getString(R.string.no_print_jobs_for) + " \"" + printerIdName + "\"");
                } else {
                    text.setText(getString(R.string.no_print_jobs_for) + " \"" + getString(R.string.all_printers) + "\"");
                }

            }
        }

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // Times are read as epoch milliseconds. A value of zero or less shows "none".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.US);

                // Prefer the filtered list; fall back to the full list when the position is not there
                PrintJob job = null;
                try {
                    job = filteredJobsList.get(position);
                } catch (Exception ex) {
                }
                if (job == null) {
                    job = jobsList.get(position);
                }


                final Dialog dialog = new Dialog(JobsActivity.this);
                dialog.setContentView(R.layout.dialog_print_job);
                dialog.setTitle(getString(R.string.print_file));

                if (job != null) {
                    String jobname = job.getTitle();
                    ((TextView) dialog.findViewById(R.id.job_name_value)).setText((jobname != null) ? jobname : "none");

                    // Reads the job's create and update times, formatted as yyyy-MM-dd HH:mm, or
                    // "none".
                    long createTime = job.getCreateTime();
                    ((TextView) dialog.findViewById(R.id.job_created_value)).setText((createTime > 0) ? sdf.format(new Date(createTime)) : "none");

                    long updateTime = job.getUpdateTime();
                    ((TextView) dialog.findViewById(R.id.job_updated_value)).setText((updateTime > 0) ? sdf.format(new Date(updateTime)) : "none");

                    String status = job.getStatus();
                    ((TextView) dialog.findViewById(R.id.job_status_value)).setText((status != null) ? status : "none");

                    // Uses the filter's name when one is set. Otherwise it looks up the job's own
                    // printer name with a fresh cache manager, since all printers are listed
                    // together.
                    TextView printer_value = ((TextView) dialog.findViewById(R.id.printer_value));
                    if ((printerIdName != null) && (printerIdName.length() > 0)) {
                        printer_value.setText(printerIdName);
                    } else {
                        PrinterCacheManager man = new PrinterCacheManager(JobsActivity.this);
                        printer_value.setText(man.getPrinterNameById(job.getPrinterid()));
                    }

                } else {
                    ((TextView) dialog.findViewById(R.id.job_name)).setText(getString(R.string.print_job_no_info_message));
                }

                ((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                    }
                });

                // This button opens a dialog explaining why jobs wait in the queue.
                Button whyq = (Button) dialog.findViewById(R.id.whyq);
                whyq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                JobsActivity.this);
                        builder.setMessage(
                                R.string.explain_job_in_queue)
                                .setTitle(R.string.explain_job_in_queue_tittle)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (whyQeuedJobs != null) {
                                            whyQeuedJobs.cancel();
                                        }
                                    }
                                });
                        // Kept in a field so the dialog's own OK button can cancel it.
                        whyQeuedJobs = builder.create();
                        whyQeuedJobs.show();

                    }
                });

                // The button appears only for QUEUED jobs. INVISIBLE rather than GONE keeps its
                // space in the layout.
                if (PrintJob.QUEUED.equals(job.getStatus())) {
                    whyq.setVisibility(View.VISIBLE);
                } else {
                    whyq.setVisibility(View.INVISIBLE);
                }

                dialog.show();


            }

        });
    }


    /**
     * Inflates the job list layout and turns the action bar into a printer drop-down backed by
     * printerFullList.
     */
    public void setJobsListScreen() {

        com.veltevex.cloudprint.utils.Log.i(TAG, "Showing view setJobsListScreen:" + selected);
        setContentView(R.layout.job_list);

        initAdInstance("ca-app-pub-0000000000000000/0000000000");

        ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setListNavigationCallbacks(new SimplePrinterAdapter(this,
                printerFullList), this);

        // Restores the index computed in onCreate, so a printer passed in the intent shows as
        // chosen.
        ab.setSelectedNavigationItem(selected);

        // The title is hidden because the drop-down takes its place.
        ab.setDisplayShowTitleEnabled(false);


    }


    /*** REFRESH JOBS **/
    private void refreshPrintJobs() {

        com.veltevex.cloudprint.utils.Log.i(TAG, "Refreshing jobs list ");
        // A refresh is skipped only after the handler has already processed a START message.
        if (!updatingJobs) {
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString(REFRESH_JOBS, REFRESH_JOBS_START);
            msg.setData(b);
            // START is queued before the thread starts. Since all messages pass through the same
            // handler queue in order, START is handled before END or ERROR.
            handler.sendMessage(msg);

            new Thread() {
                public void run() {
                    try {
                        // jobsList is replaced from this background thread by a non-null result,
                        // reported as REFRESH_JOBS_END. A null result keeps the old list and is
                        // reported as REFRESH_JOBS_ERROR.
                        ArrayList<PrintJob> jobs = CloudPrintManager.getPrintJobs(
                                CredentialsDB.getInstance(JobsActivity.this).getAuthorization("cloudprint"),
                                0, JobsActivity.this);
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        if (jobs != null) {
                            jobsList = jobs;
                            b.putString(REFRESH_JOBS, REFRESH_JOBS_END);
                        } else {
                            b.putString(REFRESH_JOBS, REFRESH_JOBS_ERROR);
                        }
                        msg.setData(b);
                        handler.sendMessage(msg);

                    } catch (Exception e) {
                        // Any exception becomes an ERROR message, so the handler still closes the
                        // dialog and clears updatingJobs.
                        com.veltevex.cloudprint.utils.Log.i(TAG, "Silently logging jobs error");
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString(REFRESH_JOBS, REFRESH_JOBS_ERROR);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }.start();

        } else {
            com.veltevex.cloudprint.utils.Log.i(TAG, "Already updating...");
        }
    }


    /**
     * DELETE PRINTER JOBS
     */

    private void deletePrintJob(final ArrayList<String> deleteJ) {
        com.veltevex.cloudprint.utils.Log.i(TAG, "Delete print job deletingJobs:" + deletingJobs);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.are_you_sure_delete));
        sb.append(" ");
        // One id shows the job's title in quotes, or "no name" if it is not in jobsList. Otherwise
        // a count is shown, for example "3 jobs ?" or, for an empty list, "0 jobs ?".
        if (deleteJ.size() == 1) {
            sb.append("\"");
            sb.append(getJobName(deleteJ.get(0)));
            sb.append("\"");
            sb.append(" ?");
        } else {
            sb.append(deleteJ.size()).append(" ");
            sb.append(getString(R.string.jobs));
            sb.append(" ?");
        }


        builder.setMessage(sb)
                .setTitle(R.string.are_you_sure_delete_jobs_title)
                .setCancelable(true)
                .setPositiveButton(
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // This check and set both run on the main thread inside the click
                                // handler.
                                if (!deletingJobs) {
                                    deletingJobs = true;

                                    new Thread() {
                                        public void run() {
                                            try {
                                                Message msgJob = new Message();
                                                Bundle b = new Bundle();
                                                msgJob = new Message();
                                                b = new Bundle();
                                                b.putString(DELETE_JOBS_START, DELETE_JOBS_START);
                                                msgJob.setData(b);
                                                handler.sendMessage(msgJob);

                                                // After each deleteJob call, a message goes out with
                                                // the id, the total and the running count. For three
                                                // ids the progress goes (max 3, 1), (3, 2), (3, 3).
                                                int done = 0;
                                                for (String jobid : deleteJ) {
                                                    // The result of deleteJob is not used. Each id is
                                                    // reported as deleted once the call returns without
                                                    // throwing.
                                                    CloudPrintManager.deleteJob(
                                                            CredentialsDB.getInstance(JobsActivity.this).getAuthorization("cloudprint"),
                                                            jobid);
                                                    msgJob = new Message();
                                                    b = new Bundle();
                                                    done++;
                                                    b.putString(DELETE_JOBS_ID, jobid);
                                                    b.putInt(DELETE_JOBS_NUMBER, deleteJ.size());
                                                    b.putInt(DELETE_ALREADY_JOBS, done);
                                                    msgJob.setData(b);
                                                    handler.sendMessage(msgJob);

                                                }
                                                msgJob = new Message();
                                                b = new Bundle();
                                                b.putString(DELETE_JOBS_END, DELETE_JOBS_END);
                                                msgJob.setData(b);
                                                handler.sendMessage(msgJob);
                                            } catch (Exception e) {
                                                com.veltevex.cloudprint.utils.Log.i(TAG, "Silently logging jobs error");
                                                Message msgJob = new Message();
                                                Bundle b = new Bundle();
                                                b.putString(DELETE_JOBS_END, DELETE_JOBS_END);
                                                msgJob.setData(b);
                                                handler.sendMessage(msgJob);
                                            }
                                        }
                                    }.start();
                                } else {
                                    com.veltevex.cloudprint.utils.Log.i(TAG, "Already deleting...");
                                }


                            }
                        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (confirmDeleteJobs != null) {
                            confirmDeleteJobs.cancel();
                        }
                    }
                });
        // Kept in a field so the No button can cancel it.
        confirmDeleteJobs = builder.create();
        confirmDeleteJobs.show();
    }

    /**
     * Removes only the first job whose id matches. An unknown id leaves the list unchanged.
     */
    private void deleteJobFromList(String jobid) {

        for (int i = 0; i < jobsList.size(); i++) {
            if (jobid.equals(jobsList.get(i).getId())) {
                jobsList.remove(i);
                break;
            }
        }
    }

    /**
     * Linear search over jobsList. Returns "no name" when no job has that id.
     */
    private String getJobName(String jobid) {

        for (int i = 0; i < jobsList.size(); i++) {
            if (jobid.equals(jobsList.get(i).getId())) {
                return jobsList.get(i).getTitle();
            }
        }
        return "no name";
    }

    /**
     * Wraps a single id so a per-row delete goes through the same confirmation and thread as bulk
     * deletes.
     */
    @Override
    public void deleteJob(String jobid) {

        ArrayList<String> aux = new ArrayList<String>();
        aux.add(jobid);
        deletePrintJob(aux);
    }

    /**
     * Created during field initialisation on the thread that constructs the activity, so
     * handleMessage runs there and can touch views. Every branch is tested independently for each
     * message.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (b.containsKey("deletejobsstart")) {
                com.veltevex.cloudprint.utils.Log.i(TAG, "Activity handler message deletejobsstart");
                // Horizontal style. Its maximum is set from the first per-id message.
                pd = new ProgressDialog(JobsActivity.this);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setMessage(getString(R.string.deleting_jobs));
                pd.setCancelable(false);
                pd.show();
            }
            if (b.containsKey("deletejobsid")) {
                com.veltevex.cloudprint.utils.Log.i(TAG, "Activity handler message deletejobsid - " + b.getString("deletejobsid"));
                if (pd != null) {
                    pd.setMax(b.getInt(DELETE_JOBS_NUMBER));
                    pd.setProgress(b.getInt(DELETE_ALREADY_JOBS));
                }
                // Removes the job from the data only. The list on screen is redrawn once, when END
                // arrives.
                deleteJobFromList(b.getString(DELETE_JOBS_ID));
            }
            if (b.containsKey("deletejobsend")) {
                com.veltevex.cloudprint.utils.Log.i(TAG, "Activity handler message deletejobsend");
                if (pd != null) {
                    pd.cancel();
                }
                deletingJobs = false;
                fillJobList();
            }

            // Delete messages have no REFRESH_JOBS key, so getString returns null and these equals
            // checks are false for them.
            if (REFRESH_JOBS_START.equals(b.getString(REFRESH_JOBS))) {
                com.veltevex.cloudprint.utils.Log.i(TAG, "Activity handler message refreshjobs " + b.getString("refreshjobs"));
                pd = new ProgressDialog(JobsActivity.this);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                if (printerIdName != null && printerIdName.length() > 0) {
                    pd.setMessage(getString(R.string.loading_print_jobs_for) + " \"" + printerIdName + "\"");
                } else {
                    pd.setMessage(getString(R.string.loading_print_jobs_for) + " \"" + getString(R.string.all_printers) + "\"");
                }
                pd.setCancelable(false);
                // Showing the dialog can throw, for example when the window is gone. The failure
                // is ignored and the flag below is still set.
                try {
                    pd.show();
                } catch (Exception ex) {
                }
                updatingJobs = true;
            }
            if (REFRESH_JOBS_END.equals(b.getString(REFRESH_JOBS))) {
                com.veltevex.cloudprint.utils.Log.i(TAG, "Activity handler message refreshjobs " + b.getString("refreshjobs"));
                updatingJobs = false;
                // Set before fillJobList so an empty result can show the "no jobs" text.
                jobsLoadedOnce = true;
                fillJobList();
                if (pd != null) {
                    try {
                        pd.cancel();
                    } catch (Exception e) {
                        com.veltevex.cloudprint.utils.Log.i(TAG, "Error closing dialog, view no attached");
                    }
                }
            }

            // The error dialog's OK button closes this activity.
            if (REFRESH_JOBS_ERROR.equals(b.getString(REFRESH_JOBS))) {
                com.veltevex.cloudprint.utils.Log.i(TAG, "Activity handler message refreshjobs " + b.getString("refreshjobs"));
                if (pd != null) {
                    pd.cancel();
                }
                updatingJobs = false;

                if (activityUp) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(JobsActivity.this);
                    builder.setMessage(getString(R.string.error_refreshing_jobs))
                            .setCancelable(false)
                            .setTitle(R.string.error)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    builder.create().show();
                } else {
                    com.veltevex.cloudprint.utils.Log.i(TAG, "Silently logging the error");
                }

            }
        }
    };

    /*********** FILTER STUFF ****************/

    private ArrayList<String> getJobsFilteredByStatus(String status) {

        // Matches the status string exactly and returns job ids in jobsList order. The result is
        // empty when nothing matches.
        ArrayList<String> ret = new ArrayList<String>();
        for (PrintJob p : jobsList) {
            if (status.equals(p.getStatus())) {
                ret.add(p.getId());
            }
        }
        com.veltevex.cloudprint.utils.Log.i(TAG, "Deleting " + ret.size());
        return ret;
    }


    /**
     * With no filter, filteredJobsList becomes the same object as jobsList, so removals from
     * jobsList show up in it too. Otherwise it is a new list. For example, jobs on printers A, B,
     * A filtered by A give two jobs at positions 0 and 1.
     */
    private ArrayList<PrintJob> getJobsFilteredByPrinter(String id) {
        if (id == null || id.equals(getString(R.string.all_printers))) {
            this.filteredJobsList = jobsList;
            return jobsList;
        }
        ArrayList<PrintJob> ret = new ArrayList<PrintJob>();
        if (jobsList != null) {
            for (PrintJob p : jobsList) {
                if (id.equals(p.getPrinterid())) {
                    ret.add(p);
                }
            }
        } else {
            com.veltevex.cloudprint.utils.Log.i(TAG, "jobsList is null when filtering ");
        }
        this.filteredJobsList = ret;
        com.veltevex.cloudprint.utils.Log.i(TAG, "returning " + filteredJobsList);
        return ret;

    }

    /*** FILTER OPTIONS ***/
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        // itemPosition indexes printerFullList. Position 0 sets the all_printers string as the
        // filter, which getJobsFilteredByPrinter treats as unfiltered.
        setCurrentPrinter(printerFullList.get(itemPosition).getId(), "spinner selected");
        fillJobList();
        return false;
    }
}
