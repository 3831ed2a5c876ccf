package com.veltevex.cloudprint.utils.crop;

import java.util.concurrent.ExecutionException;

/**
 * A task which is cancelable by the user.
 * 
 * @param <T>
 *            The task's result type.
 */
public interface Cancelable<T> {

	/**
	 * Request the task to be cancelled.
	 * <p>
	 * If the task is associated with any concurrency objects, like a `Thread`,
	 * these should also be notified about cancel request. Subsequent calls to
	 * <code>{@link #get()}</code> must throw a {@link java.util.concurrent.CancellationException}
	 * if the task was cancelled successfully.
	 * <p>
	 * This method has no effect if the task was already completed - successfully or not.
	 * 
	 * @return <tt>true</tt> this task has been successfully cancelled,
	 *         <tt>false</tt> if the task could not be cancelled.
	 * 
	 * @see #get()
	 */
	public boolean requestCancel();

	/**
	 * Waits if necessary for the computation to complete, and then retrieves its result.
	 * 
	 * @return The computed result
	 * @throws java.util.concurrent.CancellationException
	 *             if the computation was cancelled
	 * @throws java.util.concurrent.ExecutionException
	 *             if the computation threw an exception
	 * @throws InterruptedException
	 *             if the current thread was interrupted while waiting
	 */
	public T get() throws InterruptedException, ExecutionException;

	/**
	 * Waits if necessary for the computation to complete, without returning the result.
	 * 
	 * @throws InterruptedException
	 *             if the current thread was interrupted while waiting
	 */
	public void await() throws InterruptedException;

}
