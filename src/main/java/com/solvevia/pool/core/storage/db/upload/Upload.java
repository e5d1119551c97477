/*
 * Room entity for the upload table, holding one queued upload: its content type, its state, its
 * retry count, the card it belongs to, its local file paths and the links returned for sent files;
 * the two lists are stored through LanguageConverter.
 */
package com.solvevia.pool.core.storage.db.upload;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;

import com.solvevia.pool.core.storage.db.LanguageConverter;
import com.solvevia.pool.core.task.data.UploadTaskData;

import java.util.List;

/**
 * Queued media upload of a card: its local files and, once sent, their links
 */
@Entity(tableName = "upload")
@TypeConverters(LanguageConverter.class)
public class Upload {

    /**
     * With autoGenerate, an id of 0 lets Room assign the next key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int id;

    /**
     * Holds an UploadStatus ordinal; 0 is PENDING.
     */
    @ColumnInfo(name = "status")
    public int status;

    @ColumnInfo(name = "type")
    public int type;

    @ColumnInfo(name = "uploadType")
    public int uploadType;

    @ColumnInfo(name = "isNeedRequest")
    public boolean isNeedRequest;

    @ColumnInfo(name = "isRankRequest")
    public boolean isRankRequest;

    @ColumnInfo(name = "retryCount")
    public int retryCount;

    @ColumnInfo(name = "cardId")
    public String cardId;

    @ColumnInfo(name = "local")
    public List<String> local;

    @ColumnInfo(name = "link")
    public List<UploadTaskData> link;

    /**
     * Takes type before status, unlike the field order: new Upload(0, IMAGE, 0, ...) gives type
     * IMAGE and status PENDING.
     */
    public Upload(int id, int type, int status, int uploadType, int retryCount, String cardId, List<String> local, List<UploadTaskData> link) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.uploadType = uploadType;
        this.retryCount = retryCount;
        this.cardId = cardId;
        this.local = local;
        this.link = link;
    }

    /**
     * Same order as Action.ActionStatus
     */
    public enum UploadStatus {
        PENDING, COMPLETE, FAIL
    }
}
