/*
 * Inserts or deletes local upload records depending on the type given at construction. INSERT
 * pulls its records from callback.getUploads when the task runs. REMOVE deletes by the card id of
 * the Upload passed to the six-argument constructor. Any other type logs and returns early, yet
 * the finally block still calls complete.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.storage.db.upload.UploadDAO;
import com.solvevia.pool.util.PoolLogger;

import java.util.List;

public class LocalUploadTask extends BaseWorker {

    private final String TAG = LocalUploadTask.class.getSimpleName();

    private UploadDAO uploadDAO;
    private LocalUploadType type;
    private Upload remove;

    /**
     * Passes a null remove record, so a REMOVE task built here only logs and deletes nothing.
     */
    public LocalUploadTask(PoolData.TaskID id,
                           @NonNull PoolData.TaskPriority taskPriority,
                           @NonNull ITask callback,
                           @NonNull UploadDAO uploadDAO,
                           LocalUploadType type) {
        this(id, taskPriority, callback, uploadDAO, type, null);
    }

    public LocalUploadTask(PoolData.TaskID id,
                           @NonNull PoolData.TaskPriority taskPriority,
                           @NonNull ITask callback,
                           @NonNull UploadDAO uploadDAO,
                           LocalUploadType type,
                           Upload remove) {
        super(id, taskPriority, callback);
        this.uploadDAO = uploadDAO;
        this.type = type;
        this.remove = remove;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");
        try {
            if (callback == null || uploadDAO == null || type == null) {
                PoolLogger.w(TAG, "NullPointException : callback, uploadDAO, type");
                callback.fail(this, false);
                return;
            }

            // A null type is caught by the check above, so the switch always receives a value.
            switch (this.type) {
                case INSERT:
                    List<Upload> uploads = callback.getUploads();
                    if (uploads != null && uploads.size() > 0) {
                        PoolLogger.i(TAG, "insert upload to local[Database]");
                        uploadDAO.insert(uploads);
                    } else {
                        PoolLogger.i(TAG, "upload empty, no data ?");
                    }
                    break;
                case REMOVE:
                    // Only cardId is read from the record; the rest of the Upload is ignored.
                    if (this.remove != null) {
                        PoolLogger.i(TAG, String.format("remove upload from local[Database] with id[%s]", this.remove.cardId));
                        uploadDAO.removeByCardId(this.remove.cardId);
                    } else {
                        PoolLogger.i(TAG, "remove update what ?");
                    }
                    break;
                default:
                    // Returning inside try still runs the finally block, so the callback is told
                    // the task finished.
                    PoolLogger.w(TAG, "Illegal type");
                    return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }
    }

    /**
     * NONE has no case in run and takes the default path.
     */
    public enum LocalUploadType {
        NONE,
        INSERT,
        REMOVE
    }
}
