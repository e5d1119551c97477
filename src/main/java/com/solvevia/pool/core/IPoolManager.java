/*
 * Receives id lists per list id and a no-more-data signal.
 */
package com.solvevia.pool.core;

import java.util.List;

/**
 * Async manager data
 */
public interface IPoolManager {
    void receiveData(int listId, List<String> ids);

    void noMoreData();
}
