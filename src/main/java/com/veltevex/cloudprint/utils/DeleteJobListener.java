package com.veltevex.cloudprint.utils;

/**
 * Receives the id of a print job to delete.
 */
public interface DeleteJobListener {
	public void deleteJob(String jobId);
}
