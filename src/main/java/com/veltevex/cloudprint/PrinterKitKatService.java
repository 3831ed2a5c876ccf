package com.veltevex.cloudprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.veltevex.cloudprint.db.PrintersDB;
import com.veltevex.cloudprint.utils.Printer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Print service classes exist only from API 19.
 */
@TargetApi(19)
public class PrinterKitKatService extends PrintService {

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        android.util.Log.i(PrinterKitKatService.class.getName(), "onCreatePrinterDiscoverySession");
        // Each session lists the printers stored in PrintersDB.
        return new CloudPrintPrinterDiscoverySession(this);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        android.util.Log.i(PrinterKitKatService.class.getName(), "onRequestCancelPrintJob");
    }

    /**
     * Only logs. Queued jobs are neither started, completed nor failed here.
     */
    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        android.util.Log.i(PrinterKitKatService.class.getName(), "onPrintJobQueued");

    }

    /**
     * Inner (non-static) class so it can call the service's generatePrinterId.
     */
    class CloudPrintPrinterDiscoverySession extends PrinterDiscoverySession {

        /**
         * A field that is never cleared, so a second discovery start passes the earlier entries to
         * addPrinters again along with the new ones.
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
            for (String key : allPrinters.keySet()) {
                Printer localPrinter = allPrinters.get(key);
                PrinterInfo.Builder builder = new PrinterInfo.Builder(generatePrinterId(localPrinter.getId()), localPrinter.getPrinterName(), PrinterInfo.STATUS_IDLE);
                printerInfos.add(builder.build());
            }
            addPrinters(printerInfos);
        }

        @Override
        public void onStopPrinterDiscovery() {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onStopPrinterDiscovery");

        }

        @Override
        public void onValidatePrinters(List<PrinterId> list) {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onValidatePrinters");
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onStartPrinterStateTracking");
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onStopPrinterStateTracking");

        }

        @Override
        public void onDestroy() {
            android.util.Log.i(PrinterKitKatService.class.getName(), "onDestroy");
        }
    }
}
