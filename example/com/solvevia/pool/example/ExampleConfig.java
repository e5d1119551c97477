/*
 * Supplies the pool with the requests it sends to one server and turns that server's JSON replies
 * into cards and upload results with Gson. Card fetches go to /cards with a count that depends on
 * the network kind, action lists go to /actions, each file goes as a binary request to /upload,
 * and upload requests go to /request. The success, failure and progress callbacks only append
 * readable lines to the shared events list. Callers poll that list to learn what has happened.
 */
package com.solvevia.pool.example;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvevia.pool.core.ClientConfig;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.task.data.RemoteTaskData;
import com.solvevia.pool.core.task.data.UploadTaskData;
import com.solvevia.pool.util.RequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's part: requests to the app's server (stubs/AppServer) and its JSON parsed with Gson
 */
public class ExampleConfig extends ClientConfig {
    /**
     * Codes returned as the image and video content types; callers building an Upload pass one of
     * them as its type.
     */
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    private final Gson gson = new Gson();
    private final String server;
    /**
     * Written from the pool's threads and read by the caller's polling loop, hence synchronized.
     * Each entry starts with a fixed phrase such as "upload sent", which callers match by prefix.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public ExampleConfig(String server) {
        this.server = server;
    }

    /**
     * Builds a card request to /cards whose only parameter is the count: getData asks for 10, the
     * mobile variant 5 and the Wi-Fi variant 20.
     */
    private RemoteTaskData cards(int count) {
        return new RemoteTaskData(server + "/cards", Collections.singletonMap("count", String.valueOf(count)));
    }

    @Override
    public RemoteTaskData getData() {
        return cards(10);
    }

    @Override
    public RemoteTaskData getDataMobile() {
        return cards(5);
    }

    @Override
    public RemoteTaskData getDataWifi() {
        return cards(20);
    }

    @Override
    public List<Ranking> parseData(String data) {
        return Arrays.asList(gson.fromJson(data, Ranking[].class));
    }

    @Override
    public int getImageContentType() {
        return IMAGE;
    }

    @Override
    public int getVideoContentType() {
        return VIDEO;
    }

    @Override
    public RemoteTaskData getUploadImage(String url, int type, String key) {
        // The URL carries only the file's base name, e.g. /tmp/photo1.jpg gives
        // /upload?name=photo1.jpg. Type and key are not sent, and the cast on null selects the
        // constructor that takes a String body.
        return new RemoteTaskData(RequestType.BINARY, server + "/upload?name=" + new java.io.File(url).getName(), (String) null);
    }

    @Override
    public RemoteTaskData getUploadVideo(String url, int type, String key) {
        // Videos use exactly the same request as images.
        return getUploadImage(url, type, key);
    }

    @Override
    public RemoteTaskData getRequest(int numberRequest, String reason, List<UploadTaskData> uploads) {
        // The body is {"count":n,"reason":...,"uploads":[...]}, with the uploads serialized by
        // Gson as a JSON tree.
        JsonObject request = new JsonObject();
        request.addProperty("count", numberRequest);
        request.addProperty("reason", reason);
        request.add("uploads", gson.toJsonTree(uploads));
        return new RemoteTaskData(server + "/request", request.toString());
    }

    @Override
    public UploadTaskData parseUploadData(int requestId, int responseCode, String data) {
        // Any response code other than 200 yields null instead of a parsed result.
        return responseCode == 200 ? gson.fromJson(data, UploadTaskData.class) : null;
    }

    @Override
    public List<Ranking> parseRequestData(int responseCode, String data) {
        // The reply is an object whose "cards" member holds the card array; only that member is
        // parsed into Rankings.
        return Arrays.asList(gson.fromJson(gson.fromJson(data, JsonObject.class).get("cards"), Ranking[].class));
    }

    @Override
    public void uploadFileSuccess(String url, String key, String response) {
        events.add("file sent " + key + " -> " + url);
    }

    @Override
    public void uploadFileFail(String url, String response) {
        events.add("file failed " + url + ": " + response);
    }

    @Override
    public void uploadSuccess(int responseCode, String data, List<UploadTaskData> uploads) {
        events.add("upload sent " + uploads.size() + " files: " + data);
    }

    @Override
    public void uploadFail(String data, int responseCode) {
        events.add("upload failed " + responseCode + ": " + data);
    }

    @Override
    public void progressUpload(String key, int progress) {
        events.add("progress " + progress + "%");
    }

    @Override
    public RemoteTaskData getActionRequest(List<Action> actions) {
        // The whole action list goes as one JSON array body.
        return new RemoteTaskData(server + "/actions", gson.toJson(actions));
    }

    @Override
    public List<Ranking> parseActionData(String data) {
        // The answer is parsed only to be logged; an empty list is returned, so this reply adds no
        // cards.
        events.add("actions answer " + gson.fromJson(data, JsonObject.class));
        return Collections.emptyList();
    }

    @Override
    public void removeData(List<String> url) {
        events.add("removed " + url);
    }
}
