/*
 * Loads every ranking from the database and passes them to callback.updateCache. A null or empty
 * result is only logged, so the cache gets no update from this run. complete is called in finally
 * whatever happens.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.util.PoolLogger;

import java.util.List;

public class LocalCacheUpdateTask extends BaseWorker {

    private final String TAG = LocalCacheUpdateTask.class.getSimpleName();

    private RankingDAO rankingDAO;

    public LocalCacheUpdateTask(PoolData.TaskID id,
                                @NonNull PoolData.TaskPriority taskPriority,
                                @NonNull ITask callback,
                                @NonNull RankingDAO rankingDAO) {
        super(id, taskPriority, callback);
        this.rankingDAO = rankingDAO;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");
        try {
            if (callback == null || rankingDAO == null) {
                PoolLogger.w(TAG, "NullPointException : callback, rankingDAO");
                callback.fail(this, false);
                return;
            }

            // The full table is read on each run; no filtering or sorting happens here.
            List<Ranking> all = rankingDAO.getAll();
            if (all != null && all.size() > 0) {
                // The count is logged after the callback receives the list.
                callback.updateCache(all);
                PoolLogger.i(TAG, String.format("has %s item in cache", all.size()));
            } else {
                PoolLogger.i(TAG, "no data in local[Database]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }
    }
}
