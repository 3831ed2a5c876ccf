/*
 * Offers local sources to print from and turns their results into a print request for
 * PrintingActivity. Files, drawings, notepad and contacts open their own activities directly.
 * Pictures launches a system image picker and scan launches the camera, both through
 * startActivityForResult, so onActivityResult handles what comes back by request code. A camera
 * shot is written to scannedFile, checked for size, and then either cropped through CropImage
 * (returning as CROP_PHOTO) or sent straight to printing; a picked image is first copied into the
 * cache dir.
 */
package com.veltevex.cloudprint.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veltevex.cloudprint.ClipboardActivity;
import com.veltevex.cloudprint.ContactsActivity;
import com.veltevex.cloudprint.DrawPadActivity;
import com.veltevex.cloudprint.FileBrowserActivity;
import com.veltevex.cloudprint.PrintingActivity;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.SendLogActivity;
import com.veltevex.cloudprint.utils.ItemSharedFromOtherApp;
import com.veltevex.cloudprint.utils.ItemToPrint;
import com.veltevex.cloudprint.utils.Log;
import com.veltevex.cloudprint.utils.Utilities;
import com.veltevex.cloudprint.utils.crop.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class LocalMenuFragment  extends Fragment{
/**
 * Request codes passed to startActivityForResult and matched in onActivityResult; they must stay
 * distinct from each other.
 */
public static final int TAKE_PHOTO = 1;
public static final int CROP_PHOTO = 2;
public static final int SELECT_PHOTO = 3;
/**
 * Holds the last dialog built by the photo result handler or by showWarningMessage.
 */
private AlertDialog whatsnew;
/**
 * The file in the app's external files dir that the camera writes and the TAKE_PHOTO and
 * CROP_PHOTO results read; the same path in every instance of the fragment.
 */
private File scannedFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here as well as before each capture, so a result delivered to a newly created
		// instance still points at the file the camera wrote.
		scannedFile = new File(getActivity().getExternalFilesDir(null),"cloudprint_scanned_file.jpg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	final View viewHolder = inflater.inflate(R.layout.local_menu, container, false);
    	
        LinearLayout files = (LinearLayout) viewHolder.findViewById(R.id.files);
        
        files.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), FileBrowserActivity.class));
			}
		});
        
        
        LinearLayout drawing = (LinearLayout) viewHolder.findViewById(R.id.drawings);
    	
        drawing .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), DrawPadActivity.class));
			}
		});
        LinearLayout notepad = (LinearLayout) viewHolder.findViewById(R.id.notepad);
    	
        notepad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), ClipboardActivity.class));
			}
		});
        
        
        LinearLayout contacts = (LinearLayout) viewHolder.findViewById(R.id.contacts);
    	
        contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	startActivity(new Intent(viewHolder.getContext(), ContactsActivity.class));
			}
		});
        
        LinearLayout pictures = (LinearLayout) viewHolder.findViewById(R.id.pictures);
    	
        pictures.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	            photoPickerIntent.setType("image/*");
	            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			}
		});
        
        LinearLayout scan = (LinearLayout) viewHolder.findViewById(R.id.scan);
    	
        scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doTakePhotoAction();
			}
		});
        
        return viewHolder;
    }

	private void doTakePhotoAction() {
		// The file name is fixed, so each new capture targets the same file as the previous one.
		scannedFile = new File(getActivity().getExternalFilesDir(null),"cloudprint_scanned_file.jpg");
		Log.i(LocalMenuFragment.class.getName(),"Saved file at:"+scannedFile.getAbsolutePath());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Take picture using standard Android action
		if (scannedFile != null) {
			// With EXTRA_OUTPUT the camera saves the full image to this file instead of returning
			// a thumbnail, which is why the TAKE_PHOTO branch reads scannedFile and not data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(scannedFile ));
			startActivityForResult(intent, TAKE_PHOTO);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LocalMenuFragment.class.getName(), "Activity resultCode : " + resultCode);
        Log.i(LocalMenuFragment.class.getName(), "Activity requestCode : " + requestCode);

        // There are three outcomes: a cancel is only logged, RESULT_OK is dispatched on the
        // request code, and any other result code opens the error dialog.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.i(LocalMenuFragment.class.getName(), "User canceled operation"); 
        }else if (resultCode == Activity.RESULT_OK) {
           Log.i(LocalMenuFragment.class.getName(), "Operation ok : " + resultCode); 
            switch (requestCode) {
                case TAKE_PHOTO: {
               	
                	try{
                		// This length is only logged; the size check below is what decides the
                		// next step.
                		long length = scannedFile.length();
                		Log.i(LocalMenuFragment.class.getName(), "Size of picture from scanned file: "+length);
                	}catch(Exception e){
                		Log.i(LocalMenuFragment.class.getName(), "Error capturing picture file ");
                	}
                		                	
                	// tell user to crop
	                if(scannedFile.exists() && scannedFile.length()>10000){
	                	
		           		 // Reached only if the file exists and is over 10000 bytes; a missing or
		           		 // 9000-byte file goes to the error dialog instead. The dialog cannot be
		           		 // dismissed with back, so the user must choose to crop or to print.
		           		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		           		 
		           		 builder.setMessage(getString(R.string.want_to_crop_message))
		           		 .setTitle(getString(R.string.want_to_crop_title))
		           		.setCancelable(false)
		           		.setPositiveButton(getString(R.string.yes),	new DialogInterface.OnClickListener() {
		           			public void onClick(DialogInterface dialog, int id) {
		           					dialog.cancel();
				    		        
				    		        Intent intent = new Intent(getActivity(), CropImage.class);
	    					        intent.putExtra("image-path", scannedFile.getPath());
	    					        intent.putExtra("scale",  true);
	    					        // The crop result returns through onActivityResult as
	    					        // CROP_PHOTO, which prints from the same scannedFile path.
	    					        startActivityForResult(intent, CROP_PHOTO);
		           			}
		           			})
		           		    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		           		    	public void onClick(DialogInterface dialog, int id) {
		           		    		dialog.cancel();
					    		        
					    	            //start printer
					    		        Intent intent = new Intent(getActivity(), PrintingActivity.class);
	    					        	Bundle bundle = new Bundle();
	    								bundle.putString("filefromapp", 
	    										scannedFile.getPath()
	    										);
	    								// Tagged with TYPE_FILEFROMAPP under
	    								// ItemToPrint.TYPE_PRINT, the same pairing every print
	    								// intent in this class uses together with "filefromapp".
	    								bundle.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_FILEFROMAPP);
	    								intent.putExtras(bundle);
	    								startActivity (intent);
		           		    	}
		           		    });
	                	whatsnew = builder.create();
	                	whatsnew.show();
	                	
	                	
	                //tell user to describe problem
	                }else{
	                	//problem on data
	                	showErrorOnScanDocument(resultCode, requestCode,"null path resultcode ok");
	                		
	                }
                    break;
                }
                case SELECT_PHOTO: {
                	if (resultCode == Activity.RESULT_OK) {
                		Intent intent = new Intent(getActivity(), PrintingActivity.class);
                		Bundle bundle = new Bundle();
                		// The returned URI and the result's MIME type go to
                		// Utilities.getItemSharedFromOtherApps, and the item it returns supplies
                		// the URI, name and content type used below.
                		Uri imageUri = Utilities.getUriFromIntent(data);
                        Log.i(LocalMenuFragment.class.getName(), "ImageUri before:"+imageUri);
                        ItemSharedFromOtherApp item = Utilities.getItemSharedFromOtherApps(getActivity(), imageUri,data.getType());
                        imageUri=item.getUri();
                        String name = item.getName();
                		InputStream picture = null; 
                		try {
                			// On FileNotFoundException the failure is only logged; picture stays
                			// null and is still handed to the save call below.
                			picture = getActivity().getContentResolver().openInputStream(imageUri);       
                			
                			Log.i(LocalMenuFragment.class.getName(),"Stream opened!! ");
                		} catch (FileNotFoundException e1) {
                        	Log.i(LocalMenuFragment.class.getName(),"OPENING STREAM file not found:  "+Utilities.getStrackTraceFromException(e1));
                        }
                		try {
                			Log.i(LocalMenuFragment.class.getName(),"imageUri: "+imageUri+" name :"+name);
                			// fall back to the last path segment of the uri as name
                    		if ((imageUri != null) && (name == null )){
                    			// For example, a URI ending in ".../media/42" gives the name "42",
                    			// the text after the last slash; a URI with no slash yields the
                    			// whole string, because lastIndexOf returns -1 and the substring
                    			// then starts at 0.
                    			try{
                    				String uriText = imageUri.toString();
                    				name =	uriText.substring(uriText.lastIndexOf("/")+1,uriText.length()); 
                    			}catch(Exception e){
                    				e.printStackTrace();
                    				Log.i(LocalMenuFragment.class.getName(),"error on getting name: "+Utilities.getStrackTraceFromException(e));
                    			}
                    		}
                    		String type = item.getContentType();
                    		Log.i(LocalMenuFragment.class.getName(),"Type before :"+type);
                    		if (("image/*".equals(type))&&(name != null )){
                    			type =	Utilities.getMimeTypeFromFile(name);
                    		}
                    		Log.i(LocalMenuFragment.class.getName(),"Type after:"+type);
							// Copies the stream into the app's cache dir under the resolved name
							// and type; the returned path is what PrintingActivity receives, with
							// the display name under "shared_name".
							String filePath = Utilities.saveToCloudprintFolderFromStreamWithName(picture,name,type,getActivity().getCacheDir().getAbsolutePath());
							Log.i(LocalMenuFragment.class.getName(),"File saved to:  "+filePath);
							bundle.putString("filefromapp",filePath);
                    		bundle.putString("shared_name",name);
                    		bundle.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_FILEFROMAPP);
                    		intent.putExtras(bundle);
                    		startActivity (intent);
    					} catch (Exception e) {
    						Log.i(LocalMenuFragment.class.getName(), "Error fetching picture ", e);
    					}
                	}
                	break;
                }
                case CROP_PHOTO: {
	                try {
	                    // The cropped image is read from scannedFile rather than from the result
	                    // intent, so nothing in data is used here.
	                    Intent intent = new Intent(getActivity(), PrintingActivity.class);
					        	Bundle bundle = new Bundle();
								bundle.putString("filefromapp", 
										scannedFile.getPath()
										);
								bundle.putInt(ItemToPrint.TYPE_PRINT, ItemToPrint.TYPE_FILEFROMAPP);
								intent.putExtras(bundle);
								startActivity (intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
                    break;
                }
            }
        }else{
        	// Reached for result codes other than RESULT_OK and RESULT_CANCELED; the URI fragment,
        	// or a fixed text when there is no URI, goes into the error report.
        	Uri uri = data.getData();
        	Log.i(LocalMenuFragment.class.getName(), "RESULT CODE IS NOT OK: "+( uri != null ? uri.getFragment():"null path" ));
        	showErrorOnScanDocument(resultCode,requestCode,uri != null ? uri.getFragment() : "null path result code not ok");
        }
        
        // Called after this fragment's own handling, for every result code.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Shows a dialog that cannot be cancelled with back, with the given title and message and a
     * single OK button that only closes it.
     */
    private void showWarningMessage(String title, String string) {
	        		
    	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	 
    	 builder.setMessage(string)
    	 .setTitle(title)
    	.setCancelable(false)
    	.setPositiveButton(getString(R.string.ok),	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    				
    		
    			}
    		});
    	 
    	 whatsnew = builder.create();
    	 whatsnew.show();
    	
	}
    
    private void showErrorOnScanDocument(int resultCode, int requestCode,String path) {
    	// Final so the send-log listener can read it later. For a camera shot that is too small,
    	// resultCode -1, requestCode 1 and path "null path resultcode ok" give "\nresultcode
    	// :-1\nrequestCode:1\npath  :null path resultcode ok".
    	final StringBuilder sharingState = new StringBuilder();
		sharingState.append("\nresultcode  :");
		sharingState.append(resultCode);
		sharingState.append("\nrequestCode:");
		sharingState.append(requestCode);
		sharingState.append("\npath  :");
		sharingState.append(path);
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setMessage(getString(R.string.error_capturing_picture))
    	.setTitle(R.string.error)
    	.setCancelable(false)
    	.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	  dialog.cancel();
              }
          }).setNegativeButton(getString(R.string.send_log),new DialogInterface.OnClickListener() {
            // Send log closes the dialog and opens SendLogActivity with the report under
            // "appinfo", prefixed by a fixed issue line.
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            	Intent intent = new Intent(getActivity(),
						SendLogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("appinfo", "Issue: error scanning picture: "
						+ sharingState.toString());
				intent.putExtras(bundle);
				startActivity(intent);
            }
    	});
    	builder.create().show();
    }
	
}
