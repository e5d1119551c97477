/*
 * Opens a Room database with three tables, rank, action and upload, and hands out one DAO instance
 * per table. createOpenHelper wires a RoomOpenHelper delegate into the helper factory. The
 * delegate creates the tables on a new file and drops them if Room falls back to a destructive
 * migration. After migrations it checks each table's real shape against the expected one before
 * the database is used. onOpen stores the open connection and starts change tracking over the same
 * three tables, so observers of DAO queries hear about writes. clearAllTables empties all three
 * tables in one transaction, and each DAO getter builds its instance on first call.
 */
package com.solvevia.pool.core.storage.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.solvevia.pool.core.storage.db.action.ActionDAO;
import com.solvevia.pool.core.storage.db.action.ActionDAO_Impl;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.core.storage.db.rank.RankingDAO_Impl;
import com.solvevia.pool.core.storage.db.upload.UploadDAO;
import com.solvevia.pool.core.storage.db.upload.UploadDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class RankingRoomDatabase_Impl extends RankingRoomDatabase {
  /**
   * Cached DAO, built on the first call to rankingDAO(). It is volatile so a thread that reads it
   * outside the lock sees a fully set reference.
   */
  private volatile RankingDAO rankingDao;

  /**
   * Cached the same way as rankingDao, by actionDAO().
   */
  private volatile ActionDAO actionDao;

  /**
   * Cached the same way as rankingDao, by uploadDAO().
   */
  private volatile UploadDAO uploadDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 9. RoomOpenHelper checks the two strings passed after
    // the delegate against the value stored in room_master_table to decide whether the file's
    // schema matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // rank is keyed by a caller-supplied TEXT id, while action and upload use autoincrement
        // integers. Only domain, channel and userId may hold NULL here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rank` (`id` TEXT NOT NULL, `type` INTEGER NOT NULL, `click` INTEGER NOT NULL, `readDomain` INTEGER NOT NULL, `domain` TEXT, `readChannel` INTEGER NOT NULL, `channel` TEXT, `publishDate` INTEGER NOT NULL, `baseScore` REAL NOT NULL, `personalRank` INTEGER NOT NULL, `score` REAL NOT NULL, `userId` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `action` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `rankId` TEXT, `data` TEXT, `retry` INTEGER NOT NULL, `status` TEXT, `groupId` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `upload` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `uploadType` INTEGER NOT NULL, `isNeedRequest` INTEGER NOT NULL, `isRankRequest` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `cardId` TEXT, `local` TEXT, `link` TEXT)");
        // room_master_table records the schema identity. INSERT OR REPLACE on a fixed id keeps one
        // row, so running creation again overwrites that row instead of adding another.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4d6b2507f636fc75c3095e7b28e32b09\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped. room_master_table stays, and a later
        // createAllTables replaces its row.
        _db.execSQL("DROP TABLE IF EXISTS `rank`");
        _db.execSQL("DROP TABLE IF EXISTS `action`");
        _db.execSQL("DROP TABLE IF EXISTS `upload`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The null check skips the loop when no callback list was set.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before tracking starts and before callbacks run, so code in those
        // callbacks that goes through this database finds it open.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected rank columns. Each Column holds the name, the SQL type, the NOT NULL flag and
        // the primary-key position (1 for id, 0 otherwise). This must mirror the CREATE statement
        // above, so change both together.
        final HashMap<String, TableInfo.Column> _columnsRank = new HashMap<String, TableInfo.Column>(12);
        _columnsRank.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsRank.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsRank.put("click", new TableInfo.Column("click", "INTEGER", true, 0));
        _columnsRank.put("readDomain", new TableInfo.Column("readDomain", "INTEGER", true, 0));
        _columnsRank.put("domain", new TableInfo.Column("domain", "TEXT", false, 0));
        _columnsRank.put("readChannel", new TableInfo.Column("readChannel", "INTEGER", true, 0));
        _columnsRank.put("channel", new TableInfo.Column("channel", "TEXT", false, 0));
        _columnsRank.put("publishDate", new TableInfo.Column("publishDate", "INTEGER", true, 0));
        _columnsRank.put("baseScore", new TableInfo.Column("baseScore", "REAL", true, 0));
        _columnsRank.put("personalRank", new TableInfo.Column("personalRank", "INTEGER", true, 0));
        _columnsRank.put("score", new TableInfo.Column("score", "REAL", true, 0));
        _columnsRank.put("userId", new TableInfo.Column("userId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRank = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRank = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRank = new TableInfo("rank", _columnsRank, _foreignKeysRank, _indicesRank);
        // TableInfo.read loads the table as it exists on disk. Any difference in columns, types,
        // nullability, keys or indices fails the open with an IllegalStateException that names the
        // entity and prints both shapes.
        final TableInfo _existingRank = TableInfo.read(_db, "rank");
        if (! _infoRank.equals(_existingRank)) {
          throw new IllegalStateException("Migration didn't properly handle rank(com.solvevia.pool.core.storage.db.rank.Ranking).\n"
                  + " Expected:\n" + _infoRank + "\n"
                  + " Found:\n" + _existingRank);
        }
        // Expected action columns. Besides the id key, only retry is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsAction = new HashMap<String, TableInfo.Column>(7);
        _columnsAction.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAction.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsAction.put("rankId", new TableInfo.Column("rankId", "TEXT", false, 0));
        _columnsAction.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        _columnsAction.put("retry", new TableInfo.Column("retry", "INTEGER", true, 0));
        _columnsAction.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        _columnsAction.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAction = new TableInfo("action", _columnsAction, _foreignKeysAction, _indicesAction);
        final TableInfo _existingAction = TableInfo.read(_db, "action");
        if (! _infoAction.equals(_existingAction)) {
          throw new IllegalStateException("Migration didn't properly handle action(com.solvevia.pool.core.storage.db.action.Action).\n"
                  + " Expected:\n" + _infoAction + "\n"
                  + " Found:\n" + _existingAction);
        }
        // Expected upload columns. Only cardId, local and link may hold NULL.
        final HashMap<String, TableInfo.Column> _columnsUpload = new HashMap<String, TableInfo.Column>(10);
        _columnsUpload.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUpload.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsUpload.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsUpload.put("uploadType", new TableInfo.Column("uploadType", "INTEGER", true, 0));
        _columnsUpload.put("isNeedRequest", new TableInfo.Column("isNeedRequest", "INTEGER", true, 0));
        _columnsUpload.put("isRankRequest", new TableInfo.Column("isRankRequest", "INTEGER", true, 0));
        _columnsUpload.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0));
        _columnsUpload.put("cardId", new TableInfo.Column("cardId", "TEXT", false, 0));
        _columnsUpload.put("local", new TableInfo.Column("local", "TEXT", false, 0));
        _columnsUpload.put("link", new TableInfo.Column("link", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUpload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUpload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUpload = new TableInfo("upload", _columnsUpload, _foreignKeysUpload, _indicesUpload);
        final TableInfo _existingUpload = TableInfo.read(_db, "upload");
        if (! _infoUpload.equals(_existingUpload)) {
          throw new IllegalStateException("Migration didn't properly handle upload(com.solvevia.pool.core.storage.db.upload.Upload).\n"
                  + " Expected:\n" + _infoUpload + "\n"
                  + " Found:\n" + _existingUpload);
        }
      }
    }, "4d6b2507f636fc75c3095e7b28e32b09", "d12951018bb67d215b5857a05b3614e0");
    // The configured factory builds the helper from the database name and the callback above, so
    // those two decide what file is opened and how it is checked.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the created tables. A table left out here would not notify observers
    // when it changes.
    return new InvalidationTracker(this, "rank","action","upload");
  }

  @Override
  public void clearAllTables() {
    // Rejects main-thread calls unless the builder allowed them, since the deletes, checkpoint and
    // VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rank`");
      _db.execSQL("DELETE FROM `action`");
      _db.execSQL("DELETE FROM `upload`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending pages into the main file,
      // then VACUUM shrinks it. VACUUM cannot run inside a transaction, so it is skipped while an
      // outer one is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RankingDAO rankingDAO() {
    // Double-checked locking. The unsynchronised read returns fast once the field is set, and the
    // second check inside the lock stops two threads from each building a RankingDAO_Impl.
    if (rankingDao != null) {
      return rankingDao;
    } else {
      synchronized(this) {
        if(rankingDao == null) {
          rankingDao = new RankingDAO_Impl(this);
        }
        return rankingDao;
      }
    }
  }

  @Override
  public ActionDAO actionDAO() {
    // Same double-checked pattern as rankingDAO(), for ActionDAO_Impl.
    if (actionDao != null) {
      return actionDao;
    } else {
      synchronized(this) {
        if(actionDao == null) {
          actionDao = new ActionDAO_Impl(this);
        }
        return actionDao;
      }
    }
  }

  @Override
  public UploadDAO uploadDAO() {
    // Same double-checked pattern as rankingDAO(), for UploadDAO_Impl.
    if (uploadDao != null) {
      return uploadDao;
    } else {
      synchronized(this) {
        if(uploadDao == null) {
          uploadDao = new UploadDAO_Impl(this);
        }
        return uploadDao;
      }
    }
  }
}
