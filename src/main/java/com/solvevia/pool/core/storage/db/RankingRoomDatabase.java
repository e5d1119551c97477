/*
 * Room database holding the ranking, action and upload tables as a process-wide, lazily built
 * singleton whose file name is the ranking prefix plus a configurable suffix. getDatabase builds
 * it once with the listed migrations. When no migration path exists, it falls back to wiping and
 * recreating the schema. clear closes it so that the next getDatabase call rebuilds it, which is
 * how a new suffix takes effect.
 */
package com.solvevia.pool.core.storage.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.action.ActionDAO;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.storage.db.upload.UploadDAO;
import com.solvevia.pool.util.PoolLogger;

/**
 * Database use for store data from remote data
 */
@Database(entities = {Ranking.class, Action.class, Upload.class}, version = 9, exportSchema = false)
public abstract class RankingRoomDatabase extends RoomDatabase {
    // Volatile so that the double-checked locking in getDatabase publishes the fully built
    // instance to other threads.
    private static volatile RankingRoomDatabase instance;
    // Only read when the instance is built, so changing it afterwards needs clear() first to
    // affect the name. For example, unique "_u1" gives the file "ranking_u1".
    public static String unique = ""; //Suffix of the database name

    public abstract RankingDAO rankingDAO();

    public abstract ActionDAO actionDAO();

    public abstract UploadDAO uploadDAO();

    // Closes and drops the singleton; any DAO already obtained from it then works on a closed
    // database.
    public static void clear() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private static final String prefixName = "ranking";

    /**
     * Migration change database
     */
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // You don't need this if remove column, just remove variable in class Entity
            database.execSQL("ALTER TABLE upload ADD COLUMN type INTEGER default 1 NOT NULL");
        }
    };

    //rebuild rank table
    static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("BEGIN TRANSACTION;");
            // SQLite cannot alter column definitions in place, so the table is recreated with the
            // wanted columns, filled from rank, then swapped in under the old name.
            database.execSQL("CREATE TABLE RankNew("
                    + "'id' TEXT "
                    + ",'type' INTEGER "
                    + ",'click' INTEGER "
                    + ",'readDomain' INTEGER "
                    + ",'domain' INTEGER "
                    + ",'readChannel' INTEGER "
                    + ",'channel' INTEGER"
                    + ",'publishDate' LONG"
                    + ",'baseScore' DOUBLE"
                    + ",'personalRank' INTEGER"
                    + ",'score' DOUBLE"
                    + ",'userId' TEXT"
                    + ");");
            database.execSQL("INSERT INTO RankNew(id,type,click,readDomain,domain,readChannel,channel,publishDate,baseScore,personalRank,score,userId) SELECT id,type,click,readDomain,domain,readChannel,channel,publishDate,baseScore,personalRank,score,userId FROM " +
                    "rank;");
            database.execSQL("DROP TABLE rank;");
            database.execSQL("ALTER TABLE 'RankNew' RENAME TO 'rank';");
            database.execSQL("COMMIT;");
        }
    };

    //add group id
    static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The added column is nullable, so existing actions get a null groupId.
            database.execSQL("ALTER TABLE action ADD COLUMN groupId TEXT ");
        }
    };

    public static RankingRoomDatabase getDatabase(final Context context) {
        if (instance == null) {
            synchronized (RankingRoomDatabase.class) {
                if (instance == null) {
                    String name = prefixName + unique;
                    instance = Room.databaseBuilder(context, RankingRoomDatabase.class, name)
                            .addMigrations(MIGRATION_4_5, MIGRATION_6_7, MIGRATION_7_8)
                            .fallbackToDestructiveMigration()
                            .allowMainThreadQueries()
                            .addCallback(new RoomDatabase.Callback() {

                                @Override
                                public void onCreate(@NonNull SupportSQLiteDatabase db) {
                                    super.onCreate(db);
                                    PoolLogger.i("Database on create");
                                }

                                @Override
                                public void onOpen(@NonNull SupportSQLiteDatabase db) {
                                    super.onOpen(db);
                                    PoolLogger.i("Database open");
                                }
                            }).build();
                }
            }
        }
        return instance;
    }
}
