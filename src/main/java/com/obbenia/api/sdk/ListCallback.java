package com.obbenia.api.sdk;

import com.obbenia.api.sdk.model.ApiModel;

import java.util.List;

/**
 * Receives the result of a list request: the items (null when the request failed) and the key of
 * the next page (null on the last page).
 */
public interface ListCallback<E extends ApiModel> {

    void onListResult(ApiError error, List<E> items, String nextPage);
}
