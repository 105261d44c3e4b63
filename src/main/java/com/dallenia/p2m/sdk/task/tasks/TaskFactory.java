package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendResultsTask;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendTask;
import com.dallenia.p2m.sdk.task.tasks.filedownload.FileDownloadTask;

import java.util.TreeMap;

/**
 * Provides means of building concrete tasks for tasks base:
 * built-in tasks, or by means of task constructors registered by {@link #registerTask(String, ITaskConstructor)}
 */
public final class TaskFactory {

	/**
	 * Keyed by intent action. A later registration for the same action replaces the earlier one,
	 * and a null action makes TreeMap throw NullPointerException.
	 */
	private static TreeMap<String, ITaskConstructor> taskConstructors = new TreeMap<String, ITaskConstructor>();

	/**
	 * Registers a task to be built by the factory.
	 *
	 * @param actionName      action name incoming intent must have set in order to trigger creation of the task
	 * @param taskConstructor a functor instance object that creates instance of the task object
	 */
	public static void registerTask(String actionName, ITaskConstructor taskConstructor) {
		taskConstructors.put(actionName, taskConstructor);
	}

	/**
	 * Returns null for a null intent, an intent without an action, or an unknown action. Built-in
	 * actions are checked first, so a constructor registered under a built-in action name is never
	 * used. Every task gets onCreate(context) before it is returned.
	 */
	public static TaskBase create(Context context, Intent intent) {
		if (intent == null) {
			return null;
		}

		String action = intent.getAction();

		if (action == null) {
			return null;
		}

		if (action.equals("RequestExecTaskAction")) {
			return new RequestExecTask(intent).onCreate(context);
		}

		if (action.equals("SendTaskTaskAction")) {
			return new SendTask(intent).onCreate(context);
		}

		if (action.equals("SendResultsTaskAction")) {
			return new SendResultsTask(intent).onCreate(context);
		}

		if (action.equals("NotifyTaskAction")) {
			return new NotifyTask(intent).onCreate(context);
		}

		if (action.equals("NotifyAltTaskAction")) {
			return new NotifyAltTask(intent).onCreate(context);
		}

		if (action.equals("PostNotifyTaskAction")) {
			return new PostNotifyTask(intent).onCreate(context);
		}

		if (action.equals("NotificationAlarmTaskAction")) {
			return new NotificationAlarmTask(intent).onCreate(context);
		}

		if (action.equals("ConnectivityChangedTaskAction")) {
			return new ConnectivityChangedTask(intent).onCreate(context);
		}

		if (action.equals("com.dallenia.p2m.PollTask")) {
			return new PollTask(intent).onCreate(context);
		}

		if (action.equals("RunInQueueTaskAction")) {
			// This task is built without the intent.
			return new RunInQueueTask().onCreate(context);
		}

		if (action.equals("PluginReceiverTaskAction")) {
			return new PluginReceiverTask(intent).onCreate(context);
		}

		if (action.equals("com.dallenia.p2m.sdk.task.ACTION_PRE_BOOTSTRAP_TASK")) {
			return new PreBootstrapTask(intent).onCreate(context);
		}

		if (action.equals("com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK")) {
			return new PostBootstrapTask(intent).onCreate(context);
		}

		if (action.equals("PreRegisterTaskAction")) {
			return new PreRegisterTask(intent).onCreate(context);
		}

		if (action.equals("PostRegisterTaskAction")) {
			return new PostRegisterTask(intent).onCreate(context);
		}

		if (action.equals("com.dallenia.p2m.task.tasks.filedownload.fileDownloadTask")) {
			return new FileDownloadTask(intent).onCreate(context);
		}

		ITaskConstructor taskConstructor = taskConstructors.get(action);
		if (taskConstructor != null) {
			// createTask's result is used directly, so a constructor that returns null makes this
			// throw NullPointerException.
			return taskConstructor.createTask(intent).onCreate(context);
		}

		return null;
	}
}
