package com.ixlatec.dmeasures.task;

import android.os.AsyncTask;

/**
 * Receives callbacks from the tasks: the progress maximum via onMaximumUpdate, steps via
 * onProgessUpdate, then completion.
 */
public interface TaskListener {

	/**
	 * Sets the maximum of the progress.
	 */
	public void onMaximumUpdate(int count);

	/**
	 * Sets the current progress.
	 */
	public void onProgessUpdate(int count);

	/**
	 * Called on the UI thread if the Task has returned from execution. The type of the object result depends on the class, as for example some may return
	 * error codes and some the number of items processed.
	 *
	 * @param task the task that was just executed.
	 * @param result the result of the task.
	 */
	public void onTaskExecuted(AsyncTask task, Object result);
}
