/*
 * Static logger: every v, d, i, w and e call goes through doLog, which appends a timestamped,
 * tagged line to the shared logger buffer and also forwards the message to android.util.Log. Once
 * the buffer is longer than MAX_BUFFER_SIZE, the next call writes it to the log file and clears
 * it. initLog must run first, to choose the file (cache dir logs/, else external storage) and set
 * logStarted; before that, flushes drop the buffer without writing. getLog reads the file back,
 * and getLogFile copies it into the external cache directory.
 */
package com.veltevex.cloudprint.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class Log {
	private static final boolean DEBUG = true;
	/**
	 * Kept apart from logger because logger is cleared on each flush; getLog returns this text
	 * when no file was started.
	 */
	private static StringBuilder fileInit = new StringBuilder();
	/**
	 * Set to true only once the log file exists, either already present or newly created; it gates
	 * both flushToFile and getLog.
	 */
	private static boolean logStarted = false;
	/**
	 * Compared with File.length in bytes, and checked only inside initLog.
	 */
	private static final int MAX_FILE_SIZE = 100000;
	/**
	 * Initial capacity and flush threshold; the buffer can pass it by one message, because the
	 * check runs before that message is appended.
	 */
	private static final int MAX_BUFFER_SIZE = 4096; //4 KB
	public static StringBuilder logger = new StringBuilder(MAX_BUFFER_SIZE);
	private static final String LOG_FILE_NAME = "log.txt";
	private static File logFile;
	
	/**
	 * With a null context or cache directory nothing happens, and logStarted stays false.
	 */
	public static void initLog(Context context) {
		if(context!=null && context.getCacheDir()!=null){
			String dataDir = null;
			dataDir = context.getCacheDir().getAbsolutePath();
	
			logFile = new File(dataDir+"/logs/" + LOG_FILE_NAME);
			
			if(dataDir != null){ 
				// The logs directory is created first, because createNewFile throws IOException
				// when the parent directory is missing.
				logFile = new File(dataDir+"/logs/");
				logFile.mkdirs();
				logFile = new File(dataDir+"/logs/" + LOG_FILE_NAME);
				try{
					if(!logFile.exists()){
						logFile.createNewFile();
						logger.append("\nFile created in data dir ");
						fileInit.append("\nFile created in data dir ");
					} else {
						logger.append("\nFile already existed in data dir");
						fileInit.append("\nFile already existed in data dir");
					}
					// The file counts as started whether it was just created or already existed.
					logStarted = true;
				} catch (IOException e) {
					logger.append("\nNot possible to create in data dir " + dataDir+"/logs/" + LOG_FILE_NAME + e.getMessage());
					fileInit.append("\nNot possible to create in data dir " + dataDir+"/logs/" + LOG_FILE_NAME + e.getMessage());
					
					// Fall back to external storage
					logFile = new File(Environment.getExternalStorageDirectory()+"/cloudprint/");
					// If this second attempt also fails, logStarted stays false and the outcome is
					// kept only in fileInit and logger.
					logFile.mkdirs();
	
					logFile = new File(Environment.getExternalStorageDirectory()+"/cloudprint/" + LOG_FILE_NAME);
					try{
						if(!logFile.exists()){
							logFile.createNewFile();
							logger.append("\nFile created in external storage dir ");
							fileInit.append("\nFile created in external storage dir ");
						} else {
							logger.append("\nFile already existed in external storage dir ");
							fileInit.append("\nFile already existed in external storage dir ");
						}
						logStarted = true;
					} catch (IOException e2) {
						logger.append("\nNot possible to create in external storage dir " + Environment.getExternalStorageDirectory() + "/cloudprint/" + LOG_FILE_NAME + e2.getMessage());
						fileInit.append("\nNot possible to create in external storage dir " + Environment.getExternalStorageDirectory() + "/cloudprint/" + LOG_FILE_NAME + e2.getMessage());
					}
				}
			}	
	
			fileInit.append("logStarted "+logStarted+"\n");
			if(logStarted){
				logger.append("--Cleaning log file "+logFile.getAbsolutePath() + " with "+logFile.length()+"\n");
				//Delete file if it is larger than MAX_FILE_SIZE
				if(logFile.exists() && logFile.length() > MAX_FILE_SIZE){
					logFile.delete();
				}else {
					logger.append("\nNot deleting file now...\n");
				}
				logger.append("log size after clean:"+logFile.length()+"\n");
			}
		}
	}

	public static int v (String tag, String message) {
        return doLog(android.util.Log.VERBOSE, tag, message);
	}

	public static int e (String tag, String message) {
        return doLog(android.util.Log.ERROR, tag, message);
	}

	/**
	 * Each Throwable overload appends a newline and the stack trace text to the message; every
	 * wrapper returns doLog's 0.
	 */
	public static int e (String tag, String message, Throwable e) {
        return doLog(android.util.Log.ERROR, tag, message + "\n" + Utilities.getStrackTraceFromException(e));
	}

	public static int v (String tag, String message, Throwable e) {
        return doLog(android.util.Log.VERBOSE, tag, message + "\n" + Utilities.getStrackTraceFromException(e));
	}

	public static int d (String tag, String message) {
        return doLog(android.util.Log.DEBUG, tag, message);
	}	

	public static int d (String tag, String message, Throwable e) {
        return doLog(android.util.Log.DEBUG, tag, message + "\n" + Utilities.getStrackTraceFromException(e));
	}
	
	public static int i (String tag, String message) {
        return doLog(android.util.Log.INFO, tag, message);
	}	

	public static int i (String tag, String message, Throwable e) {
        return doLog(android.util.Log.INFO, tag, message + "\n" + Utilities.getStrackTraceFromException(e));
	}
	
	public static int w (String tag, String message) {
        return doLog(android.util.Log.WARN, tag, message);
	}

	public static int w (String tag, String message, Throwable e) {
        return doLog(android.util.Log.WARN, tag, message + "\n" + Utilities.getStrackTraceFromException(e));
	}
	
	//Write Log to file
    public synchronized static void flushToFile(){
    	try{
        	// Also locks on logger itself, since the field is public and could be reached without
        	// the class lock.
        	synchronized (logger) {
        		//Only if has path to file
	    		if(DEBUG && logStarted){
	                BufferedWriter  buf = null;
					try {
						// Append mode, so each flush adds to the end of the file instead of
						// replacing it.
						buf = new BufferedWriter(new FileWriter(logFile, true));
						buf.append(logger);
		                buf.flush();
	                } catch (Exception e) {
	                	android.util.Log.d("cloudprint", "Error flushing...:", e);
	                } finally {
	                	if(buf!=null){buf.close();}
	                }
	    		} else {
	    			android.util.Log.d("cloudprint", "FILE IS NOT STARTED.. CAN'T FLUSH..");
	    		}
	    		
	    		// Runs whether or not the write happened, so lines buffered before initLog, or
	    		// during a failed write, are discarded here.
	    		logger.delete(0, logger.length());
			}
     } catch (Exception e) {}
  }
   
    /**
     * Gets log as String, from file directly
     * @return Log as String
     */
    public synchronized static String getLog(){
    	// Returns only what has been flushed to the file, not the lines still in the buffer; it
    	// reads in 1024-char chunks.
    	if(logStarted){
    		//Only if has path to file
    		try {
				StringBuffer fileData = new StringBuffer(1000);
				BufferedReader reader = new BufferedReader(
				        new FileReader(logFile));
				char[] buf = new char[1024];
				int numRead=0;
				while((numRead=reader.read(buf)) != -1){
				    fileData.append(String.valueOf(buf, 0, numRead));
				}
				reader.close();
				
				return fileData.toString();
			} catch (Exception e) {
				return "exp reading log\n\n" + e.getMessage();
			}
    	} else {
    		return "no log here\n\n" + fileInit.toString();
    	}
    }
    
    public synchronized static File getLogFile(Context context){
    	File dst = null;
	    // Flushes first, so the copy also holds lines that were still in the buffer.
	    flushToFile();
	    
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(logFile);
			
			// dst is built only after logFile opens; if opening logFile throws, dst stays null and
			// logFile itself is returned. If only the output fails to open, dst is still returned.
			dst = new File(context.getExternalCacheDir()+"/log.txt");
			
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			try {
				// read returns -1 at end of stream, which stops the loop.
				while ((len = in.read(buf)) > 0) {
				    out.write(buf, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally {
			if(in!=null){try {
				in.close();
			} catch (IOException e) {}}
		    if(out!=null){try {
		        out.close();
		    } catch (IOException e) {}}
		}	
	    
	    if(dst != null){
	    	return dst;
	    } else {
	    	return logFile;
	    }
   }

	/**
	 * @param type
	 * @param tag
	 * @param message
	 * @return always 0
	 */
	private synchronized static int doLog (int type, String tag, String message) {
		if(DEBUG){
			// Example: with 4100 chars buffered, this message and a FLUSHING marker line are
			// appended, then flushToFile writes and clears everything.
			if(logger.length() > MAX_BUFFER_SIZE){
                logger.append("[").append(new Date(System.currentTimeMillis()).toString()).append("]")
                      .append("[").append(tag).append("] ").append(message).append("\n");
                logger.append("[").append(new Date(System.currentTimeMillis()).toString()).append("]")
                .append("[").append(tag).append("]")
                .append("---FLUSHING---").append("\n");
	            Log.flushToFile();
			} else {
				logger.append("[").append(new Date(System.currentTimeMillis()).toString()).append("]")
				          .append("[").append(tag).append("]")
				          .append(message).append("\n");
			}
			// ASSERT is forwarded as debug, and any other type value is only buffered.
			switch (type) {
			case android.util.Log.ASSERT:
				android.util.Log.d(tag, message);
				break;
			case android.util.Log.DEBUG:
				android.util.Log.d(tag, message);
				break;
			case android.util.Log.ERROR:
				android.util.Log.e(tag, message);
				break;
			case android.util.Log.INFO:
				android.util.Log.i(tag, message);
				break;
			case android.util.Log.VERBOSE:
				android.util.Log.v(tag, message);
				break;
			case android.util.Log.WARN:
				android.util.Log.w(tag, message);
				break;
			default:
				break;
			}
		}
		return 0;
	}
}
