/*
 * Callback through which a job, identified by its id, is deleted.
 */
package com.veltevex.cloudprint.utils;

public interface FragmentActionListener {
	public void deleteJob(String jobId);
}
