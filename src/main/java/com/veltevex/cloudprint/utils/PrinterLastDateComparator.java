package com.veltevex.cloudprint.utils;

import java.util.Comparator;

public class PrinterLastDateComparator implements Comparator<Printer>{

	@Override
	public int compare(Printer printer, Printer otherPrinter) {
		// Dormant printers sort last and the others by ascending access time. Two dormant printers,
		// or two with the same access time, are equal.
		if ("DORMANT".equals(otherPrinter.getConnectionStatus())) {
			return "DORMANT".equals(printer.getConnectionStatus()) ? 0 : -1;
		}

		if ("DORMANT".equals(printer.getConnectionStatus())) {
			return 1;
		}

		if (otherPrinter.getAccessTime() > printer.getAccessTime()) {
			return -1;
		}

		return otherPrinter.getAccessTime() == printer.getAccessTime() ? 0 : 1;
	}


}
