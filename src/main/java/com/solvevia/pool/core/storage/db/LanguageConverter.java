/*
 * Room type converters that store action enums as ordinal strings, and string lists, upload lists
 * and single upload records as Gson JSON text, mapping each back on load.
 */
package com.solvevia.pool.core.storage.db;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.task.data.UploadTaskData;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Parser data for local data base
 */

public class LanguageConverter {
    /**
     * One shared Gson instance serves every converter method.
     */
    private static Gson gson = new Gson();

    /**
     * Action parser
     */
    @TypeConverter
    public Action.ActionType actionTypeLoad(String data) {
        if (data == null) {
            return null;
        }
        // Loads by ordinal index, so stored values depend on enum declaration order: reordering or
        // inserting ActionType constants remaps old rows, and an index past the end throws. For
        // example, a stored "2" returns the third constant.
        return Action.ActionType.values()[Integer.parseInt(data)];
    }

    @TypeConverter
    public String actionTypeStore(Action.ActionType actionType) {
        return actionType.ordinal() + "";
    }

    @TypeConverter
    public Action.ActionStatus actionStatusLoad(String data) {
        if (data == null) {
            return null;
        }
        // Uses the same ordinal scheme as ActionType, so the order of ActionStatus constants must
        // stay fixed.
        return Action.ActionStatus.values()[Integer.parseInt(data)];
    }

    @TypeConverter
    public String actionStatusStore(Action.ActionStatus actionStatus) {
        return actionStatus.ordinal() + "";
    }

    /**
     * String array parser
     */
    @TypeConverter
    public List<String> stringLoad(String data) {
        if (data == null) {
            // A null column loads as an empty list rather than null, and that shared empty list
            // cannot be modified.
            return Collections.emptyList();
        }
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds a List
        // of String.
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        return gson.fromJson(data, listType);
    }

    @TypeConverter
    public String stringStore(List<String> strings) {
        return gson.toJson(strings);
    }

    /**
     * Upload task parser
     */
    @TypeConverter
    public List<UploadTaskData> uploadTaskDatasLoad(String data) {
        if (data == null) {
            return Collections.emptyList();
        }
        Type listType = new TypeToken<List<UploadTaskData>>() {
        }.getType();
        return gson.fromJson(data, listType);
    }

    @TypeConverter
    public String uploadTaskDatasStore(List<UploadTaskData> uploadTaskDatas) {
        return gson.toJson(uploadTaskDatas);
    }

    @TypeConverter
    public UploadTaskData uploadTaskDataLoad(String data) {
        if (data == null) {
            return null;
        }
        return gson.fromJson(data, UploadTaskData.class);
    }

    @TypeConverter
    public String uploadTaskDataStore(UploadTaskData uploadTaskData) {
        return gson.toJson(uploadTaskData);
    }
}
