/*
 * Room data access for the rank table: inserts that replace rows by id, counter increments done
 * inside SQL, score updates, sorted reads, and deletes that trim the table by size or age.
 */
package com.solvevia.pool.core.storage.db.rank;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface RankingDAO {

    @Query("SELECT * from rank ORDER BY score DESC LIMIT 10")
    List<Ranking> getByScore();

    /**
     * A row with the same id is replaced whole, so its score and counters come from the passed
     * object.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Ranking ranking);

    @Query("DELETE FROM rank WHERE id = :id")
    void deleteById(String id);

    @Query("DELETE FROM rank WHERE userId = :userId")
    void deleteByUserId(String userId);

    @Query("DELETE FROM rank WHERE id IN (:ids)")
    void removeRanks(List<String> ids);

    @Query("UPDATE rank SET score = :score WHERE id=:id")
    void updateScore(double score, String id);

    @Query("UPDATE rank SET click = click + 1 WHERE id=:id")
    void updateClick(String id);

    /**
     * LIKE matches a pattern, so % and _ in domain act as wildcards, and SQLite compares ASCII
     * letters without regard to case.
     */
    @Query("UPDATE rank SET readDomain = readDomain + 1 WHERE domain LIKE :domain")
    void updateDomain(String domain);

    /**
     * Only the channel with exactly this name is counted.
     */
    @Query("UPDATE rank SET readChannel = readChannel + 1 WHERE channel = :channel")
    void updateChannel(String channel);

    @Update
    void update(Ranking item);

    @Update
    void updateAll(List<Ranking> items);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertRanks(List<Ranking> rankings);

    @Query("SELECT * from rank ORDER BY score DESC, publishDate DESC")
    List<Ranking> getAll();

    /**
     * This count can feed getListIdOverCapacity: with 1200 rows its LIMIT is 1200-1000, giving the
     * 200 lowest-scored ids.
     */
    @Query("SELECT COUNT(id) FROM rank")
    int getNumberOfRows();

    // Lowest-scored ids beyond the first 1000 rows
    @Query("SELECT id from rank ORDER BY score ASC LIMIT (:count-1000)")
    List<String> getListIdOverCapacity(int count);

    /**
     * Returns up to count ids, lowest score first, skipping ids in showIds and any row published
     * at or after time.
     */
    @Query("SELECT id from rank WHERE id NOT IN (:showIds) AND publishDate < :time ORDER BY score ASC LIMIT (:count)")
    List<String> getListIdOverTime(int count, long time, List<String> showIds);

    @Query("DELETE FROM rank")
    void deleteAll();

    @Query("DELETE FROM rank WHERE id NOT IN (:ids)")
    void deleteWhenOverCapacity(List<Long> ids);
}
