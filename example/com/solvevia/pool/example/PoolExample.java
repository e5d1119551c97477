/*
 * Drives the pool end to end under Robolectric against a local AppServer. It starts the pool,
 * reports a connected Wi-Fi network, registers list 1 with a three-step type pattern and waits for
 * two batches. It then records a click and a domain-read action on the first card received, waits
 * for ExampleConfig to log the action answer and reads back what the server holds. Finally it
 * queues one upload of two temporary files and waits for the "upload sent" event. Each step waits
 * by polling, because the pool works on its own threads.
 */
package com.solvevia.pool.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.solvevia.pool.core.IPoolManager;
import com.solvevia.pool.core.Pool;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.task.data.UploadTaskData;
import com.solvevia.pool.stubs.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's part, on Robolectric as the Android host, against the app server's stand-in: starts
 * the pool, sets up a list with a pattern, gets batches, records actions and sees them sent, and
 * queues one upload of two files and sees it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PoolExample {

    /**
     * What the device does when the network changes: the connectivity broadcast
     */
    public static void network(boolean connected, boolean wifi) {
        // Robolectric builds a NetworkInfo whose detailed state, type, connected flag and state
        // all follow the two arguments; the subtype is 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        // The broadcast reaches any receiver registered for CONNECTIVITY_ACTION, such as the one
        // Pool.start registers.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Robolectric keeps the main looper paused, so idling it delivers the broadcast to
        // receivers before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks done every 20 ms and returns as soon as it holds, possibly on the first check. After
     * 15 seconds without success it fails with an AssertionError naming what.
     */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // The server serves cards from stubs/cards.jsonl; its url() is the base every
        // ExampleConfig request is built on.
        AppServer server = new AppServer("stubs/cards.jsonl", 0);
        ExampleConfig config = new ExampleConfig(server.url());
        // A 200 ms period makes the scheduled action and upload checks fire many times within each
        // 15-second wait.
        config.setCheckActionTime(200);
        config.setCheckUploadTime(200);
        // receiveData is called from the pool's worker thread, so the list of batches is
        // synchronized.
        final List<List<String>> batches = Collections.synchronizedList(new ArrayList<List<String>>());
        Pool pool = new Pool(RuntimeEnvironment.getApplication(), config, new IPoolManager() {
            @Override
            public void receiveData(int listId, List<String> ids) {
                System.out.println("list " + listId + " receives " + ids);
                batches.add(ids);
            }

            @Override
            public void noMoreData() {
                System.out.println("no more data");
            }
        });
        // start must come first: setUpList uses the cache and database that start creates, and
        // updateNetwork only requeues waiting work once started.
        pool.start();
        // The pool's upload check submits nothing until the reported network passes
        // PoolHelper.isValidNetwork.
        network(true, true);

        // A list whose pages show a card of type 1, one of type 2, then any card.
        pool.setUpList(1, Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(-1)));
        pool.getNextData(1);
        // batches.size() counts receiveData calls, so the second wait needs a second delivery, not
        // just a second request.
        await("the first batch", () -> batches.size() >= 1);
        pool.getNextData(1);
        await("the second batch", () -> batches.size() >= 2);

        // The actions refer to an id the pool has already delivered.
        String first = batches.get(0).get(0);
        pool.addActions(Arrays.asList(new Action(Action.ActionType.CLICK, first, null),
                new Action(Action.ActionType.READ_DOMAIN, first, "news.example")));
        OkHttpClient http = new OkHttpClient();
        Request sent = new Request.Builder().url(server.url() + "/actions").build();
        // The actions are sent by the periodic RemoteActionTask, so this wait spans at least one
        // 200 ms period; the event is written by ExampleConfig.parseActionData.
        await("the actions sent", () -> config.events.stream().anyMatch(e -> e.startsWith("actions answer")));
        // A plain GET on /actions reads back what the server stored.
        System.out.println("the server holds the actions " + http.newCall(sent).execute().body().string());

        // One upload of two photos for a new card, whose request brings the card into the pool.
        File photo = File.createTempFile("photo", ".jpg");
        File second = File.createTempFile("photo", ".jpg");
        // Each file gets a small non-empty body.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(second.toPath(), new byte[]{4, 5});
        // The upload is queued as PENDING with the image type, and its two paths are the files to
        // send.
        Upload upload = new Upload(0, ExampleConfig.IMAGE, Upload.UploadStatus.PENDING.ordinal(), 0, 0, "new-card",
                Arrays.asList(photo.getPath(), second.getPath()), new ArrayList<UploadTaskData>());
        // These two flags mark the upload as needing the follow-up request described above.
        upload.isNeedRequest = true;
        upload.isRankRequest = true;
        pool.addUploads(Collections.singletonList(upload));
        await("the upload sent", () -> config.events.stream().anyMatch(e -> e.startsWith("upload sent")));

        // The pool stops first; stop waits up to ten seconds for the running worker, so work ends
        // before the server goes away.
        pool.stop();
        server.stop();
        config.events.forEach(System.out::println);
    }
}
