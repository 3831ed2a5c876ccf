/*
 * Keeps in-memory per-type lists of GdocsItem objects in static fields shared by every caller.
 * addGdoc files each item by its type string, and getListByType reads the lists back. An unknown
 * type instead yields a fresh list of five root entries, one per type. resetCache swaps in new
 * empty lists, so lists handed out earlier keep their old contents.
 */
package com.veltevex.cloudprint.gdocs;

import com.veltevex.cloudprint.utils.GdocsItem;

import java.util.ArrayList;

public class GdocsCache {

	/**
	 * getListByType returns these lists themselves, not copies, so a caller that edits a returned
	 * list changes the cache.
	 */
	public static ArrayList<GdocsItem> docsList = new ArrayList<GdocsItem>(),
			sheetsList = new ArrayList<GdocsItem>(),
			pdfsList = new ArrayList<GdocsItem>(),
			drawingsList = new ArrayList<GdocsItem>(),
			presentationsList = new ArrayList<GdocsItem>();
	
	public static ArrayList<GdocsItem> getListByType(String type) {
		ArrayList<GdocsItem> listToReturn = null;
		if("document".equals(type)){
			listToReturn = docsList;
		}
		else if("spreadsheet".equals(type)){
			listToReturn = sheetsList;
		}
		else if("pdf".equals(type)){
			listToReturn = pdfsList;
		}
		else if("drawing".equals(type)){
			listToReturn = drawingsList;
		}
		else if("presentation".equals(type)){
			listToReturn = presentationsList;
        }
		else {
			// Any other type, null included, lands here. The type of each root entry is the key
			// that returns its list, e.g. the "PDFs" entry has type "pdf", which returns pdfsList.
			ArrayList<GdocsItem> rootDocsList = new ArrayList<GdocsItem>();
			GdocsItem docsItem = new GdocsItem();
			docsItem.setTitle("Documents");
			docsItem.setRoot(true);
			docsItem.setType("document");
			rootDocsList.add(docsItem);
			
			GdocsItem sheetItem = new GdocsItem();
			sheetItem.setTitle("Spreadsheets");
			sheetItem.setRoot(true);
			sheetItem.setType("spreadsheet");
			rootDocsList.add(sheetItem);
			
			GdocsItem pdfItem = new GdocsItem();
			pdfItem.setTitle("PDFs");
			pdfItem.setRoot(true);
			pdfItem.setType("pdf");
			rootDocsList.add(pdfItem);
			
			GdocsItem drawingItem = new GdocsItem();
			drawingItem.setTitle("Drawings");
			drawingItem.setRoot(true);
			drawingItem.setType("drawing");
			rootDocsList.add(drawingItem);
			
			GdocsItem presItem = new GdocsItem();
			presItem.setTitle("Presentations");
			presItem.setRoot(true);
			presItem.setType("presentation");
			rootDocsList.add(presItem);

			listToReturn = rootDocsList;
		}

		return listToReturn;
	}

	/**
	 * An item with a null or unrecognised type is dropped silently. There is no duplicate check,
	 * so adding the same item twice lists it twice.
	 */
	public static void addGdoc(GdocsItem doc) {
		if("document".equals(doc.getType()))
			docsList.add(doc);
		else if("spreadsheet".equals(doc.getType()))
			sheetsList.add(doc);
		else if("pdf".equals(doc.getType()))
			pdfsList.add(doc);
		else if("drawing".equals(doc.getType()))
			drawingsList.add(doc);
		else if("presentation".equals(doc.getType()))
			presentationsList.add(doc);
	}
	
	/**
	 * Assigns new lists rather than clearing the old ones.
	 */
	public static void resetCache(){
		docsList = new ArrayList<GdocsItem>();
		sheetsList = new ArrayList<GdocsItem>();
		pdfsList = new ArrayList<GdocsItem>();
		drawingsList = new ArrayList<GdocsItem>();
		presentationsList = new ArrayList<GdocsItem>();
	}

}
