/*
 * Fetches one batch of ranking data over HTTP on a worker and reports the outcome through the
 * ITask callback. run picks a request description from ClientConfig by task type, and for
 * LONG_TERM by whether the network is wifi. It builds an OkHttp request through RequestConfig and
 * PoolHelper, runs it synchronously, and hands the parsed Ranking items to the callback. On a
 * tab's first load with refresh enabled, it also stores the ranking ids in CacheManager before
 * adding them. The finally block calls callback.complete after success and failure branches alike.
 */
package com.solvevia.pool.core.task;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solvevia.pool.core.ClientConfig;
import com.solvevia.pool.core.ITask;
import com.solvevia.pool.core.PoolData;
import com.solvevia.pool.core.base.BaseWorker;
import com.solvevia.pool.core.network.NetworkStatus;
import com.solvevia.pool.core.storage.CacheManager;
import com.solvevia.pool.core.storage.db.rank.Ranking;
import com.solvevia.pool.core.task.data.RemoteTaskData;
import com.solvevia.pool.util.PoolHelper;
import com.solvevia.pool.util.PoolLogger;
import com.solvevia.pool.util.RequestConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RemoteDataTask extends BaseWorker {
	private final String TAG = RemoteDataTask.class.getSimpleName();

	public enum RemoteType {
		SHORT_TERM,
		LONG_TERM,
	}

	private RemoteType type;
	private OkHttpClient client;
	private ClientConfig config;
	private CacheManager cacheManager;
	/**
	 * Tab index used as the CacheManager key for the first-load check and the stored id list, and
	 * passed to pullData.
	 */
	private int currentTab = 0;

	public RemoteDataTask(PoolData.TaskID id, @NonNull PoolData.TaskPriority taskPriority, @NonNull ITask callback
			, @NonNull RemoteType type, @NonNull OkHttpClient client, @NonNull ClientConfig config
			, @NonNull CacheManager cacheManager, int currentTab) {
		super(id, taskPriority, callback);
		this.type = type;
		this.client = client;
		this.config = config;
		this.cacheManager = cacheManager;
		this.currentTab = currentTab;
	}

	@Override
	public void run() {
		PoolLogger.i(TAG, "begin");
		try {
			String msgError = "";
			// Problems are collected in msgError, and any non-empty text ends the task with
			// fail(this, false); a missing network uses fail(this, true) instead.
			if(callback == null || client == null || config == null) {
				msgError += "\nNullPointException : callback, client, config";
			}

			if(!TextUtils.isEmpty(msgError)) {
				callback.fail(this, false);
				return;
			}

			RemoteTaskData requestData = null;
			NetworkStatus status = callback.getNetworkState();
			// SHORT_TERM always uses getData, while LONG_TERM chooses between the wifi and mobile
			// descriptions by the current network state.
			switch (this.type) {
				case SHORT_TERM:
					requestData = config.getData();
					break;
				case LONG_TERM:
					if (status.isWifi) {
						requestData = config.getDataWifi();
					} else {
						requestData = config.getDataMobile();
					}
					break;
				default:
					msgError += "\nType : undefine";
					break;
			}
			// A null description from ClientConfig is treated like the other setup errors and
			// stops the task before any request is built.
			if(requestData == null) {
				msgError += "\nNullPointException : client need return data[getData(), getDataWifi(), getDataMobile()]";
			}

			if(!TextUtils.isEmpty(msgError)) {
				callback.fail(this, false);
				return;
			}

			// Copies each RemoteTaskData field into the builder; paramString is left unset, so
			// only the params map carries parameters.
			RequestConfig requestConfig = new RequestConfig()
					.setType(requestData.requestType)
					.setUrl(requestData.url)
					.setHeaders(requestData.headers)
					.setJsonString(requestData.jsonData)
					.setParams(requestData.params)
					.setContent(requestData.binaryData);
			Request request = PoolHelper.createRequest(requestConfig);

			// The call is made only when a status exists and reports a connection.
			if (status != null && status.isConnected) {
				// remote
				try {
					PoolLogger.d(TAG, "Request url : " + request.url().uri().toString());
					// execute blocks until the response arrives, so this runs on the worker's own
					// thread.
					Response response = client.newCall(request).execute();
					if (response.isSuccessful()) {
						String result = PoolHelper.getResponseString(response);
						PoolLogger.d(TAG, "Request success : " + result);
						if (config != null) {
							List<Ranking> rankings = config.parseData(result);
							// A null or empty parse result is reported as noMoreData and nothing
							// is added.
							if (rankings != null && rankings.size() > 0) {

								// On a first load with refresh on, for example three rankings with
								// ids a, b and c, the list [a, b, c] replaces the tab's stored ids
								// and is pulled before the rankings are added.
								if (cacheManager.isRegisterFirstData(currentTab) && config.getRefresh()) {
									PoolLogger.d(TAG, "Request success first load, not ranking to client");
									ArrayList<String> ids = new ArrayList<>();
									if (rankings != null && rankings.size() > 0) {
										for (int i = 0; i < rankings.size(); i++) {
											ids.add(rankings.get(i).id);
										}
									}
									// dat lai id
									cacheManager.putListShowById(currentTab, ids);
									callback.pullData(currentTab, ids);
									callback.changeState();
								}
								// Rankings are added on both the first-load and the normal path.
								callback.localAddRank(this.id, rankings);

							} else {
								callback.noMoreData();
							}
						}
					} else {
						// For a non-success status, the response is closed before remoteFail is
						// reported.
						final int code = response.code();
						final String msg = response.message();
						PoolLogger.i(String.format("Request fail code[%s] with message : %s", code, msg));
						response.close();
						callback.remoteFail(this);
					}
				} catch (IOException e) {
					e.printStackTrace();
					callback.remoteFail(this);
				}
			} else {
				PoolLogger.w(TAG, "No network");
				callback.fail(this, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			callback.complete(this);
			PoolLogger.i(TAG, "end");
		}
	}
}
