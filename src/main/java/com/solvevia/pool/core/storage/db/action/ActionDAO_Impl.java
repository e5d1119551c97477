/*
 * Runs the SQL behind ActionDAO on one Room database. Inserts go through an insertion adapter,
 * while deletes and updates go through compiled statements. The selects build their IN lists at
 * run time from the sizes of the arguments. Each write runs in a transaction, and each select is
 * read row by row into Action objects by query.
 */
package com.solvevia.pool.core.storage.db.action;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.solvevia.pool.core.storage.db.LanguageConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each ActionDAO method to SQL on the given database, in the form of UploadDAO_Impl; type and
 * status go through LanguageConverter as ordinal text.
 */
@SuppressWarnings("unchecked")
public class ActionDAO_Impl implements ActionDAO {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfAction;

    private final LanguageConverter __languageConverter = new LanguageConverter();

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ActionDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAction = new EntityInsertionAdapter<Action>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores a zero id as NULL, so SQLite assigns a new row id to an
                // action whose id is 0. Any other id is inserted as given, and INSERT OR ABORT
                // fails if it already exists.
                return "INSERT OR ABORT INTO `action`(`id`,`type`,`rankId`,`data`,`retry`,`status`,`groupId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Action value) {
                stmt.bindLong(1, value.id);
                // A null type or status is stored as NULL rather than converted.
                bindString(stmt, 2, value.type == null ? null : __languageConverter.actionTypeStore(value.type));
                bindString(stmt, 3, value.rankId);
                bindString(stmt, 4, value.data);
                stmt.bindLong(5, value.retry);
                bindString(stmt, 6, value.status == null ? null : __languageConverter.actionStatusStore(value.status));
                bindString(stmt, 7, value.groupId);
            }
        };
        // The delete statement is compiled once and shared; deleteAll acquires it and releases it
        // when done.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM action";
                return _query;
            }
        };
    }

    /**
     * Java null becomes SQL NULL; bindString itself is not given null.
     */
    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public void insert(Action action) {
        __db.runInTransaction(() -> __insertionAdapterOfAction.insert(action));
    }

    @Override
    public void insert(List<Action> actions) {
        // In one transaction, a failure on any action undoes the whole list.
        __db.runInTransaction(() -> __insertionAdapterOfAction.insert(actions));
    }

    @Override
    public List<Action> getAll() {
        final String _sql = "SELECT * from action";
        // The query has no arguments, hence size 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return query(_statement);
    }

    @Override
    public void deleteAll() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void updateRetryByIds(List<Integer> ids) {
        // Adds one to retry for each matching id. For ids [4, 7] the SQL ends "IN (?,?)", with 4
        // and 7 bound at positions 1 and 2.
        final SupportSQLiteStatement _stmt = compileIn("UPDATE action SET retry = retry + 1 WHERE id IN (", ids.size());
        bindIntegers(_stmt, 1, ids);
        __db.runInTransaction(_stmt::executeUpdateDelete);
    }

    @Override
    public void removeActions(List<String> ids) {
        // The ids are bound as strings from position 1; a null id binds NULL.
        final SupportSQLiteStatement _stmt = compileIn("DELETE FROM action WHERE id IN (", ids.size());
        int _argIndex = 1;
        for (String _item : ids) {
            bindString(_stmt, _argIndex, _item);
            _argIndex++;
        }
        __db.runInTransaction(_stmt::executeUpdateDelete);
    }

    @Override
    public void updateStatusByIds(List<Integer> ids, int status) {
        // The status is the first argument, the ids follow.
        final SupportSQLiteStatement _stmt = compileIn("UPDATE action SET status = ? WHERE id IN (", ids.size());
        _stmt.bindLong(1, status);
        // For ids [3, 5], the status sits at 1 and the ids at 2 and 3.
        bindIntegers(_stmt, 2, ids);
        __db.runInTransaction(_stmt::executeUpdateDelete);
    }

    /**
     * Compiles the SQL that ends in an IN list of size placeholders.
     */
    private SupportSQLiteStatement compileIn(String prefix, int size) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append(prefix);
        // One placeholder per item: size 3 gives "...IN (?,?,?)".
        StringUtil.appendPlaceholders(_stringBuilder, size);
        _stringBuilder.append(")");
        return __db.compileStatement(_stringBuilder.toString());
    }

    @Override
    public List<Action> getFails(List<Integer> status, int retryLimit) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM action WHERE status IN (");
        final int _inputSize = status.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // Selects actions in any given status whose retry count has reached retryLimit, the
        // reverse of getByStatus's retry < limit. With status [2] and limit 3 the SQL is "...
        // status IN (?) AND retry >= ?", bound with 2 and 3.
        _stringBuilder.append(") AND retry >= ");
        _stringBuilder.append("?");
        // One argument slot per status plus one for the limit, which binds last at position 1 +
        // size.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + _inputSize);
        bindIntegers(_statement, 1, status);
        _statement.bindLong(1 + _inputSize, retryLimit);
        return query(_statement);
    }

    @Override
    public List<Action> getByStatus(List<Integer> status, List<Integer> types, int retryLimit) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM action WHERE status IN (");
        final int _inputSize = status.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND type IN (");
        final int _inputSize_1 = types.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(") AND retry < ");
        _stringBuilder.append("?");
        // Arguments are the status items, then the type items, then retryLimit.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + _inputSize + _inputSize_1);
        bindIntegers(_statement, 1, status);
        // The types start right after the statuses. With two statuses and one type, the statuses
        // bind at 1 and 2, the type at 3 and the limit at 4.
        bindIntegers(_statement, 1 + _inputSize, types);
        _statement.bindLong(1 + _inputSize + _inputSize_1, retryLimit);
        return query(_statement);
    }

    /**
     * Binds the items from index on; a null item binds NULL.
     */
    private static void bindIntegers(SupportSQLiteProgram statement, int index, List<Integer> items) {
        for (Integer _item : items) {
            if (_item == null) {
                statement.bindNull(index);
            } else {
                statement.bindLong(index, _item);
            }
            // index is the method's own copy, so the caller's position does not move.
            index++;
        }
    }

    /**
     * Runs the query and reads every row; the cursor is closed and the statement released even
     * when reading throws.
     */
    private List<Action> query(RoomSQLiteQuery _statement) {
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up once by name before the loop; a missing column throws
            // rather than reading the wrong field.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfRankId = _cursor.getColumnIndexOrThrow("rankId");
            final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
            final int _cursorIndexOfRetry = _cursor.getColumnIndexOrThrow("retry");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
            // getCount sizes the result list to the row count up front.
            final List<Action> _result = new ArrayList<Action>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Action.ActionType _tmpType = __languageConverter.actionTypeLoad(_cursor.getString(_cursorIndexOfType));
                final String _tmpRankId = _cursor.getString(_cursorIndexOfRankId);
                final String _tmpData = _cursor.getString(_cursorIndexOfData);
                // Only type, rankId and data go through the constructor; id, retry, status and
                // groupId are then set from the row.
                final Action _item = new Action(_tmpType, _tmpRankId, _tmpData);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.retry = _cursor.getInt(_cursorIndexOfRetry);
                _item.status = __languageConverter.actionStatusLoad(_cursor.getString(_cursorIndexOfStatus));
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
