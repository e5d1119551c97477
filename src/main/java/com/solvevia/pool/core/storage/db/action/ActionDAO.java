/*
 * Declares the queries on the action table: inserts, full reads and deletes, id-based retry bumps,
 * status changes and removals. Two lookups split rows by a retry limit: getFails returns rows
 * whose retry count has reached it, and getByStatus returns rows still below it.
 */
package com.solvevia.pool.core.storage.db.action;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ActionDAO {

    @Insert
    void insert(Action action);

    @Insert
    void insert(List<Action> actions);

    @Query("SELECT * from action")
    List<Action> getAll();

    @Query("DELETE FROM action")
    void deleteAll();

    /**
     * Adds one to retry for each listed id. An empty list matches no rows.
     */
    @Query("UPDATE action SET retry = retry + 1 WHERE id IN (:ids)")
    void updateRetryByIds(List<Integer> ids);

    @Query("DELETE FROM action WHERE id IN (:ids)")
    void removeActions(List<String> ids);

    @Query("UPDATE action SET status = :status WHERE id IN (:ids)")
    void updateStatusByIds(List<Integer> ids, int status);


    @Query("SELECT * FROM action WHERE status IN (:status) AND retry >= :retryLimit")
    List<Action> getFails(List<Integer> status, int retryLimit);

    @Query("SELECT * FROM action WHERE status IN (:status) AND type IN (:types) AND retry < :retryLimit")
    List<Action> getByStatus(List<Integer> status, List<Integer> types, int retryLimit);
}
