package com.solvevia.pool.core;

/**
 * Shared ids, priorities and ranking modes of the pool's workers
 */
public interface PoolData {
    /**
     * One id per worker
     */
    enum TaskID {
        GET_DATA,
        GET_DATA_DB,
        RANKING,
        LOCAL_ACTION,
        LOCAL_CACHE_UPDATE,
        LOCAL_RANK,
        LOCAL_REMOVE,
        LOCAL_UPLOAD,
        REMOTE_ACTION,
        REMOTE_DATA,
        REMOTE_UPLOAD
    }

    /**
     * Queued workers run in this order, HIGH first
     */
    enum TaskPriority {
        HIGH,
        NORMAL,
        LOW
    }

    /**
     * How BGRankingTask scores the cards
     */
    enum Mode {
        RANK_TIME,
        RANK_BASE_SCORE,
        RANK_PERSONAL
    }
}
