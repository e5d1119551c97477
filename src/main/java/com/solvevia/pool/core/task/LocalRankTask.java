/*
 * Inserts the batch of rankings given at construction into the database, then asks the callback
 * for a ranking pass so the new rows get scores. The list is kept by reference until run. A null
 * or empty list is only logged and triggers no ranking. complete is called in finally on every
 * path.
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

public class LocalRankTask extends BaseWorker {

    private final String TAG = LocalRankTask.class.getSimpleName();

    private RankingDAO rankingDAO;
    private List<Ranking> rankings;

    public LocalRankTask(PoolData.TaskID id,
                         @NonNull PoolData.TaskPriority taskPriority,
                         @NonNull ITask callback,
                         @NonNull RankingDAO rankingDAO,
                         List<Ranking> rankings) {
        super(id, taskPriority, callback);
        this.rankingDAO = rankingDAO;
        this.rankings = rankings;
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

            if (this.rankings != null && this.rankings.size() > 0) {
                PoolLogger.i(TAG, "insert rank to local[Database]");
                // The insert comes first so the requested ranking pass reads the new rows.
                rankingDAO.insertRanks(this.rankings);

                PoolLogger.i(TAG, "add rank success, call ranking");
                // Reached only when the insert returned without throwing; an exception skips this
                // and goes to the catch.
                callback.needRanking();
            } else {
                PoolLogger.i(TAG, "Ranking empty, no data ?");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }

    }
}
