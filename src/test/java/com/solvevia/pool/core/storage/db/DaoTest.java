/*
 * Exercises the action, ranking and upload DAOs of RankingRoomDatabase. Each test gets the
 * database from getDatabase before it runs and calls RankingRoomDatabase.clear after it. Each test
 * inserts rows, reads them back, then drives the status, retry, counter and removal queries and
 * checks which rows each query returns.
 */
package com.solvevia.pool.core.storage.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.action.ActionDAO;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.rank.RankingDAO;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.storage.db.upload.UploadDAO;
import com.solvevia.pool.core.task.data.UploadTaskData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Robolectric runner supplies the Android application that getDatabase is given in open.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private RankingRoomDatabase db;

    @Before
    public void open() {
        db = RankingRoomDatabase.getDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        RankingRoomDatabase.clear();
    }

    /**
     * Collects each action's id in list order, so a query result can be compared with an expected
     * id list by assertEquals; an empty input gives an empty list.
     */
    private static List<Integer> ids(List<Action> actions) {
        List<Integer> ids = new ArrayList<>();
        for (Action action : actions) {
            ids.add(action.id);
        }
        return ids;
    }

    @Test
    public void actionsFilterByStatusTypeAndRetry() {
        ActionDAO dao = db.actionDAO();
        // The two actions are inserted in this order, and the asserts below rely on getAll listing
        // the CLICK action first.
        dao.insert(Arrays.asList(new Action(Action.ActionType.CLICK, "r1", null, "g"),
                new Action(Action.ActionType.LIKE, "r2", "d")));
        List<Action> all = dao.getAll();
        assertEquals(Action.ActionType.CLICK, all.get(0).type);
        assertEquals(Action.ActionStatus.PENDING, all.get(0).status);
        assertEquals("g", all.get(0).groupId);
        // Status and type filters are passed as lists of enum ordinals, so these calls depend on
        // the declaration order of ActionStatus and ActionType.
        List<Integer> pending = Collections.singletonList(Action.ActionStatus.PENDING.ordinal());
        List<Integer> click = Collections.singletonList(Action.ActionType.CLICK.ordinal());
        assertEquals(1, dao.getByStatus(pending, click, 2).size());

        List<Integer> first = Collections.singletonList(all.get(0).id);
        // Two retry updates take the action past the limit of 2 passed below: it drops out of
        // getByStatus and is returned by getFails instead.
        dao.updateRetryByIds(first);
        dao.updateRetryByIds(first);
        assertTrue(dao.getByStatus(pending, click, 2).isEmpty());
        assertEquals(first, ids(dao.getFails(pending, 2)));

        // getFails also filters on the pending status list, so marking the row FAIL removes it
        // from that result.
        dao.updateStatusByIds(first, Action.ActionStatus.FAIL.ordinal());
        assertTrue(dao.getFails(pending, 2).isEmpty());
        assertEquals(Action.ActionStatus.FAIL, dao.getAll().get(0).status);

        // Unlike the other id-based calls, removeActions takes ids as strings.
        dao.removeActions(Collections.singletonList(String.valueOf(all.get(1).id)));
        assertEquals(first, ids(dao.getAll()));
    }

    @Test
    public void rankingCountersOrderAndRemoval() {
        RankingDAO dao = db.rankingDAO();
        Ranking old = new Ranking("old", 1, 100, 1, 1, "news.example", "sport", "u");
        Ranking fresh = new Ranking("fresh", 2, 5000, 1, 1, "other", "music", "u");
        dao.insertRanks(Arrays.asList(old, fresh));
        assertEquals("fresh", dao.getAll().get(0).id);

        // These counter updates are overwritten by the full-row update of the in-memory object
        // below, whose counters are still 0, so stored.click reads 0.
        dao.updateClick("old");
        dao.updateDomain("news%");
        dao.updateChannel("sport");
        old.score = 9;
        dao.update(old);
        // After the score change and update, getAll lists old first.
        Ranking stored = dao.getAll().get(0);
        assertEquals("old", stored.id);
        assertEquals(0, stored.click);

        dao.updateClick("old");
        // The pattern ends in %, and it still matches the stored domain news.example.
        dao.updateDomain("news%");
        dao.updateChannel("sport");
        stored = dao.getAll().get(0);
        assertEquals(1, stored.click);
        assertEquals(1, stored.readDomain);
        assertEquals(1, stored.readChannel);
        assertEquals(2, dao.getNumberOfRows());

        // The third argument lists ids to leave out: excluding x returns old, and excluding old
        // returns nothing.
        assertEquals(Collections.singletonList("old"), dao.getListIdOverTime(10, 1000, Collections.singletonList("x")));
        assertTrue(dao.getListIdOverTime(10, 1000, Collections.singletonList("old")).isEmpty());
        assertEquals(Collections.singletonList("fresh"), dao.getListIdOverCapacity(1001));

        dao.removeRanks(Collections.singletonList("fresh"));
        assertEquals(1, dao.getNumberOfRows());
        dao.deleteAll();
        assertEquals(0, dao.getNumberOfRows());
    }

    @Test
    public void uploadsRoundTripFilterAndFail() {
        UploadDAO dao = db.uploadDAO();
        UploadTaskData link = new UploadTaskData();
        link.link = "http://host/a.jpg";
        // The stored values read back below show that the second constructor argument becomes type
        // (1) and the fourth becomes uploadType (2).
        Upload upload = new Upload(0, 1, Upload.UploadStatus.PENDING.ordinal(), 2, 0, "card",
                Arrays.asList("/a.jpg", "/b.mp4"), new ArrayList<UploadTaskData>());
        upload.isNeedRequest = true;
        dao.insert(upload);
        List<Integer> pending = Collections.singletonList(Upload.UploadStatus.PENDING.ordinal());

        // The third argument filters on type, not uploadType: [1] finds the row, but [2] finds
        // nothing, even though uploadType is 2.
        Upload stored = dao.getByStatus(pending, 3, Collections.singletonList(1)).get(0);
        assertEquals(Arrays.asList("/a.jpg", "/b.mp4"), stored.local);
        assertTrue(stored.isNeedRequest);
        assertEquals(1, stored.type);
        assertEquals(2, stored.uploadType);
        assertTrue(dao.getByStatus(pending, 3, Collections.singletonList(2)).isEmpty());

        // updateLinkById takes the already serialized link list, so the caller converts it with
        // LanguageConverter first; getFails later returns it as objects.
        dao.updateLinkById(stored.id, new LanguageConverter().uploadTaskDatasStore(Collections.singletonList(link)));
        // Setting retry straight to 3 reaches the limit of 3, which moves the row from getByStatus
        // to getFails.
        dao.updateRetryById(stored.id, 3);
        assertTrue(dao.getByStatus(pending, 3, Collections.singletonList(1)).isEmpty());
        Upload failed = dao.getFails(pending, 3).get(0);
        assertEquals("http://host/a.jpg", failed.link.get(0).link);

        // The card id is the string given to the constructor; getUploadById then returns null for
        // the removed row.
        dao.removeByCardId("card");
        assertNull(dao.getUploadById(stored.id));
    }
}
