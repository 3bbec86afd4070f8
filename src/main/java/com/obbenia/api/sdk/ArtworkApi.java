package com.obbenia.api.sdk;

import com.bellarex.sdk.client.internal.response.RequestType;
import com.obbenia.api.sdk.internal.HttpMethod;
import com.obbenia.api.sdk.internal.network.RequestThread;
import com.obbenia.api.sdk.internal.network.UrlBuilder;
import com.obbenia.api.sdk.model.ArtworkModel;

/**
 * Requests for shared artworks. The callback runs on the thread that makes the request, which
 * needs a Looper.
 */
public class ArtworkApi {

    /**
     * Asks for the most popular artworks of the period, at most count of them, starting after the
     * page key (null for the first page).
     */
    public static void getPopularArtworkList(AuthConfig config, Period period, int count, String after,
                                             ListCallback<ArtworkModel> callback) {
        UrlBuilder url = new UrlBuilder("artworks", "popular");
        url.appendQuery("period", period.name().toLowerCase());
        url.appendQuery("count", String.valueOf(count));
        url.appendQuery("after", after);
        url.appendQuery("access_token", config.getAccessToken());
        new RequestThread(config.getContext(), url.build(), HttpMethod.GET, RequestType.POPULAR_ARTWORK_LIST, callback).start();
    }
}
