/*
 * Runs one synchronous round trip for stored actions over OkHttp. run first collects problems (no
 * callback, no valid network, no DAO) into a message and goes on only when PoolHelper accepts it.
 * ClientConfig supplies the retry limit, turns the actions into the request and parses the reply
 * into rankings, which go back through callback.localAddRank. complete is called in the finally
 * block on every exit.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ClientConfig;
import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.action.ActionDAO;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.task.data.RemoteTaskData;
import com.solvevia.pool.util.PoolHelper;
import com.solvevia.pool.util.PoolLogger;
import com.solvevia.pool.util.RequestConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends stored actions to the server and adds any rankings in a successful reply locally. It then
 * marks the sent actions complete and flags pending ones past the retry limit as failed.
 */
public class RemoteActionTask extends BaseWorker {

    private final String TAG = RemoteActionTask.class.getSimpleName();

    private OkHttpClient client;
    private ClientConfig config;
    private ActionDAO actionDAO;

    public RemoteActionTask(PoolData.TaskID id,
                            @NonNull PoolData.TaskPriority taskPriority,
                            @NonNull ITask callback,
                            @NonNull OkHttpClient client,
                            @NonNull ClientConfig config,
                            @NonNull ActionDAO actionDAO) {
        super(id, taskPriority, callback);
        this.client = client;
        this.config = config;
        this.actionDAO = actionDAO;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");
        try {
            // Each failed check appends a line here; PoolHelper.isValidMsgError decides whether
            // the run continues, and otherwise the collected text is logged.
            String msgError = "";

            if (callback == null) {
                msgError += "\nNullPointException : callback";
            }

            // The network state is read only when a callback exists, so this check cannot
            // dereference null.
            if (callback != null && !PoolHelper.isValidNetwork(callback.getNetworkState())) {
                msgError += "\nNo network";
            }

            if (actionDAO == null) {
                msgError += "\nNullPointException : actionDAO";
            }

            if (PoolHelper.isValidMsgError(msgError)) {
                // The ids are captured before sending, so the same rows are marked complete or
                // retried whatever the outcome.
                List<Action> actions = PoolHelper.getValidAction(actionDAO, config.getActionRetry());
                List<Integer> ids = getIds(actions);
                if (actions != null && actions.size() > 0) {
                    // A null request from the config counts as a failed send: the retry count of
                    // these actions is raised without any network call.
                    RemoteTaskData requestData = config.getActionRequest(actions);
                    if (requestData != null) {
                        RequestConfig requestConfig = new RequestConfig()
                            .setType(requestData.requestType)
                            .setUrl(requestData.url)
                            .setJsonString(requestData.jsonData)
                            .setHeaders(requestData.headers)
                            .setParams(requestData.params)
                            .setContent(requestData.binaryData);

                        Request request = PoolHelper.createRequest(requestConfig);
                        // execute blocks this worker thread. An I/O exception goes straight to the
                        // catch, which skips both the retry update and the fail sweep below.
                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            // Reads the body of a successful response into a string for the config
                            // parser.
                            String result = PoolHelper.getResponseString(response);

                            List<Ranking> rankings = this.config.parseActionData(result);

                            if (rankings != null && rankings.size() > 0) {
                                callback.localAddRank(this.id, rankings);
                            } else {
                                PoolLogger.d(TAG, String.format("No response ? need parse data for updating pool"));
                            }

                            // Sent actions are marked COMPLETE even when the reply held no
                            // rankings.
                            actionDAO.updateStatusByIds(ids, Action.ActionStatus.COMPLETE.ordinal());
                        } else {
                            // An error status leaves the actions pending with one more retry.
                            response.close();
                            actionDAO.updateRetryByIds(ids);
                        }
                    } else {
                        PoolLogger.d(TAG, String.format("Can't create remote action task data"));
                        actionDAO.updateRetryByIds(ids);
                    }

                    // This sweep runs after every send attempt, whether it succeeded or not.
                    // Actions that getFails returns for this status and the retry limit are set to
                    // FAIL.
                    List<Integer> status = new ArrayList<>();
                    status.add(Upload.UploadStatus.PENDING.ordinal());

                    List<Action> fails = actionDAO.getFails(status, config.getActionRetry());

                    if (fails != null && fails.size() > 0) {
                        List<Integer> failsIds = getIds(fails);
                        actionDAO.updateStatusByIds(failsIds, Action.ActionStatus.FAIL.ordinal());
                    }

                } else {
                    PoolLogger.d(TAG, String.format("No data to request"));
                }
            } else {
                PoolLogger.i(TAG, msgError);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }
    }

    /**
     * Returns the ids in the same order as actions, or an empty list for null or empty input, so
     * callers can pass the result straight to the DAO.
     */
    private List<Integer> getIds(List<Action> actions) {
        List<Integer> ids = new ArrayList<>();

        if (actions != null && actions.size() > 0) {
            for (int i = 0; i < actions.size(); i++) {
                ids.add(actions.get(i).id);
            }
        }

        return ids;
    }
}
