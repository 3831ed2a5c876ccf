/*
 * Lets an HTTP upload report progress and be cancelled. writeTo gives the wrapped entity a
 * counting stream, and after each write the running total goes to the listener. A true answer
 * makes the stream call stoppinPrintOnError and throw an IOException, which aborts the request.
 * The reported content length is the caller's totalLength, not the wrapped entity's.
 */
package com.veltevex.cloudprint;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a request entity and reports the bytes written to the listener. When the listener's
 * transferred returns true, the upload is stopped by an IOException.
 */
public class CountingRequestEntity extends HttpEntityWrapper {

	public interface ProgressListener {
		/** Returns true to stop the upload. */
		boolean transferred(long num);

		void stoppinPrintOnError(long transferedBytes);

		void setFullRequestSize(long size);

		void loadingPrinters();

		void restartingPrinting();
	}

	private final ProgressListener listener;
	private final long totalLength;

	public CountingRequestEntity(HttpEntity entity, ProgressListener listener, long totalLength) {
		super(entity);
		this.listener = listener;
		this.totalLength = totalLength;
	}

	@Override
	public long getContentLength() {
		return totalLength;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Each writeTo call gets a new counter, so a repeated write starts counting again from
		// zero.
		super.writeTo(new CountingOutputStream(out, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred = 0;

		public CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The count is taken after the bytes are passed on, so each report includes the chunk
			// just written. For example, writes of 4096 then 1000 bytes report 4096 and then 5096.
			count(len);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count(1);
		}

		private void count(int len) throws IOException {
			transferred += len;
			if (listener.transferred(transferred)) {
				listener.stoppinPrintOnError(transferred);
				throw new IOException("Upload stopped at " + transferred + " bytes");
			}
		}
	}
}
