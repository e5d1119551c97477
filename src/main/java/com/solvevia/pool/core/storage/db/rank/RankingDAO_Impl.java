/*
 * Writes rank rows through two entity adapters and a set of reusable fixed statements, each run
 * inside a database transaction, and reads rows back by mapping cursor columns onto Ranking
 * objects. The single-row insert and update share one binder for the twelve columns, so their
 * column lists must stay in the same order. Each shared statement is acquired, bound, executed and
 * then released in a finally block, and each read query is released once its cursor is closed.
 * Statements with an IN list are built on each call with one placeholder per item.
 */
package com.solvevia.pool.core.storage.db.rank;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each RankingDAO method to SQL on the given database, in the form of UploadDAO_Impl.
 */
@SuppressWarnings("unchecked")
public class RankingDAO_Impl implements RankingDAO {
    /**
     * Database that every adapter and statement is tied to; it supplies the transactions and the
     * query cursors.
     */
    private final RoomDatabase __db;

    /**
     * INSERT OR REPLACE adapter: a Ranking whose id already exists replaces the whole stored row,
     * counters included, with the object's values.
     */
    private final EntityInsertionAdapter __insertionAdapterOfRanking;

    /**
     * Update adapter matched on id; an object whose id has no row changes nothing.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfRanking;

    /**
     * Each shared statement holds one compiled query that acquire hands out and release takes
     * back, so every use must pair the two.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByUserId;

    private final SharedSQLiteStatement __preparedStmtOfUpdateScore;

    private final SharedSQLiteStatement __preparedStmtOfUpdateClick;

    private final SharedSQLiteStatement __preparedStmtOfUpdateDomain;

    private final SharedSQLiteStatement __preparedStmtOfUpdateChannel;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public RankingDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRanking = new EntityInsertionAdapter<Ranking>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `rank`(`id`,`publishDate`,`type`,`score`,`click`,`readDomain`,`domain`,`readChannel`,`channel`,`baseScore`,`userId`,`personalRank`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Ranking value) {
                bindRanking(stmt, value);
            }
        };
        this.__updateAdapterOfRanking = new EntityDeletionOrUpdateAdapter<Ranking>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `rank` SET `id` = ?,`publishDate` = ?,`type` = ?,`score` = ?,`click` = ?,`readDomain` = ?,`domain` = ?,`readChannel` = ?,`channel` = ?,`baseScore` = ?,`userId` = ?,`personalRank` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Ranking value) {
                bindRanking(stmt, value);
                // Index 13 fills the WHERE clause with the same id bound at index 1, so the row
                // keeps its key.
                bindString(stmt, 13, value.id);
            }
        };
        this.__preparedStmtOfDeleteById = sharedStatement(__db, "DELETE FROM rank WHERE id = ?");
        this.__preparedStmtOfDeleteByUserId = sharedStatement(__db, "DELETE FROM rank WHERE userId = ?");
        this.__preparedStmtOfUpdateScore = sharedStatement(__db, "UPDATE rank SET score = ? WHERE id=?");
        // The counter is raised inside SQL, so the old value does not have to be read before the
        // write.
        this.__preparedStmtOfUpdateClick = sharedStatement(__db, "UPDATE rank SET click = click + 1 WHERE id=?");
        // LIKE lets the argument carry % or _ patterns; without them it still matches ASCII text
        // regardless of case, as SQLite's LIKE does by default.
        this.__preparedStmtOfUpdateDomain = sharedStatement(__db, "UPDATE rank SET readDomain = readDomain + 1 WHERE domain LIKE ?");
        this.__preparedStmtOfUpdateChannel = sharedStatement(__db, "UPDATE rank SET readChannel = readChannel + 1 WHERE channel = ?");
        this.__preparedStmtOfDeleteAll = sharedStatement(__db, "DELETE FROM rank");
    }

    /**
     * Wraps one fixed query in a SharedSQLiteStatement so that it can be reused across calls.
     */
    private static SharedSQLiteStatement sharedStatement(RoomDatabase __db, final String _query) {
        return new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return _query;
            }
        };
    }

    /**
     * Bind indexes 1 to 12 follow the column order of both adapters' queries.
     */
    private static void bindRanking(SupportSQLiteStatement stmt, Ranking value) {
        // Nullable text columns go through bindString so that a null field becomes SQL NULL;
        // numeric fields are bound directly.
        bindString(stmt, 1, value.id);
        stmt.bindLong(2, value.publishDate);
        stmt.bindLong(3, value.type);
        stmt.bindDouble(4, value.score);
        stmt.bindLong(5, value.click);
        stmt.bindLong(6, value.readDomain);
        bindString(stmt, 7, value.domain);
        stmt.bindLong(8, value.readChannel);
        bindString(stmt, 9, value.channel);
        stmt.bindDouble(10, value.baseScore);
        bindString(stmt, 11, value.userId);
        stmt.bindLong(12, value.personalRank);
    }

    /**
     * Routes null to bindNull, since SQLite's bindString takes only non-null text; it is typed as
     * SupportSQLiteProgram so that both compiled statements and RoomSQLiteQuery arguments can use
     * it.
     */
    private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public List<Ranking> getByScore() {
        // Returns at most ten rows, highest score first; rows with equal scores come back in no
        // fixed order.
        return queryRankings(RoomSQLiteQuery.acquire("SELECT * from rank ORDER BY score DESC LIMIT 10", 0));
    }

    @Override
    public void insert(Ranking ranking) {
        __db.runInTransaction(() -> __insertionAdapterOfRanking.insert(ranking));
    }

    @Override
    public void insertRanks(List<Ranking> rankings) {
        // Uses one transaction for the whole list, so a failure part way through leaves none of
        // the rows written.
        __db.runInTransaction(() -> __insertionAdapterOfRanking.insert(rankings));
    }

    @Override
    public void update(Ranking item) {
        __db.runInTransaction(() -> __updateAdapterOfRanking.handle(item));
    }

    @Override
    public void updateAll(List<Ranking> items) {
        // handleMultiple updates each item by its id within the single transaction.
        __db.runInTransaction(() -> __updateAdapterOfRanking.handleMultiple(items));
    }

    @Override
    public void deleteById(String id) {
        executeShared(__preparedStmtOfDeleteById, id);
    }

    @Override
    public void deleteByUserId(String userId) {
        executeShared(__preparedStmtOfDeleteByUserId, userId);
    }

    @Override
    public void updateClick(String id) {
        executeShared(__preparedStmtOfUpdateClick, id);
    }

    @Override
    public void updateDomain(String domain) {
        executeShared(__preparedStmtOfUpdateDomain, domain);
    }

    @Override
    public void updateChannel(String channel) {
        executeShared(__preparedStmtOfUpdateChannel, channel);
    }

    @Override
    public void deleteAll() {
        // The statement is taken before the transaction and given back in the finally block after
        // the transaction ends, so it returns to the shared slot even when the delete throws.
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
    public void updateScore(double score, String id) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateScore.acquire();
        __db.beginTransaction();
        try {
            // Index 1 is the new score and index 2 the id, matching the order of the two
            // placeholders in the SQL.
            _stmt.bindDouble(1, score);
            bindString(_stmt, 2, id);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateScore.release(_stmt);
        }
    }

    /**
     * Runs a shared statement whose one argument is a string.
     */
    private void executeShared(SharedSQLiteStatement shared, String arg) {
        // If executing throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // change back.
        final SupportSQLiteStatement _stmt = shared.acquire();
        __db.beginTransaction();
        try {
            bindString(_stmt, 1, arg);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            shared.release(_stmt);
        }
    }

    @Override
    public void removeRanks(List<String> ids) {
        // For ids ["a", "b"] the SQL becomes DELETE FROM rank WHERE id IN (?,?); an empty list
        // gives IN (), which SQLite reads as an empty set, so nothing is deleted.
        executeIn("DELETE FROM rank WHERE id IN (", ids);
    }

    @Override
    public void deleteWhenOverCapacity(List<Long> ids) {
        // Keeps only the listed ids; with an empty list, NOT IN () holds for every row, so the
        // whole table is emptied.
        executeIn("DELETE FROM rank WHERE id NOT IN (", ids);
    }

    /**
     * Runs a statement whose only argument is an IN list, one placeholder per item.
     */
    private void executeIn(String prefix, List<?> items) {
        // The SQL is rebuilt and compiled on every call because the placeholder count follows the
        // list size.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append(prefix);
        StringUtil.appendPlaceholders(_stringBuilder, items.size());
        _stringBuilder.append(")");
        final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
        int _argIndex = 1;
        for (Object _item : items) {
            // Long items bind as integers; any other item is cast to String, so a list of another
            // type throws ClassCastException.
            if (_item instanceof Long) {
                _stmt.bindLong(_argIndex, (Long) _item);
            } else {
                bindString(_stmt, _argIndex, (String) _item);
            }
            _argIndex++;
        }
        __db.runInTransaction(_stmt::executeUpdateDelete);
    }

    @Override
    public List<Ranking> getAll() {
        // Returns all rows, best score first and, among equal scores, newest publishDate first.
        return queryRankings(RoomSQLiteQuery.acquire("SELECT * from rank ORDER BY score DESC, publishDate DESC", 0));
    }

    @Override
    public int getNumberOfRows() {
        // COUNT(id) counts the rows that have a non-null id; an empty cursor reads as 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(id) FROM rank", 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<String> getListIdOverCapacity(int count) {
        // Returns the ids that fall past the best 1000 by score, lowest first: for count 1200 the
        // limit is 200, which names the 200 lowest-scored rows.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id from rank ORDER BY score ASC LIMIT (?-1000)", 1);
        _statement.bindLong(1, count);
        return queryIds(_statement);
    }

    @Override
    public List<String> getListIdOverTime(int count, long time, List<String> showIds) {
        // With showIds ["a", "b"] the SQL is SELECT id from rank WHERE id NOT IN (?,?) AND
        // publishDate < ? ORDER BY score ASC LIMIT (?), bound as a, b, time, count; it picks up to
        // count of the lowest-scored rows older than time that are not shown.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT id from rank WHERE id NOT IN (");
        final int _inputSize = showIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND publishDate < ");
        _stringBuilder.append("?");
        _stringBuilder.append(" ORDER BY score ASC LIMIT (");
        _stringBuilder.append("?");
        _stringBuilder.append(")");
        // Arguments are the shown ids, then time, then count, in the order of the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 2 + _inputSize);
        int _argIndex = 1;
        for (String _item : showIds) {
            bindString(_statement, _argIndex, _item);
            _argIndex++;
        }
        _statement.bindLong(1 + _inputSize, time);
        _statement.bindLong(2 + _inputSize, count);
        return queryIds(_statement);
    }

    /**
     * Collects the first column of every row as a string, then closes the cursor and releases the
     * query even if reading throws.
     */
    private List<String> queryIds(RoomSQLiteQuery _statement) {
        final Cursor _cursor = __db.query(_statement);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(_cursor.getString(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads every row through the constructor, then sets the columns it leaves at zero; the cursor
     * is closed and the statement released even when reading throws.
     */
    private List<Ranking> queryRankings(RoomSQLiteQuery _statement) {
        final Cursor _cursor = __db.query(_statement);
        try {
            // getColumnIndexOrThrow fails at once if a column is missing, so every query passed
            // here must return all twelve rank columns.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfPublishDate = _cursor.getColumnIndexOrThrow("publishDate");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("score");
            final int _cursorIndexOfClick = _cursor.getColumnIndexOrThrow("click");
            final int _cursorIndexOfReadDomain = _cursor.getColumnIndexOrThrow("readDomain");
            final int _cursorIndexOfDomain = _cursor.getColumnIndexOrThrow("domain");
            final int _cursorIndexOfReadChannel = _cursor.getColumnIndexOrThrow("readChannel");
            final int _cursorIndexOfChannel = _cursor.getColumnIndexOrThrow("channel");
            final int _cursorIndexOfBaseScore = _cursor.getColumnIndexOrThrow("baseScore");
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
            final int _cursorIndexOfPersonalRank = _cursor.getColumnIndexOrThrow("personalRank");
            final List<Ranking> _result = new ArrayList<Ranking>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // The constructor takes its values in its own order, not the table's: id, type,
                // publishDate, baseScore, personalRank, domain, channel, userId.
                final Ranking _item = new Ranking(_cursor.getString(_cursorIndexOfId),
                        _cursor.getInt(_cursorIndexOfType),
                        _cursor.getLong(_cursorIndexOfPublishDate),
                        _cursor.getDouble(_cursorIndexOfBaseScore),
                        _cursor.getInt(_cursorIndexOfPersonalRank),
                        _cursor.getString(_cursorIndexOfDomain),
                        _cursor.getString(_cursorIndexOfChannel),
                        _cursor.getString(_cursorIndexOfUserId));
                // Score, click, readDomain and readChannel are read from their columns here,
                // outside the constructor's argument list.
                _item.score = _cursor.getDouble(_cursorIndexOfScore);
                _item.click = _cursor.getInt(_cursorIndexOfClick);
                _item.readDomain = _cursor.getInt(_cursorIndexOfReadDomain);
                _item.readChannel = _cursor.getInt(_cursorIndexOfReadChannel);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
