package com.solvevia.pool.core;

import static com.solvevia.pool.example.PoolExample.await;
import static com.solvevia.pool.example.PoolExample.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.solvevia.pool.core.network.NetworkReceiver;
import com.solvevia.pool.core.storage.db.RankingRoomDatabase;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.task.data.RemoteTaskData;
import com.solvevia.pool.core.task.data.UploadTaskData;
import com.solvevia.pool.example.ExampleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Each job of the library through Pool, as the app calls it, against a server
 */
@RunWith(RobolectricTestRunner.class)
public class PoolTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Deque<MockResponse>> answers = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<List<String>> received = Collections.synchronizedList(new ArrayList<List<String>>());
    private String url;
    private ExampleConfig config;
    private Pool pool;
    private boolean noMoreData;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                requests.add(path + " " + request.getBody().readUtf8());
                Deque<MockResponse> queue = answers.get(path);
                if (queue == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return queue.size() > 1 ? queue.poll() : queue.peek();
            }
        });
        server.start();
        url = server.url("").toString().replaceAll("/$", "");
        config = config(url);
    }

    private ExampleConfig config(String url) {
        ExampleConfig config = new ExampleConfig(url);
        config.setCheckActionTime(100000);
        config.setCheckRemoveTime(100000);
        config.setCheckRequestTime(100000);
        config.setCheckUploadTime(100000);
        return config;
    }

    private void start() {
        pool = new Pool(app, config, new IPoolManager() {
            @Override
            public void receiveData(int listId, List<String> ids) {
                received.add(ids);
            }

            @Override
            public void noMoreData() {
                noMoreData = true;
            }
        });
        pool.start();
    }

    @After
    public void tearDown() throws Exception {
        pool.stop();
        server.shutdown();
    }

    /**
     * Answers of a path in turn; the last one stays
     */
    private void answer(String path, String... bodies) {
        Deque<MockResponse> queue = new ArrayDeque<>();
        for (String body : bodies) {
            queue.add(body.startsWith("HTTP ") ? new MockResponse().setResponseCode(Integer.parseInt(body.substring(5)))
                    : new MockResponse().setBody(body));
        }
        answers.put(path, queue);
    }

    private static String card(String id, int type, long publishDate, double baseScore) {
        return String.format("{\"id\":\"%s\",\"type\":%s,\"publishDate\":%s,\"baseScore\":%s,\"domain\":\"d-%s\"}",
                id, type, publishDate, baseScore, id);
    }

    private static String cards(String... cards) {
        return "[" + String.join(",", cards) + "]";
    }

    private RankingRoomDatabase db() {
        return RankingRoomDatabase.getDatabase(app);
    }

    private long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * The cards served and ranked by base score, ready in the cache; list 1 has no pattern, list 2
     * takes type 1, then type 2, then any type
     */
    private void fetched(String... cards) throws Exception {
        answer("/cards", cards(cards), "[]");
        start();
        network(true, true);
        pool.setMode(PoolData.Mode.RANK_BASE_SCORE);
        pool.setUpList(2, Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(-1)));
        pool.setUpList(1, null);
        pool.getNextData(1);
        await("the first batch", () -> received.size() == 1);
    }

    @Test
    public void startRegistersReceiverAndStopCloses() {
        start();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof NetworkReceiver));
        network(true, false);
        assertTrue(pool.getNetworkState().isConnected);
        assertFalse(pool.getNetworkState().isWifi);
        // Broadcasts with no network info are logged, or taken as a disconnect when they say so.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pool.getNetworkState().isConnected);
        RankingRoomDatabase db = db();
        pool.stop();
        assertFalse(db.isOpen());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void setUpListHandsOverStoredCards() throws Exception {
        db().rankingDAO().insertRanks(Arrays.asList(new Ranking("a", 1, 10, 1, 1, null, null, null),
                new Ranking("b", 1, 20, 1, 1, null, null, null)));
        start();
        pool.setUpList(1, null);
        await("the stored cards", () -> received.size() == 1);
        assertEquals(Arrays.asList("b", "a"), received.get(0));
    }

    @Test
    public void remoteFetchIsRankedAndDeliveredThenNoMoreData() throws Exception {
        fetched(card("low", 1, 10, 2), card("high", 1, 10, 9));
        assertEquals(Arrays.asList("high", "low"), received.get(0));
        assertEquals(2, db().rankingDAO().getNumberOfRows());
        assertEquals(9, db().rankingDAO().getAll().get(0).score, 0);

        pool.getNextData(1);
        await("no more data", () -> noMoreData);
    }

    @Test
    public void nextBatchByPatternAndWithout() throws Exception {
        List<String> served = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            served.add(card("c" + i, i % 3 == 0 ? 1 : 2, 10, 100 - i));
        }
        fetched(served.toArray(new String[0]));
        assertEquals(10, received.get(0).size());
        assertEquals("c0", received.get(0).get(0));
        pool.getNextData(1);
        await("the second batch", () -> received.size() == 2);
        assertEquals("c10", received.get(1).get(0));
        assertFalse(received.get(1).contains("c9"));
        pool.getNextData(1);
        await("the third batch", () -> received.size() == 3);
        assertEquals(Arrays.asList("c20", "c21", "c22", "c23"), received.get(2));

        // Type 1 first, then type 2, then any card, each the best not shown in list 2.
        pool.getNextData(2);
        await("the pattern batch", () -> received.size() == 4);
        assertEquals(Arrays.asList("c0", "c1", "c2"), received.get(3));
        pool.getNextData(2);
        await("the next pattern batch", () -> received.size() == 5);
        assertEquals(Arrays.asList("c3", "c4", "c5"), received.get(4));
    }

    @Test
    public void actionsRaiseCountersAndAreSent() throws Exception {
        answer("/actions", "HTTP 500", "{\"received\":2}");
        config.setCheckActionTime(50);
        db().rankingDAO().insert(new Ranking("a", 1, 10, 1, 1, "news", "sport", null));
        start();
        network(true, true);
        pool.addActions(Arrays.asList(new Action(Action.ActionType.CLICK, "a", null),
                new Action(Action.ActionType.READ_DOMAIN, "a", "news")));
        await("the actions sent", () -> db().actionDAO().getAll().stream().filter(a -> a.status == Action.ActionStatus.COMPLETE).count() == 2);
        Ranking ranking = db().rankingDAO().getAll().get(0);
        assertEquals(1, ranking.click);
        assertEquals(1, ranking.readDomain);
        // The error status kept the actions for a second send.
        assertEquals(2, count("/actions [{"));
        assertTrue(requests.get(0).contains("\"rankId\":\"a\""));
    }

    @Test
    public void actionsWithoutRequestAreRetriedThenFail() throws Exception {
        config = new ExampleConfig(url) {
            @Override
            public RemoteTaskData getActionRequest(List<Action> actions) {
                return null;
            }
        };
        config.setCheckActionTime(30);
        config.setActionRetry(2);
        start();
        network(true, true);
        pool.addActions(Collections.singletonList(new Action(Action.ActionType.LIKE, "a", null)));
        await("the action failed", () -> db().actionDAO().getAll().stream().anyMatch(a -> a.status == Action.ActionStatus.FAIL));
        assertEquals(2, db().actionDAO().getAll().get(0).retry);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void trimsOldCardsNotShown() throws Exception {
        config.setMaxCardLocal(6);
        config.setCheckRemoveCardPercent(0.5f);
        config.setCheckRemoveTime(50);
        db().rankingDAO().insert(new Ranking("shown", 1, 10, 1, 1, null, null, null));
        start();
        pool.setUpList(1, null);
        await("the stored card", () -> received.size() == 1);
        db().rankingDAO().insertRanks(Arrays.asList(new Ranking("old", 1, 10, 1, 1, null, null, null),
                new Ranking("older", 1, 5, 1, 1, null, null, null),
                new Ranking("new", 1, System.currentTimeMillis() / 1000, 1, 1, null, null, null)));
        // Four rows over a point of three: only one of the two old cards goes.
        await("an old card removed", () -> config.events.stream().anyMatch(e -> e.startsWith("removed [old")));
        assertEquals(3, db().rankingDAO().getNumberOfRows());
    }

    @Test
    public void uploadsQueuedAndRemoved() throws Exception {
        start();
        Upload upload = new Upload(0, ExampleConfig.IMAGE, 0, 0, 0, "card", Collections.singletonList("/f"), null);
        pool.addUploads(Collections.singletonList(upload));
        await("the upload stored", () -> db().uploadDAO().getUploadById(1) != null);
        pool.removeUpload(upload);
        await("the upload removed", () -> db().uploadDAO().getUploadById(1) == null);
    }

    @Test
    public void modeChangeRescoresStoredCards() throws Exception {
        db().rankingDAO().insert(new Ranking("a", 1, 1234, 7, 1, null, null, null));
        start();
        pool.setMode(PoolData.Mode.RANK_TIME);
        await("scored by time", () -> db().rankingDAO().getAll().get(0).score == 1234);
        pool.setMode(PoolData.Mode.RANK_BASE_SCORE);
        await("scored by base score", () -> db().rankingDAO().getAll().get(0).score == 7);
    }

    @Test
    public void fetchWaitsForNetworkThenRunsOnReconnect() throws Exception {
        answer("/cards", cards(card("a", 1, 10, 1)));
        start();
        pool.setUpList(1, null);
        pool.getNextData(1);
        Thread.sleep(300);
        assertTrue(requests.isEmpty());
        network(true, true);
        await("the batch after reconnect", () -> received.size() == 1);
        assertEquals(Collections.singletonList("a"), received.get(0));
    }

    @Test
    public void failedFetchIsRetriedAtRequestCheck() throws Exception {
        answer("/cards", "HTTP 500", cards(card("a", 1, 10, 1)));
        config.setCheckRequestTime(50);
        start();
        network(false, false);
        network(true, false);
        pool.setUpList(1, null);
        pool.getNextData(1);
        await("the batch after the failure", () -> received.size() == 1);
        assertEquals(Collections.singletonList("a"), received.get(0));
        assertTrue(requests.get(1).startsWith("/cards"));
    }

    @Test
    public void refreshReplacesTheShownListOnce() throws Exception {
        fetched(card("a", 1, 10, 1));
        // The first batch asked for more; that fetch ends before the answer changes.
        await("the fetch after the first batch", () -> noMoreData);
        answer("/cards", cards(card("b", 1, 10, 1), card("c", 1, 10, 2)));
        config.setRefresh(true);
        pool.getNextData(1);
        await("the refreshed ids", () -> received.size() == 3);
        assertEquals(Collections.emptyList(), received.get(1));
        assertEquals(Arrays.asList("b", "c"), received.get(2));
        assertFalse(config.getRefresh());
    }

    @Test
    public void uploadSendsFilesStoresLinksAndPoolsTheRequestCards() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{7, 8});
        answer("/upload", "{\"link\":\"http://cdn/1.jpg\"}");
        answer("/request", "{\"cards\":[" + card("post", 1, 10, 1) + "]}");
        config.setCheckUploadTime(50);
        start();
        network(true, true);
        Upload upload = new Upload(0, ExampleConfig.IMAGE, 0, 0, 0, "card", Arrays.asList(photo.getPath(), photo.getPath() + "2"), null);
        upload.isNeedRequest = true;
        upload.isRankRequest = true;
        Files.write(new File(photo.getPath() + "2").toPath(), new byte[]{9});
        pool.addUploads(Collections.singletonList(upload));
        await("the request's card pooled", () -> db().rankingDAO().getNumberOfRows() == 1);
        Upload stored = db().uploadDAO().getUploadById(1);
        assertEquals(Upload.UploadStatus.COMPLETE.ordinal(), stored.status);
        assertEquals(2, stored.link.size());
        assertEquals(photo.getPath(), stored.link.get(0).local);
        assertEquals("http://cdn/1.jpg", stored.link.get(0).link);
        assertEquals("/upload \u0007\b", requests.get(0));
        assertTrue(requests.get(2).startsWith("/request {\"count\":2,\"reason\":\"card\""));
        assertTrue(config.events.contains("progress 50%") && config.events.contains("progress 100%"));
    }

    @Test
    public void failingFileIsRetriedThenFails() throws Exception {
        answer("/upload", "HTTP 500");
        config.setCheckUploadTime(30);
        config.setUploadRetry(2);
        start();
        network(true, true);
        pool.addUploads(Collections.singletonList(new Upload(0, ExampleConfig.VIDEO, 0, 0, 0, "card",
                Collections.singletonList(File.createTempFile("clip", ".mp4").getPath()), null)));
        await("the upload failed", () -> db().uploadDAO().getUploadById(1) != null
                && db().uploadDAO().getUploadById(1).status == Upload.UploadStatus.FAIL.ordinal());
        assertEquals(2, count("/upload"));
        assertEquals(2, db().uploadDAO().getUploadById(1).retryCount);
        assertTrue(config.events.stream().anyMatch(e -> e.startsWith("file failed")));
    }
}
