/*
 * Declares the upload table operations: single and batch inserts; changing a row's link, status or
 * retry count by id; deleting every row or the rows of one card id; and reading rows by id, or by
 * status, retry count and type.
 */
package com.solvevia.pool.core.storage.db.upload;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface UploadDAO {

    @Insert
    void insert(Upload upload);

    @Insert
    void insert(List<Upload> uploads);

    @Query("DELETE FROM upload")
    void deleteAll();

    @Query("UPDATE upload SET link = :links WHERE id=:id")
    void updateLinkById(int id, String links);

    @Query("UPDATE upload SET status = :status WHERE id=:id")
    void updateStatusById(int id, int status);

    /**
     * Returns rows still under the retry limit, while getFails returns rows at or above it. With
     * the same status list and limit, a row therefore appears in at most one of the two results.
     */
    @Query("SELECT * FROM upload WHERE status IN (:status) AND retryCount < :retryLimit AND type IN (:types)")
    List<Upload> getByStatus(List<Integer> status, int retryLimit, List<Integer> types);

    @Query("SELECT * FROM upload WHERE status IN (:status) AND retryCount >= :retryLimit")
    List<Upload> getFails(List<Integer> status, int retryLimit);

    @Query("UPDATE upload SET retryCount = :retry WHERE id=:id")
    void updateRetryById(int id, int retry);

    @Query("DELETE FROM upload WHERE cardId = :cardId")
    void removeByCardId(String cardId);

    @Query(" SELECT * FROM upload WHERE id = :id")
    Upload getUploadById(int id);
}
