/*
 * Stores the callback's pending actions and updates the ranking counters they refer to. The
 * actions are inserted first. Then each non-null action updates clicks by rankId, or the domain or
 * channel counter by its data when that data is non-null. needRanking is called after every update
 * so a ranking pass sees the new counts. An empty or null action list writes nothing and requests
 * no ranking.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.action.ActionDAO;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.util.PoolLogger;

import java.util.List;

public class LocalActionTask extends BaseWorker {

    private final String TAG = LocalActionTask.class.getSimpleName();

    private ActionDAO actionDAO;
    private RankingDAO rankingDAO;

    public LocalActionTask(PoolData.TaskID id,
                           @NonNull PoolData.TaskPriority taskPriority,
                           @NonNull ITask callback,
                           @NonNull ActionDAO actionDAO,
                           @NonNull RankingDAO rankingDAO) {
        super(id, taskPriority, callback);
        this.actionDAO = actionDAO;
        this.rankingDAO = rankingDAO;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");
        try {
            if (callback == null || actionDAO == null) {
                PoolLogger.w(TAG, "NullPointException : callback, actionDAO");
                callback.fail(this, false);
                return;
            }

            // The actions come from the callback when the task runs, not from the constructor.
            List<Action> actions = callback.getActions();
            if (actions != null && actions.size() > 0) {
                PoolLogger.i(TAG, "insert action to local[Database]");
                actionDAO.insert(actions);

                for (int i = 0; i < actions.size(); i++) {
                    Action action = actions.get(i);
                    if (action != null) {
                        // Types other than these three are stored by the insert above but change
                        // no ranking counter.
                        switch (action.type) {
                            case CLICK:
                                rankingDAO.updateClick(action.rankId);
                                break;
                            case READ_DOMAIN:
                                if (action.data != null) {
                                    rankingDAO.updateDomain(action.data);
                                }
                                break;
                            case READ_CHANNEL:
                                if (action.data != null) {
                                    rankingDAO.updateChannel(action.data);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                PoolLogger.i(TAG, "add action success, call ranking");
                // This is called only after every counter update has been issued.
                callback.needRanking();
            } else {
                PoolLogger.i(TAG, "actions empty, no data ?");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }
    }
}
