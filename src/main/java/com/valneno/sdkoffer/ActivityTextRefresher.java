/*
 * Runs ContextTextUpdater's display of a fetched wall body for the activity that an
 * ActivityTextRefreshTask holds.
 */
package com.valneno.sdkoffer;

final class ActivityTextRefresher extends ContextTextUpdater {
	ActivityTextRefresher(ActivityTextRefreshTask task, String body) {
		super(task.activity, body);
	}
}
