/*
 * Implements UploadDAO on a RoomDatabase by binding arguments to SQL statements and turning cursor
 * rows back into Upload objects. The constructor sets up one insertion adapter and five reusable
 * statements. Each write method acquires its statement, runs it inside a transaction and releases
 * it in a finally block. The read methods build their SQL per call, expanding each list argument
 * into one placeholder per item, then copy each row's columns into a new Upload. A single
 * LanguageConverter turns the local and link lists into strings on insert and back into lists on
 * read, so both directions depend on its format.
 */
package com.solvevia.pool.core.storage.db.upload;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.solvevia.pool.core.storage.db.LanguageConverter;
import com.solvevia.pool.core.task.data.UploadTaskData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class UploadDAO_Impl implements UploadDAO {
    /**
     * Database that every statement and query runs against; it also supplies the transactions the
     * write methods open and close.
     */
    private final RoomDatabase __db;

    /**
     * Binds all ten columns of an Upload for both insert methods.
     */
    private final EntityInsertionAdapter __insertionAdapterOfUpload;

    /**
     * Shared by the insert binding and all three readers, so text written for local and link is
     * parsed back by the same converter's load methods.
     */
    private final LanguageConverter __languageConverter = new LanguageConverter();

    /**
     * Each SharedSQLiteStatement holds one statement that its method acquires before use and
     * releases afterwards, so repeated calls reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfUpdateRetryById;

    private final SharedSQLiteStatement __preparedStmtOfUpdateLinkById;

    private final SharedSQLiteStatement __preparedStmtOfUpdateStatusById;

    private final SharedSQLiteStatement __preparedStmtOfRemoveByCardId;

    /**
     * No SQL runs here; the constructor only sets up the adapter and statement holders that later
     * calls use.
     */
    public UploadDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUpload = new EntityInsertionAdapter<Upload>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends NULL when the bound id is 0, so an Upload whose id is still 0
                // does not store 0 as its id. OR ABORT makes a constraint conflict throw, which
                // leaves the surrounding transaction unmarked so it rolls back.
                return "INSERT OR ABORT INTO `upload`(`id`,`status`,`type`,`uploadType`,`isNeedRequest`,`isRankRequest`,`retryCount`,`cardId`,`local`,`link`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Upload value) {
                // Bind indices follow the column list in createQuery, from id at 1 to link at 10;
                // changing one side without the other puts values in the wrong columns.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.status);
                stmt.bindLong(3, value.type);
                stmt.bindLong(4, value.uploadType);
                final int _tmp;
                // Booleans are stored as 1 or 0, and every reader turns any nonzero value back
                // into true.
                _tmp = value.isNeedRequest ? 1 : 0;
                stmt.bindLong(5, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isRankRequest ? 1 : 0;
                stmt.bindLong(6, _tmp_1);
                stmt.bindLong(7, value.retryCount);
                // A null cardId is bound as SQL NULL rather than passed to bindString.
                if (value.cardId == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.cardId);
                }
                final String _tmp_2;
                // The local list is stored as the converter's string; when the converter returns
                // null, the column gets NULL.
                _tmp_2 = __languageConverter.stringStore(value.local);
                if (_tmp_2 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_2);
                }
                final String _tmp_3;
                // The link list of UploadTaskData is flattened the same way, and readers parse it
                // back with uploadTaskDatasLoad.
                _tmp_3 = __languageConverter.uploadTaskDatasStore(value.link);
                if (_tmp_3 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_3);
                }
            }
        };
        // The query text in these statements mirrors the annotations on UploadDAO. Argument values
        // are bound on each call, not stored in the statement.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM upload";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateRetryById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE upload SET retryCount = ? WHERE id=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateLinkById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE upload SET link = ? WHERE id=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateStatusById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE upload SET status = ? WHERE id=?";
                return _query;
            }
        };
        this.__preparedStmtOfRemoveByCardId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM upload WHERE cardId = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(Upload upload) {
        // Inside the transaction, an exception from insert skips setTransactionSuccessful, and
        // endTransaction in finally then rolls the row back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfUpload.insert(upload);
            // Reached only when the insert returns normally; this mark is what lets endTransaction
            // commit.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(List<Upload> uploads) {
        // The whole list goes into one transaction. If any row fails, for example on a conflicting
        // id, the rows this call already inserted roll back too.
        __db.beginTransaction();
        try {
            __insertionAdapterOfUpload.insert(uploads);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction begins and released only after it ends,
        // so it is held for the whole write and returned even when the write throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // With no WHERE clause, this removes every row in the table.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void updateLinkById(int id, String links) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLinkById.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // links is written as given, not through the converter. Readers parse this column with
            // uploadTaskDatasLoad, so the text must be in the form that method reads. A null links
            // sets the column to NULL.
            if (links == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, links);
            }
            // Argument order follows the SQL: the new value first, the id second. An id with no
            // matching row changes nothing and raises no error.
            _argIndex = 2;
            _stmt.bindLong(_argIndex, id);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateLinkById.release(_stmt);
        }
    }

    @Override
    public void updateStatusById(int id, int status) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusById.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // status is bound at 1 and id at 2, matching SET before WHERE in the query.
            _stmt.bindLong(_argIndex, status);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, id);
            // executeUpdateDelete returns the count of changed rows, which this method discards,
            // so callers cannot tell whether the id existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateStatusById.release(_stmt);
        }
    }

    @Override
    public void updateRetryById(int id, int retry) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRetryById.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // The retry count is written as an absolute value, not incremented, so the caller
            // computes the new count: having read 2, it writes 3.
            _stmt.bindLong(_argIndex, retry);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, id);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateRetryById.release(_stmt);
        }
    }

    @Override
    public void removeByCardId(String cardId) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveByCardId.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // A null cardId binds NULL. In SQL, cardId = NULL is never true, so that call deletes
            // nothing, not even rows whose cardId is NULL.
            if (cardId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, cardId);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfRemoveByCardId.release(_stmt);
        }
    }

    @Override
    public List<Upload> getByStatus(List<Integer> status, int retryLimit, List<Integer> types) {
        // The SQL text depends on the list sizes, so it is built on every call instead of kept in
        // a shared statement. Both lists must be non-null because their sizes are read.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM upload WHERE status IN (");
        final int _inputSize = status.size();
        // appendPlaceholders writes one comma-separated ? per list item. With status [1, 2] and
        // types [5], the query becomes status IN (?,?) AND retryCount < ? AND type IN (?), with 4
        // arguments.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND retryCount < ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND type IN (");
        final int _inputSize_1 = types.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The extra 1 is the retryLimit argument between the two lists.
        final int _argCount = 1 + _inputSize + _inputSize_1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        // Status values fill indices 1 to n, retryLimit goes at n + 1, and types start at n + 2.
        // In the example above, that is 1 and 2, then 3, then 4.
        int _argIndex = 1;
        for (Integer _item : status) {
            // A null item binds NULL, which never equals a column value, so it adds no matches.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        _argIndex = 1 + _inputSize;
        _statement.bindLong(_argIndex, retryLimit);
        _argIndex = 2 + _inputSize;
        for (Integer _item_1 : types) {
            if (_item_1 == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item_1);
            }
            _argIndex++;
        }
        // Reads run outside any transaction. The finally block closes the cursor and releases the
        // query even if mapping a row throws.
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up once by name rather than per row, and
            // getColumnIndexOrThrow fails at once if a column is absent.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfUploadType = _cursor.getColumnIndexOrThrow("uploadType");
            final int _cursorIndexOfIsNeedRequest = _cursor.getColumnIndexOrThrow("isNeedRequest");
            final int _cursorIndexOfIsRankRequest = _cursor.getColumnIndexOrThrow("isRankRequest");
            final int _cursorIndexOfRetryCount = _cursor.getColumnIndexOrThrow("retryCount");
            final int _cursorIndexOfCardId = _cursor.getColumnIndexOrThrow("cardId");
            final int _cursorIndexOfLocal = _cursor.getColumnIndexOrThrow("local");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("link");
            // Presized to the row count. A query with no matching rows returns an empty list,
            // never null.
            final List<Upload> _result = new ArrayList<Upload>(_cursor.getCount());
            // Rows become Uploads in cursor order; the query has no ORDER BY, so the SQL does not
            // fix that order.
            while(_cursor.moveToNext()) {
                final Upload _item_2;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpUploadType;
                _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
                final int _tmpRetryCount;
                _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
                final String _tmpCardId;
                _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
                final List<String> _tmpLocal;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfLocal);
                // A NULL column reaches the converter as a null string, and stringLoad decides
                // which list, if any, that becomes.
                _tmpLocal = __languageConverter.stringLoad(_tmp);
                final List<UploadTaskData> _tmpLink;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfLink);
                _tmpLink = __languageConverter.uploadTaskDatasLoad(_tmp_1);
                // Arguments follow the Upload constructor's order, which puts type before status,
                // unlike the table's column order.
                _item_2 = new Upload(_tmpId,_tmpType,_tmpStatus,_tmpUploadType,_tmpRetryCount,_tmpCardId,_tmpLocal,_tmpLink);
                final boolean _tmpIsNeedRequest;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsNeedRequest);
                // isNeedRequest and isRankRequest are not constructor arguments, so they are set
                // on the object after it is built.
                _tmpIsNeedRequest = _tmp_2 != 0;
                _item_2.isNeedRequest = _tmpIsNeedRequest;
                final boolean _tmpIsRankRequest;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRankRequest);
                _tmpIsRankRequest = _tmp_3 != 0;
                _item_2.isRankRequest = _tmpIsRankRequest;
                _result.add(_item_2);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Upload> getFails(List<Integer> status, int retryLimit) {
        // Built the same way as getByStatus, but with no type filter and with retryCount >=
        // instead of <. With status [4] and retryLimit 3, the query is status IN (?) AND
        // retryCount >= ?, and a row with retryCount 3 comes back here rather than from
        // getByStatus.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM upload WHERE status IN (");
        final int _inputSize = status.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND retryCount >= ");
        _stringBuilder.append("?");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Integer _item : status) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // retryLimit is the last argument, at index n + 1 after the n status values.
        _argIndex = 1 + _inputSize;
        _statement.bindLong(_argIndex, retryLimit);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfUploadType = _cursor.getColumnIndexOrThrow("uploadType");
            final int _cursorIndexOfIsNeedRequest = _cursor.getColumnIndexOrThrow("isNeedRequest");
            final int _cursorIndexOfIsRankRequest = _cursor.getColumnIndexOrThrow("isRankRequest");
            final int _cursorIndexOfRetryCount = _cursor.getColumnIndexOrThrow("retryCount");
            final int _cursorIndexOfCardId = _cursor.getColumnIndexOrThrow("cardId");
            final int _cursorIndexOfLocal = _cursor.getColumnIndexOrThrow("local");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("link");
            // This mapping matches getByStatus field for field, so a new column must be read in
            // both loops and in getUploadById.
            final List<Upload> _result = new ArrayList<Upload>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Upload _item_1;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpUploadType;
                _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
                final int _tmpRetryCount;
                _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
                final String _tmpCardId;
                _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
                final List<String> _tmpLocal;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfLocal);
                _tmpLocal = __languageConverter.stringLoad(_tmp);
                final List<UploadTaskData> _tmpLink;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfLink);
                _tmpLink = __languageConverter.uploadTaskDatasLoad(_tmp_1);
                _item_1 = new Upload(_tmpId,_tmpType,_tmpStatus,_tmpUploadType,_tmpRetryCount,_tmpCardId,_tmpLocal,_tmpLink);
                final boolean _tmpIsNeedRequest;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsNeedRequest);
                _tmpIsNeedRequest = _tmp_2 != 0;
                _item_1.isNeedRequest = _tmpIsNeedRequest;
                final boolean _tmpIsRankRequest;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRankRequest);
                _tmpIsRankRequest = _tmp_3 != 0;
                _item_1.isRankRequest = _tmpIsRankRequest;
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Upload getUploadById(int id) {
        final String _sql = " SELECT * FROM upload WHERE id = ?";
        // The SQL is fixed and takes one argument, the id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfUploadType = _cursor.getColumnIndexOrThrow("uploadType");
            final int _cursorIndexOfIsNeedRequest = _cursor.getColumnIndexOrThrow("isNeedRequest");
            final int _cursorIndexOfIsRankRequest = _cursor.getColumnIndexOrThrow("isRankRequest");
            final int _cursorIndexOfRetryCount = _cursor.getColumnIndexOrThrow("retryCount");
            final int _cursorIndexOfCardId = _cursor.getColumnIndexOrThrow("cardId");
            final int _cursorIndexOfLocal = _cursor.getColumnIndexOrThrow("local");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("link");
            final Upload _result;
            // moveToFirst reads at most one row. If no row has this id, the method returns null,
            // so callers must check for it.
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpUploadType;
                _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
                final int _tmpRetryCount;
                _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
                final String _tmpCardId;
                _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
                final List<String> _tmpLocal;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfLocal);
                _tmpLocal = __languageConverter.stringLoad(_tmp);
                final List<UploadTaskData> _tmpLink;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfLink);
                _tmpLink = __languageConverter.uploadTaskDatasLoad(_tmp_1);
                // Uses the same constructor order as the list readers, with type before status.
                _result = new Upload(_tmpId,_tmpType,_tmpStatus,_tmpUploadType,_tmpRetryCount,_tmpCardId,_tmpLocal,_tmpLink);
                final boolean _tmpIsNeedRequest;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsNeedRequest);
                _tmpIsNeedRequest = _tmp_2 != 0;
                _result.isNeedRequest = _tmpIsNeedRequest;
                final boolean _tmpIsRankRequest;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRankRequest);
                _tmpIsRankRequest = _tmp_3 != 0;
                _result.isRankRequest = _tmpIsRankRequest;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor and statement are released on both the found and the not-found paths.
            _cursor.close();
            _statement.release();
        }
    }
}
