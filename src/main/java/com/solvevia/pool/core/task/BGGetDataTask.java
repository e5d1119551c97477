/*
 * Picks the next batch of card ids to show for one list and hands them to the callback. run reads
 * the list's already-shown ids and the cached rankings from CacheManager. If the list has
 * patterns, each pattern slot gets one unshown id of a matching type, with -1 meaning any type;
 * otherwise it takes up to 10 unshown ids in the order getRankings returns them. The chosen ids
 * are appended to the shown list and stored back before pullData is called. complete runs in the
 * finally block on every exit, including the early failures.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.CacheManager;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.util.PoolLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BGGetDataTask extends BaseWorker {

    private final String TAG = BGGetDataTask.class.getSimpleName();

    private CacheManager cacheManager;
    /**
     * Selects which list's shown ids, patterns and available count are read and written.
     */
    private int listId;

    public BGGetDataTask(PoolData.TaskID id,
                         @NonNull PoolData.TaskPriority taskPriority,
                         @NonNull ITask callback,
                         @NonNull CacheManager cacheManager,
                         int listId) {
        super(id, taskPriority, callback);
        this.cacheManager = cacheManager;
        this.listId = listId;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");
        try {
            if (callback == null || cacheManager == null) {
                PoolLogger.w(TAG, "NullPointException : callback, cacheManager");
                callback.fail(this, false);
                return;
            }

            // A null shown list means this list id was never set up in the cache, so the task
            // fails without choosing anything.
            List<String> showIds = cacheManager.getListShowById(listId);
            if (showIds == null) {
                PoolLogger.w(TAG, String.format("Need initialize id[%s] for pool. Use ", listId));
                callback.fail(this, false);
                return;
            }

            List<Ranking> rankings = cacheManager.getRankings();
            // Emptiness is asked of the cache rather than tested on the rankings list fetched
            // above.
            if (!cacheManager.isRankEmpty()) {
                List<String> ids = new ArrayList<>();
                // Each inner list is one output slot; its values are the ranking types that may
                // fill it, tried in order.
                List<List<Integer>> patterns = cacheManager.getPattern(listId);
                if (patterns != null && patterns.size() > 0) {
                    int specificCount = 0;
                    int anyCount = 0;

                    PoolLogger.i(TAG, String.format("get data with patterns"));

                    // A pattern value of -1 matches any type
                    Map<Integer, Integer> patternCount = new HashMap<>();
                    // Tallies how many ids of each type to reserve. For patterns [[1,-1],[2]] this
                    // gives patternCount {1:1, -1:1, 2:1}, specificCount 2 and anyCount 1; every
                    // non -1 entry counts, including alternatives inside one slot.
                    for (List<Integer> pattern : patterns) {
                        for (Integer value : pattern) {
                            if (patternCount.get(value) != null) {
                                int count = patternCount.get(value);
                                patternCount.put(value, count + 1);
                            } else {
                                patternCount.put(value, 1);
                            }

                            if (value != -1) {
                                specificCount += 1;
                            } else {
                                anyCount += 1;
                            }
                        }
                    }

                    Map<Integer, List<String>> temp = new HashMap<>();
                    List<String> mapIds = new ArrayList<>();
                    // First pass reserves unshown ids under their own type while that type still
                    // has budget, and stops once specificCount reaches zero.
                    for (Ranking item : rankings) {
                        int type = item.type;
                        String id = item.id;
                        boolean isShow = showIds.contains(item.id);

                        if (!isShow && patternCount.get(type) != null && patternCount.get(type) > 0) {
                            addMap(temp, patternCount, type, id);
                            mapIds.add(id);
                            specificCount -= 1;
                        }

                        if (specificCount <= 0) {
                            break;
                        }
                    }

                    // Second pass fills the -1 budget with any unshown id that the first pass did
                    // not already reserve; each such id is stored under key -1 whatever its real
                    // type.
                    if (patternCount.get(-1) != null && patternCount.get(-1) > 0) {
                        for (Ranking item : rankings) {
                            String id = item.id;
                            int type = -1;
                            boolean isShow = showIds.contains(item.id) || mapIds.contains(item.id);

                            if (!isShow) {
                                addMap(temp, patternCount, type, id);
                                anyCount -= 1;
                            }

                            if (anyCount <= 0) {
                                break;
                            }
                        }
                    }

                    // Each slot takes the first of its values that still has a reserved id, and
                    // removes it so no id is used twice. With [[1,-1],[2]], slot one prefers a
                    // type-1 id and falls back to the -1 pool. A slot with nothing reserved adds
                    // nothing, so ids can be shorter than patterns.
                    for (List<Integer> pattern : patterns) {
                        for (Integer value : pattern) {
                            if (temp.get(value) != null && temp.get(value).size() > 0) {
                                ids.add(temp.get(value).remove(0));
                                break;
                            }
                        }
                    }
                } else {
                    PoolLogger.i(TAG, String.format("get data with no patterns"));
                    // Null entries and already-shown ids are skipped, and the loop stops at 10 new
                    // ids.
                    for (int i = 0; i < rankings.size(); i++) {
                        Ranking item = rankings.get(i);

                        if (item != null) {
                            if (showIds.contains(item.id)) {
                                continue;
                            }

                            PoolLogger.i(TAG, String.format("add item id[%s] - score[%s] - baseScore[%s] - time[%s]", item.id, item.score, item.baseScore, item.publishDate));
                            ids.add(item.id);
                            if (ids.size() >= 10) {
                                break;
                            }
                        }
                    }
                }

                // The shown list is updated and saved before the pull, so the next run excludes
                // these ids.
                showIds.addAll(ids);
                cacheManager.putListShowById(listId, showIds);

                PoolLogger.i(TAG, String.format("showIdsMap[%s] has %s item showed",
                                                listId, cacheManager.getListShowById(listId).size()));

                // When the cache reports fewer than 17 available items, needMoreData is requested
                // before the ids are pulled.
                int availableCount = cacheManager.getAvailableCount(listId, 17);
                if (availableCount < 17) {
                    PoolLogger.i(TAG, String.format("has %s items. Need more data, call remote", availableCount));
                    callback.needMoreData();
                } else {
                    PoolLogger.d(TAG, String.format("has over %s items", 17));
                }

                PoolLogger.i(TAG, "pull data to client with list ids");
                callback.pullData(listId, ids);

                // A successful pull clears the client wait state; the empty-rank branch below sets
                // it instead.
                cacheManager.changeClientWaitState(false);
            } else {
                PoolLogger.w(TAG, "NullPointException : ranking in cache null or empty");
                callback.fail(this, false);
                callback.needMoreData();
                cacheManager.changeClientWaitState(true);
            }
        } catch (Exception e) {
            // Exceptions are only printed; the finally block still reports completion.
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }
    }

    /**
     * Files id under type, creating the list on first use, and lowers that type's remaining budget
     * by one. Callers check that patternCount already holds the type, since unboxing a missing
     * count would throw.
     */
    private void addMap(Map<Integer, List<String>> temp, Map<Integer, Integer> patternCount, int type, final String id) {
        if (temp.get(type) != null) {
            temp.get(type).add(id);
        } else {
            temp.put(type, new ArrayList<String>() {{
                add(id);
            }});
        }

        patternCount.put(type, patternCount.get(type) - 1);
    }
}
