/*
 * Defines a row of the action table: a unit of work tied to a rank id, with a retry counter, a
 * status and an optional group id. The two enums are stored through LanguageConverter. New rows
 * start as PENDING with zero retries and an id of 0, so Room assigns the id on insert.
 */
package com.solvevia.pool.core.storage.db.action;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;

import com.solvevia.pool.core.storage.db.LanguageConverter;

@Entity(tableName = "action")
@TypeConverters(LanguageConverter.class)
public class Action {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "type")
    public ActionType type;

    @ColumnInfo(name = "rankId")
    public String rankId;

    @ColumnInfo(name = "data")
    public String data;

    @ColumnInfo(name = "retry")
    public int retry;

    @ColumnInfo(name = "status")
    public ActionStatus status;

    @ColumnInfo(name = "groupId")
    public String groupId;


    /**
     * Room builds loaded rows through this constructor, then sets id, retry, status and groupId
     * through the public fields. Those overwrite the defaults set here.
     */
    public Action(ActionType type, String rankId, String data) {
        this.type = type;
        this.rankId = rankId;
        this.data = data;
        this.retry = 0;
        this.status = ActionStatus.PENDING;

    }

    @Ignore
    public Action(ActionType type, String rankId, String data, String groupId) {
        this.type = type;
        this.rankId = rankId;
        this.data = data;
        this.groupId = groupId;
        this.retry = 0;
        this.status = ActionStatus.PENDING;
    }

    public enum ActionStatus {
        PENDING, COMPLETE, FAIL
    }

    public enum ActionType {
        NONE, CLICK, READ_CHANNEL, READ_DOMAIN, LIKE, FOLLOW, SUBSCRIBE
    }


}
