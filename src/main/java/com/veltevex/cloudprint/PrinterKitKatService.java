/*
 * An Android print service that offers the printers stored in PrintersDB to the system print
 * dialog and sends queued jobs to Cloud Print. Each discovery session publishes every stored
 * printer as idle. When the dialog tracks one of them, the session republishes it with a fixed
 * capability set so printing can proceed. A queued job is started, its PDF is copied to the cache
 * directory on the calling thread, and then it is submitted from a worker thread using the
 * "cloudprint" authorization and the printer's stored capabilities. Completion or failure is
 * posted back to the main looper.
 */
package com.veltevex.cloudprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.veltevex.cloudprint.db.CredentialsDB;
import com.veltevex.cloudprint.db.PrintersDB;
import com.veltevex.cloudprint.manager.CloudPrintManager;
import com.veltevex.cloudprint.utils.CurrentPreferencesUtils;
import com.veltevex.cloudprint.utils.PrintJobResult;
import com.veltevex.cloudprint.utils.Printer;
import com.veltevex.cloudprint.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Lint is told these print APIs are used at API 19 and above.
 */
@TargetApi(19)
public class PrinterKitKatService extends PrintService {

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        android.util.Log.i(PrinterKitKatService.class.getName(), "onCreatePrinterDiscoverySession");
        // A new session is created per request, each with its own printer list.
        return new CloudPrintPrinterDiscoverySession(this);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        android.util.Log.i(PrinterKitKatService.class.getName(), "onRequestCancelPrintJob");
        // The job is marked cancelled locally; no request is sent to Cloud Print from here.
        printJob.cancel();
    }

    /**
     * Starts the job, copies its PDF to the cache and submits it to Cloud Print on a worker
     * thread; the job is completed or failed on the main thread from the result.
     */
    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {
        android.util.Log.i(PrinterKitKatService.class.getName(), "onPrintJobQueued");
        // The job must be started before complete() is valid, which the main-thread callback below
        // relies on.
        printJob.start();
        // The local id is the Cloud Print printer id that generatePrinterId was given during
        // discovery.
        final String printerId = printJob.getInfo().getPrinterId().getLocalId();
        final String title = printJob.getDocument().getInfo().getName();
        final String path;
        try {
            // The document is read before any thread starts; any failure fails the job with the
            // exception message and returns, so nothing is submitted.
            path = Utilities.saveToCloudprintFolderFromStreamWithContentType(new ParcelFileDescriptor.AutoCloseInputStream(printJob.getDocument().getData()), "application/pdf", getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            android.util.Log.i(PrinterKitKatService.class.getName(), "reading the document failed", e);
            printJob.fail(e.getMessage());
            return;
        }
        // PrintJob methods must be called on the main thread, so the worker's result is handed
        // back through this Handler.
        final Handler handler = new Handler(getMainLooper());
        new Thread() {
            public void run() {
                // Stays null when submission throws, which leads to fail(null) below.
                PrintJobResult result = null;
                try {
                    result = CloudPrintManager.submitPrintJobByFile(CredentialsDB.getInstance(PrinterKitKatService.this).getAuthorization("cloudprint"),
                            printerId, title, path, "application/pdf", new UploadListener(),
                            CurrentPreferencesUtils.getPrinterCapabilities(PrinterKitKatService.this, printerId), PrinterKitKatService.this);
                } catch (Exception e) {
                    android.util.Log.i(PrinterKitKatService.class.getName(), "submit failed", e);
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final PrintJobResult submitted = result;
                handler.post(new Runnable() {
                    public void run() {
                        // Success needs both a result and a true isStatus; any other case fails
                        // the job with the result's message, or with null when there is no result.
                        if (submitted != null && submitted.isStatus()) {
                            printJob.complete();
                        } else {
                            printJob.fail(submitted != null ? submitted.getMessage() : null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The system dialog shows no upload progress, so the upload only runs to its end.
     */
    static class UploadListener implements CountingRequestEntity.ProgressListener {
        public boolean transferred(long num) {
            return false;
        }

        /**
         * The remaining callbacks are empty, so stop, size and restart notices are ignored.
         */
        public void stoppinPrintOnError(long transferedBytes) {
        }

        public void setFullRequestSize(long size) {
        }

        public void loadingPrinters() {
        }

        public void restartingPrinting() {
        }
    }

    /**
     * Publishes stored printers to the print dialog and adds capabilities when one is tracked.
     */
    class CloudPrintPrinterDiscoverySession extends PrinterDiscoverySession {

        /**
         * Filled by onStartPrinterDiscovery and handed whole to addPrinters.
         */
        private List<PrinterInfo> printerInfos = new ArrayList<>();
        private Context context;

        public CloudPrintPrinterDiscoverySession(Context context) {
            this.context = context;
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> list) {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onStartPrinterDiscovery");
            PrintersDB db = PrintersDB.getInstance(context);
            HashMap<String, Printer> allPrinters = db.getAllPrinters();
            // Each stored printer becomes an idle PrinterInfo without capabilities; with no stored
            // printers, addPrinters receives an empty list.
            for (String key : allPrinters.keySet()) {
                Printer localPrinter = allPrinters.get(key);
                PrinterInfo.Builder builder = new PrinterInfo.Builder(generatePrinterId(localPrinter.getId()), localPrinter.getPrinterName(), PrinterInfo.STATUS_IDLE);
                printerInfos.add(builder.build());
            }
            // The priority id list passed in is not used; every stored printer is published.
            addPrinters(printerInfos);
        }

        @Override
        public void onStopPrinterDiscovery() {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onStopPrinterDiscovery");

        }

        @Override
        public void onValidatePrinters(List<PrinterId> list) {
            // No validation happens, so printers keep the info discovery gave them.
            android.util.Log.i(PrinterKitKatService.class.getName(), "onValidatePrinters");
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onStartPrinterStateTracking");
            // The dialog needs capabilities before it can print; Cloud Print converts the PDF.
            PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(printerId)
                    .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                    .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
                    .addResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300), true)
                    .setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            // Adding info for an id that is already present updates it, so this replaces the
            // capability-less entry with one offering A4 (default) or Letter, 300 dpi only, colour
            // (default) or monochrome, and no margins.
            Printer printer = PrintersDB.getInstance(context).getPrinter(printerId.getLocalId());
            addPrinters(Collections.singletonList(new PrinterInfo.Builder(printerId, printer.getPrinterName(), PrinterInfo.STATUS_IDLE)
                    .setCapabilities(capabilities).build()));
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            // Nothing to release, since tracking only publishes once.
            android.util.Log.i(PrinterKitKatService.class.getName(), "onStopPrinterStateTracking");

        }

        @Override
        public void onDestroy() {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onDestroy");
        }
    }
}
