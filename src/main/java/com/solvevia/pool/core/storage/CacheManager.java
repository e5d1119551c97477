package com.solvevia.pool.core.storage;

import com.solvevia.pool.core.storage.db.rank.Ranking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of the ranked cards, and per list the ids already shown and the patterns
 */
public class CacheManager {
    private volatile List<Ranking> rankings = new ArrayList<>();
    private final Map<Integer, List<String>> showIdsMap = new ConcurrentHashMap<>();
    private final Map<Integer, List<List<Integer>>> patternMap = new ConcurrentHashMap<>();
    private volatile boolean isClientWaiting = false;

    /**
     * Sets up a list with no shown ids; patterns may be null
     */
    public void registerList(int listId, List<List<Integer>> patterns) {
        showIdsMap.put(listId, new ArrayList<String>());
        if (patterns != null) {
            patternMap.put(listId, patterns);
        }
    }

    public List<Ranking> getRankings() {
        return rankings;
    }

    public void setRankings(List<Ranking> rankings) {
        this.rankings = new ArrayList<>(rankings);
    }

    public boolean isRankEmpty() {
        return rankings.isEmpty();
    }

    /**
     * Null for a list never set up
     */
    public List<String> getListShowById(int listId) {
        return showIdsMap.get(listId);
    }

    /**
     * Replaces the shown ids of a list; takes ids or rankings
     */
    public void putListShowById(int listId, List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof Ranking ? ((Ranking) item).id : (String) item);
        }
        showIdsMap.put(listId, ids);
    }

    public List<String> getAllShowIds() {
        List<String> ids = new ArrayList<>();
        for (List<String> showIds : showIdsMap.values()) {
            ids.addAll(showIds);
        }
        return ids;
    }

    public List<List<Integer>> getPattern(int listId) {
        return patternMap.get(listId);
    }

    /**
     * Cached cards not yet shown in the list, counted up to limit
     */
    public int getAvailableCount(int listId, int limit) {
        List<String> showIds = showIdsMap.get(listId);
        int count = 0;
        for (Ranking ranking : rankings) {
            if (count >= limit) {
                break;
            }
            if (showIds == null || !showIds.contains(ranking.id)) {
                count++;
            }
        }
        return count;
    }

    public boolean isRegisterFirstData(int tab) {
        return showIdsMap.containsKey(tab);
    }

    public void changeClientWaitState(boolean isWaiting) {
        isClientWaiting = isWaiting;
    }

    public boolean isClientWaiting() {
        return isClientWaiting;
    }
}
