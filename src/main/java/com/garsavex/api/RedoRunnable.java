package com.garsavex.api;

import com.garsavex.activities.IActivity;

import java.io.Serializable;

/**
 * Runs an API task again, e.g. after the user logged in. Serializable, since it is carried in an
 * intent extra.
 */
public interface RedoRunnable extends Serializable {
	public void run(IActivity activity);
}
