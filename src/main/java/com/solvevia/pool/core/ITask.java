/*
 * Callback surface that workers hold as their ITask to report pool, database, request and upload
 * events back to a coordinator, and to query it for pending actions, uploads and network state.
 */
package com.solvevia.pool.core;

import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.network.NetworkStatus;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.upload.Upload;

import java.util.List;

/**
 * Async manager listener
 */
public interface ITask {
    //Pool task callback
    void localAddRank(PoolData.TaskID taskID, List<Ranking> rankings);

    void needMoreData();

    void needRanking();

    //Database task callback
    void needUpdateCache();

    void removeCard(List<String> ids);

    void updateCache(List<Ranking> rankings);

    //Request worker callback
    void pullData(int listId, List<String> ids);

    /**
     * The returned Action list has the same type that ClientConfig.getActionRequest takes.
     */
    List<Action> getActions();

    List<Upload> getUploads();

    /**
     * Returns a NetworkStatus snapshot, with the same fields that NetworkReceiver's update
     * callback reports.
     */
    NetworkStatus getNetworkState();

    void complete(BaseWorker worker);

    void fail(BaseWorker worker, boolean needAddFirst);

    void noMoreData();

    //Common task callback
    void remoteFail(BaseWorker worker);

    //Upload task callback
    void uploadSuccess(String key, String url, String response);

    void uploadFileFail(String key, String data);

    void changeState();

    void progressUpload(String key, int progress);
}
