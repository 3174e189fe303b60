/*
 * Runs ContextTextUpdater's display of a fetched wall body for the activity that an
 * ActivityTextLoadTask holds.
 */
package com.valneno.sdkoffer;

final class ActivityTextUpdater extends ContextTextUpdater {
	ActivityTextUpdater(ActivityTextLoadTask task, String body) {
		super(task.activity, body);
	}
}
