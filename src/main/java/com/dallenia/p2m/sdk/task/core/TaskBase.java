package com.dallenia.p2m.sdk.task.core;

import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An abstraction for tasks which need to use the SDK.
 * <p>
 * When to use TaskBase?
 * If there is some work which needs interaction with some remote system (REST API?), then this
 * class provides functionality to persist this work and retry it later (if you want it)
 * <p>
 * Common usage:
 * <p>
 * TaskBaseManager.run(service, new TaskBase() {
 * <p>
 * public doWork() {
 * // define some work to be done in doWork
 * }
 * });
 * <p>
 * or
 * <p>
 * TaskBaseManager.run(service, new TaskRetryBase() {
 * <p>
 * public doWork() {
 * // define some work to be done in doWork
 * }
 * });
 * </p>
 * "nextTask" method should never return the same TaskBase object as you started. Endless queue
 * closes a circle and P2M will never end with processing!
 */
public abstract class TaskBase implements Externalizable {
    /**
     * Id meaning none is assigned yet; TaskAsyncBase replaces it on the first run.
     */
    protected static final long DEFAULT_ID = 1;
    public static final String EXTRA_NEXT_TASK = "EXTRA_NEXT_TASK";
    private static final long serialVersionUID = 1L;
    protected Context mContext = null;

    /**
     * Stores the context for this task.
     *
     * @param ctx context the task works with
     * @return TaskBase. Must not be null!
     */
    public TaskBase onCreate(final Context ctx) {
        // Must run before any work that uses mContext; returns this so the call can be chained.
        mContext = ctx;
        return this;
    }

    /**
     * By default it is false to provide default behaviour.
     * When true, TaskBaseManager will not allow to add new object to the "work queue", when
     * there is an object of the same class
     */
    public boolean isUnique() {
        return false;
    }

    /**
     * execute this task and return its result to determine if a retry of the task should be done.
     * Method will be run on a separate thread.
     *
     * @return TaskResult result of the task
     */
    public abstract TaskResult doWork();

    /**
     * @return the task to run after this one, based on the result of this task
     */
    public abstract TaskBase nextTask(TaskResult prevTaskResult);

    public boolean isResetTask() {
        return false;
    }

    public boolean isPriorityTask() {
        return false;
    }

    /**
     * Any two instances of the same class match, whatever data they hold; each anonymous subclass
     * is its own class.
     */
    public boolean isEqualTask(TaskBase task) {
        return task != null && getClass() == task.getClass();
    }

    public void cleanUp(boolean taskSuccessfullyFinished) {
        // override if needed
    }

    public boolean isRelatedTo(String targetProduct) {
        return false;
    }

    /**
     * @return A String that uniquely identifies this action. It's best to return the fully qualified
     * class name in order to ensure uniqueness. The default implementation returns the simple class name.
     */
    public String getAction() {
        // Classes with the same simple name in different packages return the same action.
        return getClass().getSimpleName();
    }

    /**
     * @return a kTask identifier separate from the object it represents. An Id is used to refer to a kTask instead
     * of using the Object since when serialized, it becomes a new anonymous object.
     */
    public long id() {
        // Every task that does not override this shares DEFAULT_ID.
        return DEFAULT_ID;
    }

    /**
     * No base state is written; subclasses call super first and read fields back in the order they
     * wrote them. Externalizable also needs a public no-arg constructor.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }
}
