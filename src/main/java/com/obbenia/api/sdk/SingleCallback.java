package com.obbenia.api.sdk;

import com.obbenia.api.sdk.model.ApiModel;

/**
 * Receives the result of a request for one model; the model is null when the request failed.
 */
public interface SingleCallback<E extends ApiModel> {

    void onSingleResult(ApiError error, E result);
}
