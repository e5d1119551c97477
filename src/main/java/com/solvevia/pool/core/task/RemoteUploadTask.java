/*
 * Background worker that drains the upload queue: run loads the pending image and video uploads,
 * passes each to send, then marks FAIL on every upload that getFails returns for the retry limit.
 * send posts each local file that has no link yet and saves the growing link list after every
 * success, so a later pass resumes where it stopped. On the first file failure it raises the retry
 * count and leaves the upload pending. Once every file has a link, an optional follow-up request
 * is sent and the upload is marked complete, while the callback hears of file results, progress,
 * returned ranks and the end of run.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;

import com.solvevia.pool.core.ClientConfig;
import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.storage.db.LanguageConverter;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.storage.db.upload.Upload;
import com.solvevia.pool.core.storage.db.upload.UploadDAO;
import com.solvevia.pool.core.task.data.RemoteTaskData;
import com.solvevia.pool.core.task.data.UploadTaskData;
import com.solvevia.pool.util.PoolHelper;
import com.solvevia.pool.util.PoolLogger;
import com.solvevia.pool.util.RequestConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Sends the local files of the pending uploads, stores the link of each, then sends the upload's
 * request when it needs one. A file is keyed by its local path: that path is the key of every
 * upload callback, and the url of a file not yet sent.
 */
public class RemoteUploadTask extends BaseWorker {

    private final String TAG = RemoteUploadTask.class.getSimpleName();

    private OkHttpClient client;
    private ClientConfig config;
    private UploadDAO uploadDAO;
    /**
     * Serializes the link list into the stored column form used by updateLinkById.
     */
    private final LanguageConverter converter = new LanguageConverter();

    public RemoteUploadTask(PoolData.TaskID id,
                            @NonNull PoolData.TaskPriority taskPriority,
                            @NonNull ITask callback,
                            @NonNull OkHttpClient client,
                            @NonNull ClientConfig config,
                            @NonNull UploadDAO uploadDAO) {
        super(id, taskPriority, callback);
        this.client = client;
        this.config = config;
        this.uploadDAO = uploadDAO;
    }

    @Override
    public void run() {
        PoolLogger.i(TAG, "begin");
        // Any exception, including an IOException thrown out of send, ends the pass over the
        // remaining uploads and is only printed; the finally block still reports completion.
        try {
            List<Integer> status = Collections.singletonList(Upload.UploadStatus.PENDING.ordinal());
            List<Integer> types = Arrays.asList(config.getImageContentType(), config.getVideoContentType());
            for (Upload upload : uploadDAO.getByStatus(status, config.getUploadRetry(), types)) {
                send(upload);
            }

            // Uploads whose files failed up to the limit are given up.
            for (Upload fail : uploadDAO.getFails(status, config.getUploadRetry())) {
                uploadDAO.updateStatusById(fail.id, Upload.UploadStatus.FAIL.ordinal());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.complete(this);
            PoolLogger.i(TAG, "end");
        }
    }

    private void send(Upload upload) throws IOException {
        // Works on a copy, so links added during this pass do not alter upload.link; when no links
        // are stored, it starts from an empty list.
        List<UploadTaskData> links = upload.link != null ? new ArrayList<>(upload.link) : new ArrayList<UploadTaskData>();
        for (String local : upload.local) {
            // Files whose path already has a link were sent on an earlier pass and are skipped.
            if (isSent(links, local)) {
                continue;
            }
            RemoteTaskData data = upload.type == config.getVideoContentType()
                    ? config.getUploadVideo(local, upload.uploadType, local)
                    : config.getUploadImage(local, upload.uploadType, local);
            String body = null;
            UploadTaskData link = null;
            try {
                RequestConfig requestConfig = new RequestConfig()
                        .setType(data.requestType)
                        .setUrl(data.url)
                        .setHeaders(data.headers)
                        .setParams(data.params)
                        .setParamString(new File(local).getName())
                        .setContent(Files.readAllBytes(new File(local).toPath()));
                Response response = client.newCall(PoolHelper.createRequest(requestConfig)).execute();
                body = PoolHelper.getResponseString(response);
                link = config.parseUploadData(upload.id, response.code(), body);
            } catch (IOException e) {
                // A read or network failure keeps its text as the body passed to the fail
                // callback, and leaves link null.
                body = e.toString();
            }

            if (link == null) {
                PoolLogger.w(TAG, String.format("upload[%s] file %s fail", upload.id, local));
                // The count is the loaded retryCount plus one; returning here leaves the status
                // PENDING, so the remaining files wait for the next pass.
                uploadDAO.updateRetryById(upload.id, upload.retryCount + 1);
                callback.uploadFileFail(local, body);
                return;
            }
            // Tagging the link with its path is what lets isSent recognize this file on a later
            // pass.
            link.local = local;
            links.add(link);
            // The whole list is stored after each file, so links already gained survive a failure
            // on a later file.
            uploadDAO.updateLinkById(upload.id, converter.uploadTaskDatasStore(links));
            callback.uploadSuccess(local, link.link, body);
            // The count includes links from earlier passes; with integer division, three files
            // report 33, 66 and 100.
            callback.progressUpload(local, links.size() * 100 / upload.local.size());
        }

        if (upload.isNeedRequest) {
            // Asks one card back for each file when the request ranks; the reason is the card.
            RemoteTaskData data = config.getRequest(upload.isRankRequest ? links.size() : 0, upload.cardId, links);
            RequestConfig requestConfig = new RequestConfig()
                    .setType(data.requestType)
                    .setUrl(data.url)
                    .setHeaders(data.headers)
                    .setJsonString(data.jsonData)
                    .setParams(data.params)
                    .setContent(data.binaryData);
            // An IOException here escapes send, so the status update below is not reached and the
            // upload stays PENDING for the next pass.
            Response response = client.newCall(PoolHelper.createRequest(requestConfig)).execute();
            String body = PoolHelper.getResponseString(response);
            // A non-2xx answer goes to uploadFail, after which the upload is still marked COMPLETE
            // below.
            if (response.isSuccessful()) {
                config.uploadSuccess(response.code(), body, links);
                List<Ranking> rankings = upload.isRankRequest ? config.parseRequestData(response.code(), body) : null;
                if (rankings != null && rankings.size() > 0) {
                    // Only a non-empty list is handed on, tagged with this task's id.
                    callback.localAddRank(this.id, rankings);
                }
            } else {
                config.uploadFail(body, response.code());
            }
        }
        uploadDAO.updateStatusById(upload.id, Upload.UploadStatus.COMPLETE.ordinal());
    }

    /**
     * Scans the links one by one comparing paths; local is the receiver of equals, so a link with
     * no local path never matches.
     */
    private boolean isSent(List<UploadTaskData> links, String local) {
        for (UploadTaskData link : links) {
            if (local.equals(link.local)) {
                return true;
            }
        }
        return false;
    }
}
