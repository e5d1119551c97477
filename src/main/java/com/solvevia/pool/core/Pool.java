/*
 * Runs the pool's workers one at a time on a single-thread executor, always taking the first
 * worker of the HIGH, then NORMAL, then LOW queue. Public calls such as setUpList, getNextData,
 * addActions and addUploads only queue workers. Workers report back through the callbacks this
 * class implements, and complete frees the one-worker slot so runNext can start the next. A timer
 * queues the periodic action, removal, request and upload checks. Workers that failed for want of
 * network wait until a connected broadcast, and remote failures wait until the next request check.
 */
package com.solvevia.pool.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.network.NetworkReceiver;
import com.solvevia.pool.core.network.NetworkStatus;
import com.solvevia.pool.core.storage.CacheManager;
import com.solvevia.pool.core.storage.db.RankingRoomDatabase;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.task.BGGetDataDBTask;
import com.solvevia.pool.core.task.BGGetDataTask;
import com.solvevia.pool.core.task.BGRankingTask;
import com.solvevia.pool.core.task.LocalActionTask;
import com.solvevia.pool.core.task.LocalCacheUpdateTask;
import com.solvevia.pool.core.task.LocalRankTask;
import com.solvevia.pool.core.task.LocalRemoveTask;
import com.solvevia.pool.core.task.LocalUploadTask;
import com.solvevia.pool.core.task.RemoteActionTask;
import com.solvevia.pool.core.task.RemoteDataTask;
import com.solvevia.pool.core.task.RemoteUploadTask;
import com.solvevia.pool.util.PoolHelper;
import com.solvevia.pool.util.PoolLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Starts the pool and runs its workers one at a time, off the caller's thread, in priority order
 */
public class Pool implements ITask, PoolData {
    private final String TAG = Pool.class.getSimpleName();

    private final Context context;
    private final ClientConfig config;
    private final IPoolManager poolManager;
    private final NetworkStatus networkStatus = new NetworkStatus();
    private final NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * EnumMap iterates in TaskPriority declaration order, HIGH, NORMAL, LOW, which is what gives
     * runNext its priority order.
     */
    private final Map<TaskPriority, ArrayDeque<BaseWorker>> queues = new EnumMap<>(TaskPriority.class);
    private final List<BaseWorker> waitNetwork = new ArrayList<>(); //Run first when the network is back
    private final List<BaseWorker> remoteFails = new ArrayList<>(); //Run again at the next request check
    /**
     * Items handed in by the caller and held until getActions or getUploads returns and clears
     * them under the pool's lock.
     */
    private final List<Action> actions = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();

    private RankingRoomDatabase database;
    private CacheManager cacheManager;
    private OkHttpClient client;
    private ExecutorService executor;
    private ScheduledExecutorService timer;
    private boolean isStarted = false;
    /**
     * True while a worker runs on the executor; set in runNext and cleared only in complete.
     */
    private boolean isWorking = false;
    private Mode mode = Mode.RANK_PERSONAL;
    /**
     * The list last set up or asked for; remote data requests and the refresh in updateCache
     * target it.
     */
    private int currentList;

    public Pool(Context context, ClientConfig config, IPoolManager poolManager) {
        this.context = context;
        this.config = config;
        this.poolManager = poolManager;
        // Every priority gets its queue here, so queues.get never returns null.
        for (TaskPriority priority : TaskPriority.values()) {
            queues.put(priority, new ArrayDeque<BaseWorker>());
        }
    }

    public synchronized void start() {
        // A second start is ignored.
        if (isStarted) {
            return;
        }
        PoolLogger.i(TAG, "start");
        // The database, cache, client and executor exist before isStarted is set, because submit
        // queues work only once started and runNext hands it to the executor.
        database = RankingRoomDatabase.getDatabase(context);
        cacheManager = new CacheManager();
        client = new OkHttpClient();
        executor = Executors.newSingleThreadExecutor();
        isStarted = true;

        // The receiver's callback feeds updateNetwork, which records the state and releases
        // network-waiting workers.
        networkReceiver.setCallback(this::updateNetwork);
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Each check first runs after one period and then a period after the previous run ends.
        // The timer only queues workers; the work itself runs on the executor.
        timer = Executors.newSingleThreadScheduledExecutor();
        schedule(config.getCheckActionTime(), () -> submit(new RemoteActionTask(TaskID.REMOTE_ACTION, TaskPriority.LOW, this,
                client, config, database.actionDAO())));
        schedule(config.getCheckRemoveTime(), () -> submit(new LocalRemoveTask(TaskID.LOCAL_REMOVE, TaskPriority.LOW, this,
                config, cacheManager, database.rankingDAO(), database.actionDAO())));
        schedule(config.getCheckRequestTime(), this::checkRequest);
        // While the network is not valid, an upload check is skipped, not deferred.
        schedule(config.getCheckUploadTime(), () -> {
            if (PoolHelper.isValidNetwork(networkStatus)) {
                submit(new RemoteUploadTask(TaskID.REMOTE_UPLOAD, TaskPriority.LOW, this, client, config, database.uploadDAO()));
            }
        });
    }

    public void stop() {
        // Under the lock, clearing isStarted makes submit and runNext refuse new work, and the
        // queued and waiting workers are dropped.
        synchronized (this) {
            if (!isStarted) {
                return;
            }
            PoolLogger.i(TAG, "stop");
            isStarted = false;
            for (ArrayDeque<BaseWorker> queue : queues.values()) {
                queue.clear();
            }
            waitNetwork.clear();
            remoteFails.clear();
        }
        // The executors are shut down outside the lock. A running worker ends by calling complete
        // or fail, which take the lock, so holding it here would keep awaitTermination waiting the
        // full ten seconds.
        timer.shutdownNow();
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; teardown still goes on.
            Thread.currentThread().interrupt();
        }
        context.unregisterReceiver(networkReceiver);
        RankingRoomDatabase.clear();
    }

    /**
     * Sets up a list with its patterns (null for none); its stored cards are handed over first
     */
    public void setUpList(int listId, List<List<Integer>> patterns) {
        // Later remote requests and cache refreshes now target this list.
        currentList = listId;
        cacheManager.registerList(listId, patterns);
        // HIGH priority runs this load ahead of any queued NORMAL or LOW work.
        submit(new BGGetDataDBTask(TaskID.GET_DATA_DB, TaskPriority.HIGH, this, cacheManager, database.rankingDAO(), listId));
    }

    /**
     * Asks the next batch of a list; the ids come to IPoolManager.receiveData
     */
    public void getNextData(int listId) {
        currentList = listId;
        submit(new BGGetDataTask(TaskID.GET_DATA, TaskPriority.HIGH, this, cacheManager, listId));
    }

    public void addActions(List<Action> newActions) {
        // The actions are in the list before the worker is queued, so they are already there when
        // LocalActionTask runs.
        synchronized (this) {
            actions.addAll(newActions);
        }
        submit(new LocalActionTask(TaskID.LOCAL_ACTION, TaskPriority.NORMAL, this, database.actionDAO(), database.rankingDAO()));
    }

    public void addUploads(List<Upload> newUploads) {
        synchronized (this) {
            uploads.addAll(newUploads);
        }
        submit(new LocalUploadTask(TaskID.LOCAL_UPLOAD, TaskPriority.NORMAL, this, database.uploadDAO(),
                LocalUploadTask.LocalUploadType.INSERT));
    }

    /**
     * Removes the uploads of the upload's card
     */
    public void removeUpload(Upload upload) {
        submit(new LocalUploadTask(TaskID.LOCAL_UPLOAD, TaskPriority.NORMAL, this, database.uploadDAO(),
                LocalUploadTask.LocalUploadType.REMOVE, upload));
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // A new mode takes effect through a re-ranking queued at once.
        needRanking();
    }

    private void schedule(int millis, Runnable check) {
        // Fixed delay: the next run is timed from the end of the previous one, so a slow check
        // never overlaps itself.
        timer.scheduleWithFixedDelay(check, millis, millis, TimeUnit.MILLISECONDS);
    }

    private void checkRequest() {
        // remoteFails is swapped out under the lock and resubmitted outside it, since submit takes
        // the lock itself. A worker that fails again lands in the fresh list for the next check.
        // Then, if the client waits for data and the network is valid, a long-term data request
        // for currentList is queued.
        List<BaseWorker> again;
        synchronized (this) {
            again = new ArrayList<>(remoteFails);
            remoteFails.clear();
        }
        for (BaseWorker worker : again) {
            submit(worker);
        }
        if (cacheManager.isClientWaiting() && PoolHelper.isValidNetwork(networkStatus)) {
            submit(new RemoteDataTask(TaskID.REMOTE_DATA, TaskPriority.NORMAL, this, RemoteDataTask.RemoteType.LONG_TERM,
                    client, config, cacheManager, currentList));
        }
    }

    private void updateNetwork(boolean isConnected, boolean isWifi, int state, int type, int subType) {
        synchronized (this) {
            networkStatus.isConnected = isConnected;
            networkStatus.isWifi = isWifi;
            networkStatus.state = state;
            networkStatus.type = type;
            networkStatus.subType = subType;
            // The status is always recorded, but waiting workers are released only when connected
            // and started.
            if (!isConnected || !isStarted) {
                return;
            }
            // Walking backwards with addFirst keeps the waiting workers in order and ahead of work
            // already queued at their priority: with A, B waiting and C queued, B gives [B, C],
            // then A gives [A, B, C].
            for (int i = waitNetwork.size() - 1; i >= 0; i--) {
                queues.get(waitNetwork.get(i).getPriority()).addFirst(waitNetwork.get(i));
            }
            waitNetwork.clear();
        }
        runNext();
    }

    private void submit(BaseWorker worker) {
        synchronized (this) {
            if (!isStarted) {
                return;
            }
            // Workers submitted before start or after stop are dropped without notice.
            queues.get(worker.getPriority()).addLast(worker);
        }
        runNext();
    }

    /**
     * Starts at most one worker. If one is running it returns; otherwise it polls the first
     * non-empty queue in priority order. With every queue empty, isWorking stays false and the
     * next submit starts work.
     */
    private synchronized void runNext() {
        if (!isStarted || isWorking) {
            return;
        }
        for (ArrayDeque<BaseWorker> queue : queues.values()) {
            final BaseWorker worker = queue.pollFirst();
            if (worker != null) {
                // isWorking is set before execute so no other call starts a second worker; the
                // worker must call complete to clear it, or no further worker runs.
                isWorking = true;
                executor.execute(worker::run);
                return;
            }
        }
    }

    @Override
    public void localAddRank(TaskID taskID, List<Ranking> rankings) {
        submit(new LocalRankTask(TaskID.LOCAL_RANK, TaskPriority.NORMAL, this, database.rankingDAO(), rankings));
    }

    @Override
    public void needMoreData() {
        submit(new RemoteDataTask(TaskID.REMOTE_DATA, TaskPriority.NORMAL, this, RemoteDataTask.RemoteType.SHORT_TERM,
                client, config, cacheManager, currentList));
    }

    @Override
    public void needRanking() {
        submit(new BGRankingTask(TaskID.RANKING, TaskPriority.NORMAL, this, database.rankingDAO(), mode));
    }

    @Override
    public void needUpdateCache() {
        submit(new LocalCacheUpdateTask(TaskID.LOCAL_CACHE_UPDATE, TaskPriority.NORMAL, this, database.rankingDAO()));
    }

    @Override
    public void removeCard(List<String> ids) {
        // getRankings returns the list CacheManager holds, so the cached cards lose these ids
        // directly; the config is then told which ids went.
        cacheManager.getRankings().removeIf(ranking -> ids.contains(ranking.id));
        config.removeData(ids);
    }

    @Override
    public void updateCache(List<Ranking> rankings) {
        cacheManager.setRankings(rankings);
        // If the client is still waiting, the refreshed cache is served at once through a new
        // GET_DATA for currentList.
        if (cacheManager.isClientWaiting()) {
            getNextData(currentList);
        }
    }

    @Override
    public void pullData(int listId, List<String> ids) {
        poolManager.receiveData(listId, ids);
    }

    @Override
    public synchronized List<Action> getActions() {
        // Copies and clears under the lock, so each action is handed out once.
        List<Action> queued = new ArrayList<>(actions);
        actions.clear();
        return queued;
    }

    @Override
    public synchronized List<Upload> getUploads() {
        List<Upload> queued = new ArrayList<>(uploads);
        uploads.clear();
        return queued;
    }

    @Override
    public NetworkStatus getNetworkState() {
        return networkStatus;
    }

    @Override
    public void complete(BaseWorker worker) {
        synchronized (this) {
            // Clearing the flag and then calling runNext starts the next queued worker, if any.
            isWorking = false;
        }
        runNext();
    }

    @Override
    public synchronized void fail(BaseWorker worker, boolean needAddFirst) {
        PoolLogger.w(TAG, String.format("worker[%s] fail", worker.id));
        // Only failures flagged needAddFirst are kept, for updateNetwork to put back at the front;
        // the others are dropped after the log.
        if (needAddFirst) {
            waitNetwork.add(worker);
        }
    }

    @Override
    public void noMoreData() {
        poolManager.noMoreData();
    }

    @Override
    public synchronized void remoteFail(BaseWorker worker) {
        remoteFails.add(worker);
    }

    @Override
    public void uploadSuccess(String key, String url, String response) {
        // The config's method takes the url before the key, so the two arguments swap places here.
        config.uploadFileSuccess(url, key, response);
    }

    @Override
    public void uploadFileFail(String key, String data) {
        config.uploadFileFail(key, data);
    }

    /**
     * RemoteDataTask has served the refresh
     */
    @Override
    public void changeState() {
        config.setRefresh(false);
    }

    @Override
    public void progressUpload(String key, int progress) {
        config.progressUpload(key, progress);
    }
}
