/*
 * Recomputes the score of every stored ranking according to the mode given at construction, writes
 * all rows back, and then asks the callback to refresh the cache. RANK_TIME copies the publish
 * date and RANK_BASE_SCORE copies the base score. Every other mode multiplies the interaction
 * counts, a recency decay, the base score and the personal rank.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.util.PoolHelper;
import com.solvevia.pool.util.PoolLogger;

import java.util.List;

public class BGRankingTask extends BaseWorker {

    private final String TAG = BGRankingTask.class.getSimpleName();

    private RankingDAO rankingDAO;
    private PoolData.Mode mode;

    public BGRankingTask(PoolData.TaskID id,
                         @NonNull PoolData.TaskPriority taskPriority,
                         @NonNull ITask callback,
                         RankingDAO rankingDAO,
                         PoolData.Mode mode) {
        super(id, taskPriority, callback);
        this.rankingDAO = rankingDAO;
        this.mode = mode;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin : " + System.currentTimeMillis());
        PoolLogger.i(TAG, "rank with mode : " + this.mode);
        try {
            List<Ranking> data = rankingDAO.getAll();
            // now is in seconds. Below, the age is divided by 60 and called minutes, which treats
            // publishDate as seconds too.
            long now = System.currentTimeMillis() / 1000;

            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    Ranking item = data.get(i);
                    switch (this.mode) {
                        case RANK_TIME:
                            item.score = item.publishDate;
                            break;
                        case RANK_BASE_SCORE:
                            item.score = item.baseScore;
                            break;
                        default:
                            // Adding 2 keeps each log argument at 2 or more, so a zero count still
                            // gives a defined factor rather than log of 0.
                            double l2Click = PoolHelper.log2(item.click + 2);
                            double l2ReadDomain = PoolHelper.log2(item.readDomain + 2);
                            double l2ReadChannel = PoolHelper.log2(item.readChannel + 2);
                            double publishDateMinute = (now - item.publishDate) / 60.0;
                            // Decays very fast: an item 1 minute old gets about 0.37 and one 10
                            // minutes old about 0.000045.
                            double ePublishDate = Math.exp(-publishDateMinute);

                            // Any zero factor, such as a baseScore or personalRank of 0, makes the
                            // whole score 0.
                            item.score = l2Click * l2ReadDomain * l2ReadChannel * ePublishDate * item.baseScore * item.personalRank;
                    }
                }

                // All rows are written in one call after the loop, and the cache refresh is
                // requested only when there was data to rank.
                rankingDAO.updateAll(data);
                callback.needUpdateCache();
            } else {
                PoolLogger.i(TAG, "No data in database ? WTF");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "Ranking task end : " + System.currentTimeMillis());
        }
    }
}
