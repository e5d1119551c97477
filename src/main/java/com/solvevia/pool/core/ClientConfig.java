package com.solvevia.pool.core;

import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.task.data.RemoteTaskData;
import com.solvevia.pool.core.task.data.UploadTaskData;

import java.util.List;

/**
 * Use for request cards
 */

public abstract class ClientConfig implements PoolData {
    //Protected config
    private int maxCardLocal = 1000; //Max amount of current cards
    /**
     * Removal check triggers above maxCardLocal * this percent, e.g. 1000 * 0.7 = 700 cards.
     */
    private float checkRemoveCardPercent = 0.7f; //Check to remove local if current > max * percent
    /**
     * Seconds, not milliseconds: 604800 = 7 * 24 * 60 * 60, one week.
     */
    private long timeRemovePoint = 604800; //Which time point cards can remove from local database
    /**
     * The check intervals here are in milliseconds, e.g. 5000 = 5s.
     */
    private int checkRequestTime = 5000; //Check request after 5s
    private int checkRemoveTime = 7000; //Check remove data from database after 7s
    private int checkUploadTime = 5000; //Check upload resources still in queue after 5s;
    private int checkActionTime = 5000; //Check actions still in queue after 5s;

    /**
     * Retry counts apply per failed upload or action send before giving up.
     */
    private int uploadRetry = 3; //Upload a time resource fail, default: 3 times
    private int actionRetry = 3; //Send actions fail, default: 3 times

    //Config request parameters
    protected boolean isRefresh = false;

    //Customer implement
    public abstract RemoteTaskData getData(); //Get all data all way

    /**
     * Used instead of getData when restricted to mobile networks.
     */
    public abstract RemoteTaskData getDataMobile(); //Get data only mobile

    public abstract RemoteTaskData getDataWifi(); //Get data only wifi


    /**
     * Turns a raw response body into ranking rows for the local database.
     */
    public abstract List<Ranking> parseData(String data);

    public abstract int getImageContentType();

    public abstract int getVideoContentType();

    //Upload image API
    public abstract RemoteTaskData getUploadImage(String url, int type, String key);

    public abstract RemoteTaskData getUploadVideo(String url, int type, String key);

    /**
     * Builds one request carrying pending uploads alongside the number of cards wanted.
     */
    public abstract RemoteTaskData getRequest(int numberRequest, String reason, List<UploadTaskData> uploads);

    /**
     * Called per finished upload request; the result is tied back by requestId.
     */
    public abstract UploadTaskData parseUploadData(int requestId, int responseCode, String data);

    public abstract List<Ranking> parseRequestData(int responseCode, String data);

    public abstract void uploadFileSuccess(String url, String key, String response);  //Upload single file success

    public abstract void uploadFileFail(String url, String response);  //Upload single file fail

    public abstract void uploadSuccess(int responseCode, String data, List<UploadTaskData> uploads);

    public abstract void uploadFail(String data, int responseCode);

    public abstract void progressUpload(String key, int progress);

    //Action handle
    public abstract RemoteTaskData getActionRequest(List<Action> actions);

    public abstract List<Ranking> parseActionData(String data);

    /**
     * Receives the urls of cards being removed so the client can drop related local files.
     */
    public abstract void removeData(List<String> url);

    //Getter and Setter
    public int getMaxCardLocal() {
        return maxCardLocal;
    }

    public void setMaxCardLocal(int maxCardLocal) {
        this.maxCardLocal = maxCardLocal;
    }

    public float getCheckRemoveCardPercent() {
        return checkRemoveCardPercent;
    }

    public void setCheckRemoveCardPercent(float checkRemoveCardPercent) {
        this.checkRemoveCardPercent = checkRemoveCardPercent;
    }

    public int getCheckRequestTime() {
        return checkRequestTime;
    }

    public void setCheckRequestTime(int checkRequestTime) {
        this.checkRequestTime = checkRequestTime;
    }

    public int getCheckActionTime() {
        return checkActionTime;
    }

    public void setCheckActionTime(int checkActionTime) {
        this.checkActionTime = checkActionTime;
    }

    public int getCheckRemoveTime() {
        return checkRemoveTime;
    }

    public int getCheckUploadTime() {
        return checkUploadTime;
    }

    public void setCheckUploadTime(int checkUploadTime) {
        this.checkUploadTime = checkUploadTime;
    }

    public void setCheckRemoveTime(int checkRemoveTime) {
        this.checkRemoveTime = checkRemoveTime;
    }

    public long getTimeRemovePoint() {
        return timeRemovePoint;
    }

    /**
     * Takes hours but stores seconds, e.g. 24 becomes 86400.
     */
    public void setTimeRemovePoint(int hour) {
        this.timeRemovePoint = hour * 60 * 60;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }

    public boolean getRefresh() {
        return isRefresh;
    }

    public int getUploadRetry() {
        return uploadRetry;
    }

    public void setUploadRetry(int uploadRetry) {
        this.uploadRetry = uploadRetry;
    }

    public int getActionRetry() {
        return actionRetry;
    }

    public void setActionRetry(int actionRetry) {
        this.actionRetry = actionRetry;
    }
}
