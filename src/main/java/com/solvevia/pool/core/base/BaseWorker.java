package com.solvevia.pool.core.base;

import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;

/**
 * Base task worker of the pool
 */

public abstract class BaseWorker implements PoolData {
    /**
     * Marker for a worker that is not a sub background task.
     */
    public static final int BACKGROUND_TYPE_NOTHING = -9999;
    public TaskID id; //Task ID
    /**
     * Holds BACKGROUND_TYPE_NOTHING unless the four-argument constructor sets a type.
     */
    public int backgroundType; //Type of background task if it self sub background task (default -9999)
    protected ITask callback; //Callback use for task immediately
    protected TaskPriority priority; //Task priority

    /**
     * Create Base Worker
     *
     * @param id           ID of worker
     * @param priority     priority
     * @param taskCallback callback
     */
    public BaseWorker(TaskID id, TaskPriority priority, ITask taskCallback) {
        // Defaults backgroundType so plain workers never look like background subtasks.
        this(id, priority, taskCallback, BACKGROUND_TYPE_NOTHING);
    }

    /**
     * Create Base Worker
     *
     * @param id             ID of worker
     * @param priority       priority
     * @param taskCallback   callback
     * @param backgroundType what work type to be work
     */
    public BaseWorker(TaskID id, TaskPriority priority, ITask taskCallback, int backgroundType) {
        this.id = id;
        this.priority = priority;
        this.callback = taskCallback;
        this.backgroundType = backgroundType;
    }

    public TaskPriority getPriority() {
        return priority;
    }

    /**
     * Runs the task; results go back through callback.
     */
    public abstract void run();
}
