package com.garsavex.api;

import com.garsavex.activities.IActivity;
import com.garsavex.network.api.APIResponse;

/**
 * Told of the progress of one API task. The task id is the connection id of the request.
 */
public interface APITaskListener<T extends APIResponse> {

	public static enum ErrorCause {NETWORK, DATABASE, OTHER};

	public void onStart(int taskId);

	public void onCancel(int taskId);

	public void onDone(int taskId, T response);

	/**
	 * The redoRunnable, when not null, runs the same task again.
	 */
	public void onError(ErrorCause cause, int taskId, T response, Exception exception, RedoRunnable redoRunnable);

	/**
	 * Returning false keeps the task from being sent; the call then returns -1.
	 */
	public boolean isReadyForStart(RedoRunnable redoRunnable);

	public void setActivity(IActivity activity);
}
