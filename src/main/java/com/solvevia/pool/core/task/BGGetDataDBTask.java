/*
 * Loads the stored rankings from the database on a background worker and puts them in the cache,
 * so an opened app can show earlier data. run first checks its collaborators and then reads every
 * ranking through the DAO. A non-empty result is filed under listId in the cache, and the callback
 * is asked to pull fresh data for all cached show ids. The cache's client-wait flag is then
 * cleared, and the callback hears complete on every exit path, failures and exceptions included.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.CacheManager;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.util.PoolLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//
// local data background task
//
public class BGGetDataDBTask extends BaseWorker {
    private final String TAG = BGGetDataDBTask.class.getSimpleName();

    private CacheManager cacheManager;
    private RankingDAO rankingDAO;
    private int listId;

    public BGGetDataDBTask(PoolData.TaskID id, @NonNull PoolData.TaskPriority taskPriority, @NonNull ITask callback
                            , @NonNull CacheManager cacheManager, RankingDAO rankingDAO, int listId) {
        super(id, taskPriority, callback);

        this.cacheManager = cacheManager;
        this.rankingDAO = rankingDAO;
        this.listId = listId;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");

        try {
            // The early return still passes through finally, so a missing cache or DAO sends a
            // non-null callback fail and then complete.
            if(callback == null || cacheManager == null || rankingDAO == null) {
                PoolLogger.w(TAG, "NullPointException : callback, cacheManager, rankingDAO");
                if (callback != null) {
                    callback.fail(this, false);
                }
                return;
            }

            List<Ranking> rankings = rankingDAO.getAll();
            if (rankings != null && rankings.size() > 0) {
                PoolLogger.d(TAG, "Get old data for open app : " + rankings.size());

                for(Ranking e : rankings){
                    PoolLogger.d(TAG, "Get old data for open app : " + e.id);
                }

                // The cache is filled before pullData, so the id set read from getAllShowIds comes
                // after this list is stored.
                cacheManager.putListShowById(listId, rankings);

                // trigger for repull data
                callback.pullData(listId, cacheManager.getAllShowIds());
            }

            // client is no longer waiting
            cacheManager.changeClientWaitState(false);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.complete(this);
            }
            PoolLogger.i(TAG, "end");
        }
    }

    // append ranking to the list for its type and decrement the remaining count of that type
    private void addMap(Map<Integer, List<Ranking>> temp, Map<Integer, Integer> patternCount, int type, Ranking ranking) {
        // patternCount must already hold type, because a missing entry unboxes null and throws; a
        // count of 3 becomes 2 after one ranking is added.
        if (temp.get(type) != null) {
            temp.get(type).add(ranking);
        } else {
            temp.put(type, new ArrayList<Ranking>() {
                {
                    add(ranking);
                }
            });
        }

        // decrement remaining count
        patternCount.put(type, patternCount.get(type) - 1);
    }
}
