/*
 * Trims the local ranking store once it grows past a limit taken from ClientConfig. The limit is
 * maxCardLocal times checkRemoveCardPercent, truncated to an int, and removeCount is the row count
 * above it. The DAO is given removeCount, a time cutoff and the ids shown in any list, and returns
 * the ids to delete. Those same ids are then removed from rankings, from actions, and through
 * callback.removeCard.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ClientConfig;
import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.CacheManager;
import com.solvevia.pool.core.storage.db.action.ActionDAO;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.util.PoolLogger;

import java.util.List;

public class LocalRemoveTask extends BaseWorker {

    private final String TAG = LocalRemoveTask.class.getSimpleName();

    private ClientConfig clientConfig;
    private CacheManager cacheManager;
    private RankingDAO rankingDAO;
    private ActionDAO actionDAO;

    public LocalRemoveTask(@NonNull PoolData.TaskID id,
                           @NonNull PoolData.TaskPriority priority,
                           @NonNull ITask callback,
                           @NonNull ClientConfig clientConfig,
                           @NonNull CacheManager cacheManager,
                           @NonNull RankingDAO rankingDAO,
                           @NonNull ActionDAO actionDAO) {
        super(id, priority, callback);
        this.clientConfig = clientConfig;
        this.cacheManager = cacheManager;
        this.rankingDAO = rankingDAO;
        this.actionDAO = actionDAO;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");
        try {
            // Shown ids from all lists are gathered first so they can be passed to the selection
            // query.
            List<String> showIds = cacheManager.getAllShowIds();
            int count = rankingDAO.getNumberOfRows();
            // Example: maxCardLocal 500 and percent 0.8 give 400, so 450 rows give removeCount 50;
            // at 400 rows or fewer nothing is removed.
            int needRemovePoint = (int) (this.clientConfig.getMaxCardLocal() * this.clientConfig.getCheckRemoveCardPercent());
            int removeCount = count - needRemovePoint;

            if (removeCount > 0) {
                PoolLogger.i(TAG, String.format("need remove %s cards", removeCount));

                long now = System.currentTimeMillis() / 1000;
                // The cutoff is getTimeRemovePoint seconds before now, since now is also in
                // seconds.
                long pointTime = now - this.clientConfig.getTimeRemovePoint();
                PoolLogger.d(TAG, String.format("pointTime[%s]", pointTime));

                List<String> ids = rankingDAO.getListIdOverTime(removeCount, pointTime, showIds);

                PoolLogger.i(TAG, "remove rankings");
                // The same id list drives all three removals, keeping rankings, actions and the
                // extension's cards in step.
                rankingDAO.removeRanks(ids);
                PoolLogger.i(TAG, "remove actions");
                actionDAO.removeActions(ids);

                PoolLogger.i(TAG, "remove card in extension");
                callback.removeCard(ids);

            } else {
                PoolLogger.i(TAG, "not need remove");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }
    }
}
