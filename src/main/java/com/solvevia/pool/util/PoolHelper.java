/*
 * Static helpers used by the workers: a base-2 logarithm, network and error checks, the
 * pending-action query, and conversion of a RequestConfig into an OkHttp Request and of a Response
 * into its body text. createRequest chooses the body from the config's type: multipart for the
 * form and upload types, a url-encoded form, JSON, raw bytes or PUT, and a GET with query
 * parameters for any other type.
 */
package com.solvevia.pool.util;

import android.text.TextUtils;

import com.solvevia.pool.core.network.NetworkStatus;
import com.solvevia.pool.core.storage.db.action.Action;
import com.solvevia.pool.core.storage.db.action.ActionDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Helpers shared by the workers
 */
public class PoolHelper {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");

    /**
     * Uses the change of base: log2(8) is 3; 0 gives negative infinity and a negative value gives
     * NaN.
     */
    public static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public static boolean isValidNetwork(NetworkStatus status) {
        // A null status counts as no network.
        return status != null && status.isConnected;
    }

    /**
     * True when no error was collected
     */
    public static boolean isValidMsgError(String msgError) {
        return TextUtils.isEmpty(msgError);
    }

    /**
     * Pending actions of every type still under the retry limit
     */
    public static List<Action> getValidAction(ActionDAO actionDAO, int retryLimit) {
        List<Integer> status = new ArrayList<>();
        status.add(Action.ActionStatus.PENDING.ordinal());
        List<Integer> types = new ArrayList<>();
        // Every ActionType ordinal is included, so a new enum constant is queried without changing
        // this code.
        for (Action.ActionType type : Action.ActionType.values()) {
            types.add(type.ordinal());
        }
        return actionDAO.getByStatus(status, types, retryLimit);
    }

    public static Request createRequest(RequestConfig config) {
        Request.Builder builder = new Request.Builder();
        if (config.headers != null) {
            for (Map.Entry<String, String> header : config.headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }

        switch (config.type) {
            case POST_FORM:
            case UPLOAD:
            case UPLOAD_FILE:
                // The multipart build throws when no part was added, so params or content must be
                // present.
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                if (config.params != null) {
                    for (Map.Entry<String, String> param : config.params.entrySet()) {
                        multipart.addFormDataPart(param.getKey(), param.getValue());
                    }
                }
                if (config.content != null) {
                    // The file part is named "file" and uses paramString as its file name, or
                    // "file" when none is set.
                    multipart.addFormDataPart("file", config.paramString != null ? config.paramString : "file",
                            RequestBody.create(BINARY, config.content));
                }
                return builder.url(config.url).post(multipart.build()).build();
            case POST_WWW_FORM:
                FormBody.Builder form = new FormBody.Builder();
                if (config.params != null) {
                    for (Map.Entry<String, String> param : config.params.entrySet()) {
                        form.add(param.getKey(), param.getValue());
                    }
                }
                return builder.url(config.url).post(form.build()).build();
            case POST_JSON:
            case JSON:
                // A null jsonString sends an empty JSON body instead of failing.
                return builder.url(config.url).post(RequestBody.create(JSON, config.jsonString != null ? config.jsonString : "")).build();
            case BINARY:
                return builder.url(config.url).post(RequestBody.create(BINARY, config.content != null ? config.content : new byte[0])).build();
            case PUT:
                // Raw content takes precedence; JSON is sent only when content is null.
                RequestBody put = config.content != null ? RequestBody.create(BINARY, config.content)
                        : RequestBody.create(JSON, config.jsonString != null ? config.jsonString : "");
                return builder.url(config.url).put(put).build();
            default:
                // HttpUrl.get throws IllegalArgumentException on a malformed url; params become
                // query parameters of the GET.
                HttpUrl.Builder url = HttpUrl.get(config.url).newBuilder();
                if (config.params != null) {
                    for (Map.Entry<String, String> param : config.params.entrySet()) {
                        url.addQueryParameter(param.getKey(), param.getValue());
                    }
                }
                return builder.url(url.build()).get().build();
        }
    }

    public static String getResponseString(Response response) throws IOException {
        ResponseBody body = response.body();
        // string() reads the whole body and closes it, so the body cannot be read again; a
        // response without a body gives null.
        return body != null ? body.string() : null;
    }
}
