/*
 * Runs one SDK request off the calling thread and delivers its result back through a Handler as an
 * ApiRequestTask. The error-only constructors carry a prepared ApiError, which run posts without
 * touching the network. The others carry a URL and method, and run calls HttpClient with the app's
 * key hash. requestType.isList picks whether the list callback or the single-model callback gets
 * the task, so it must match the callback the constructor stored.
 */
package com.obbenia.api.sdk.internal.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.ListCallback;
import com.obbenia.api.sdk.SingleCallback;
import com.obbenia.api.sdk.internal.HttpMethod;
import com.bellarex.sdk.client.internal.response.ApiRequestTask;
import com.bellarex.sdk.client.internal.response.RequestType;
import com.obbenia.api.sdk.model.ApiModel;
import com.obbenia.api.sdk.model.ArtworkModel;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public class RequestThread extends Thread {

    private Context context;
    private ApiError error;
    private Uri fileUri;
    private String jsonBody;
    private String url;
    private ArtworkModel model = null;
    private HttpMethod method;
    /**
     * Created in each constructor, so it posts onto the looper of the thread that builds the
     * request; that thread must have a Looper.
     */
    private Handler handler;

    // Callbacks
    private RequestType requestType;
    private SingleCallback<? extends ApiModel> listener;
    private ListCallback<? extends ApiModel> modelListener;

    // Constructor for a request that only reports the given error.
    public RequestThread(Context context, ApiError error, RequestType requestType, ListCallback<? extends ApiModel> listener) {
        this.context = context;
        this.error = error;
        this.requestType = requestType;
        this.modelListener = listener;
        handler = new Handler();
    }

    // Constructor for real request.
    public RequestThread(Context context, String url, HttpMethod method, RequestType requestType, ListCallback<? extends ApiModel> listener) {
        this.context = context;
        this.url = url;
        this.method = method;
        this.requestType = requestType;
        this.modelListener = listener;
        handler = new Handler();
    }

    // Constructor for a request that only reports the given error to a single-model callback.
    public RequestThread(Context context, ApiError error, RequestType requestType, SingleCallback<? extends ApiModel> listener) {
        this.context = context;
        this.error = error;
        this.requestType = requestType;
        this.listener = listener;
        handler = new Handler();
    }

    // Constructor for real request for one model. A POST sends model and fileUri as multipart
    // when model is set, and jsonBody as JSON otherwise.
    public RequestThread(Context context, String url, HttpMethod method, String jsonBody, ArtworkModel model, Uri fileUri,
                         RequestType requestType, SingleCallback<? extends ApiModel> listener) {
        // The cast picks the single-callback error constructor, which sets the callback and
        // handler. error stays null, so run performs the request.
        this(context, (ApiError) null, requestType, listener);
        this.url = url;
        this.method = method;
        this.jsonBody = jsonBody;
        this.model = model;
        this.fileUri = fileUri;
    }

    @Override
    public void run() {
        if (error != null) {
            postError(error);

        } else {
            try {
                String responseJson = null;
                String key = HttpClient.getKeyHash(context);

                if (method == HttpMethod.GET) {
                    // GET
                    responseJson = HttpClient.get(url, key);
                } else if (method == HttpMethod.POST) {
                    // Multipart POST
                    if (model != null) {
                        responseJson = HttpClient.postMultipart(url, model, fileUri, key);

                    } else {
                        // JSON POST
                        responseJson = HttpClient.postJson(url, jsonBody, key);
                    }
                }

                // The response string is handed over with the request type, and isList decides
                // which callback receives it.
                if (requestType.isList()) {
                    handler.post(new ApiRequestTask(responseJson, requestType, modelListener));
                } else {
                    handler.post(new ApiRequestTask(responseJson, requestType, listener));
                }

            } catch (JSONException e) {
                // Failures become fixed codes: 1000 for JSON errors while building a body, 9001
                // for timeouts and 9000 for other I/O. SocketTimeoutException is an IOException,
                // so its catch must come before the IOException catch or the compiler rejects it
                // as unreachable.
                postError(new ApiError(1000, "The internal server error occurred."));

            } catch (SocketTimeoutException e) {
                postError(new ApiError(9001, "The timeout is exceeded."));

            } catch (IOException e) {
                postError(new ApiError(9000, "The network connection error occurred."));
            }
        }
    }

    /**
     * Uses the same isList choice as a successful result, so errors reach the same callback.
     */
    private void postError(ApiError error) {
        if (requestType.isList()) {
            handler.post(new ApiRequestTask(error, modelListener));
        } else {
            handler.post(new ApiRequestTask(error, listener));
        }
    }
}
