/*
 * Room entity mapped to the rank table, one row per id, holding a score, click and read counters,
 * and the domain, channel and user fields used to filter rows. The constructor fills every column
 * and starts the score and all three counters at zero.
 */
package com.solvevia.pool.core.storage.db.rank;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "rank")
public class Ranking {

    @PrimaryKey
    @ColumnInfo(name = "id")
    @NonNull
    public String id;

    @ColumnInfo(name = "publishDate")
    public long publishDate;

    @ColumnInfo(name = "type")
    public int type;

    @ColumnInfo(name = "score")
    public double score;

    @ColumnInfo(name = "click")
    public int click;

    @ColumnInfo(name = "readDomain")
    public int readDomain;

    @ColumnInfo(name = "domain")
    public String domain;

    @ColumnInfo(name = "readChannel")
    public int readChannel;

    @ColumnInfo(name = "channel")
    public String channel;

    @ColumnInfo(name = "baseScore")
    public double baseScore;

    @ColumnInfo(name = "userId")
    public String userId;

    @ColumnInfo(name = "personalRank")
    public int personalRank;

    /**
     * Values below range are clamped: a publishDate of -5 is stored as 0, a baseScore of 0.4 as 1
     * and a personalRank of 0 as 1, so baseScore and personalRank are at least 1.
     */
    public Ranking(@NonNull String id, int type, long publishDate, double baseScore, int personalRank, String domain, String channel, String userId) {
        this.id = id;
        this.type = type;
        this.score = 0;
        this.click = 0;
        this.readDomain = 0;
        this.domain = domain;
        this.readChannel = 0;
        this.channel = channel;
        this.userId = userId;
        this.publishDate = publishDate < 0 ? 0 : publishDate;
        this.baseScore = baseScore < 1 ? 1 : baseScore;
        this.personalRank = personalRank < 1 ? 1 : personalRank;
    }
}
