/*
 * Delivers one API response to a caller's callback when run as a Runnable: either an error already
 * known before parsing, or a JSON string parsed according to its RequestType. The constructor that
 * was used decides which of the two listener fields is set. run then picks a ResponseParser method
 * by requestType, gets a SingleResult or ListResult, and passes its status, data or items, and
 * next-page key to the listener. When parsing throws JSONException, the failure helpers build an
 * ApiError from the static errorCode and errorMessage that ResponseParser records while reading
 * the status, so run must reset those before each parse. The status is passed on unchecked, and
 * the callback decides whether it means success.
 */
package com.bellarex.sdk.client.internal.response;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.ListCallback;
import com.obbenia.api.sdk.SingleCallback;
import com.obbenia.api.sdk.model.ApiModel;
import com.obbenia.api.sdk.model.ArtistModel;
import com.obbenia.api.sdk.model.ArtworkModel;
import com.obbenia.api.sdk.model.CollectionModel;
import com.obbenia.api.sdk.model.TagModel;

import org.json.JSONException;

/**
 * API のレスポンスを処理するタスク。
 */
public class ApiRequestTask implements Runnable {

    /** レスポンスの JSON 文字列。 */
    private String responseJson;
    /** リクエストタイプ */
    private RequestType requestType;
    /** エラーをキャッチした場合のエラー情報。 */
    private ApiError error = null;
    /** コールバック。Single 用リスナ */
    private SingleCallback<? extends ApiModel> singleListener = null;
    /** コールバック。List 用リスナ */
    private ListCallback<? extends ApiModel> listListener = null;

    /**
     * 事前にエラーが発生している場合のコンストラクタ。
     *
     * @param error エラー
     * @param listener リスナ
     */
    public ApiRequestTask(final ApiError error, final SingleCallback<? extends ApiModel> listener) {
        // requestType and responseJson stay null here, so run takes its error branch and never
        // reaches the switch.
        this.error = error;
        this.singleListener = listener;
    }

    /**
     * 事前にエラーが発生している場合のコンストラクタ。
     *
     * @param error エラー
     * @param listener リスナ
     */
    public ApiRequestTask(final ApiError error, final ListCallback<? extends ApiModel> listener) {
        // Works like the single form, but the error is later delivered through onListResult with
        // null items and a null next-page key.
        this.error = error;
        this.listListener = listener;
    }

    /**
     * Single の処理をするコンストラクタ。
     * @param responseJson レスポンスの JSON 文字列
     * @param requestType リクエストタイプ
     * @param listener リスナ
     */
    public ApiRequestTask(final String responseJson,
            final RequestType requestType,
            final SingleCallback<? extends ApiModel> listener) {

        // For single-object requests, requestType should be a constant whose isList is false,
        // because only those branches of run cast and call singleListener; listListener stays
        // null.
        this.responseJson = responseJson;
        this.requestType = requestType;
        this.singleListener = listener;
    }

    /**
     * List の処理をするコンストラクタ。
     * @param responseJson レスポンスの JSON 文字列
     * @param requestType リクエストタイプ
     * @param listener リスナ
     */
    public ApiRequestTask(final String responseJson,
            final RequestType requestType,
            final ListCallback<? extends ApiModel> listener) {

        // For list requests, requestType should be a constant whose isList is true, because only
        // those branches of run cast and call listListener.
        this.responseJson = responseJson;
        this.requestType = requestType;
        this.listListener = listener;
    }

    /**
     * 処理を行う。
     * 事前にエラーがある場合は、それをリスナに返す。<p>
     *
     * それ以外は JSON をパースし、SingleCallback の場合は onSingleResult に status と model を、
     * ListCallback の場合は onListResult に status とリスト、次ページの key を渡す。<p>
     *
     * 正常に取得できたか（ status が成功ステータス、 model が null でないか）
     * は後続の処理にて判定すること。<p>
     *
     * パースに失敗した場合は、エラーと null を渡す。
     */
    @Override
    public void run() {
        // 事前にエラーを補足していた場合、それをリターンとして返す
        if (error != null) {
            // The single listener is checked first, and a task holding neither listener does
            // nothing here.
            if (singleListener != null) {
                // Single の場合
                singleListener.onSingleResult(error, null);
            } else if (listListener != null) {
                // List の場合
                listListener.onListResult(error, null, null);
            }
        } else {
            // エラーでなければ JSON をパースし、データを設定する
            ResponseParser.errorCode = -1;
            // Resetting the shared static fields to -1 and an empty message before parsing lets
            // the failure helpers tell whether this parse reached the status fields; without the
            // reset, a code left over from an earlier response could be reported.
            ResponseParser.errorMessage = "";

            // A null requestType makes this switch throw NullPointerException. The error
            // constructors leave it null but never reach this branch.
            switch (requestType) {
            // Each case parses with the matching ResponseParser method and passes status and data
            // straight on, so an error code still arrives as a normal result:
            // {"code":404,"message":"m"} with no result field gives status 404 and null data.
            case ARTIST:
                try {
                    SingleResult<ArtistModel> result = ResponseParser.parseArtistResult(responseJson);
                    final SingleCallback<ArtistModel> listener =
                            (SingleCallback<ArtistModel>) singleListener;
                    // The cast is unchecked and relies on the constructor having been given a
                    // callback typed for ArtistModel.
                    listener.onSingleResult(result.getStatus(), result.getData());
                } catch (JSONException e) {
                    notifySingleFailure();
                }
                break;
            case ARTWORK:
                try {
                    SingleResult<ArtworkModel> result = ResponseParser.parseArtworkResult(responseJson);
                    final SingleCallback<ArtworkModel> listener = (SingleCallback<ArtworkModel>) singleListener;
                    listener.onSingleResult(result.getStatus(), result.getData());
                } catch (JSONException e) {
                    notifySingleFailure();
                }
                break;
            case COLLECTION:
                try {
                    SingleResult<CollectionModel> result = ResponseParser.parseCollectionResult(responseJson);
                    final SingleCallback<CollectionModel> listener = (SingleCallback<CollectionModel>) singleListener;
                    listener.onSingleResult(result.getStatus(), result.getData());
                } catch (JSONException e) {
                    notifySingleFailure();
                }
                break;
            // Creation responses use a parser that reads only collectionId and collectionName, so
            // the counts on this model are not set from the JSON.
            case NEW_COLLECTION:
                try {
                    SingleResult<CollectionModel> result = ResponseParser.parseNewCollectionResult(responseJson);
                    final SingleCallback<CollectionModel> listener = (SingleCallback<CollectionModel>) singleListener;
                    listener.onSingleResult(result.getStatus(), result.getData());
                } catch (JSONException e) {
                    notifySingleFailure();
                }
                break;
            case TAG:
                try {
                    final SingleResult<TagModel> result = ResponseParser.parseTagResult(responseJson);
                    final SingleCallback<TagModel> listener = (SingleCallback<TagModel>) singleListener;
                    listener.onSingleResult(result.getStatus(), result.getData());
                } catch (JSONException e) {
                    notifySingleFailure();
                }
                break;
            // List cases pass the items and the next-page key. The items are an empty list when
            // the response has no result. The key is null when there is no result or when the
            // pagination after value is the text null.
            case ARTIST_LIST:
                try {
                    final ListResult<ArtistModel> result = ResponseParser.parseArtistList(responseJson);
                    final ListCallback<ArtistModel> listener = (ListCallback<ArtistModel>) listListener;
                    listener.onListResult(result.getStatus(), result.getItems(), result.getNextPage());
                } catch (JSONException e) {
                    notifyListFailure();
                }
                break;
            case ARTWORK_LIST:
            // Popular artworks share the artwork list format and parser.
            case POPULAR_ARTWORK_LIST:
                try {
                    final ListResult<ArtworkModel> result = ResponseParser.parseArtworkList(responseJson);
                    final ListCallback<ArtworkModel> listener = (ListCallback<ArtworkModel>) listListener;
                    listener.onListResult(result.getStatus(), result.getItems(), result.getNextPage());
                } catch (JSONException e) {
                    notifyListFailure();
                }
                break;
            case COLLECTION_LIST:
                try {
                    final ListResult<CollectionModel> result = ResponseParser.parseCollectionList(responseJson);
                    final ListCallback<CollectionModel> listener = (ListCallback<CollectionModel>) listListener;
                    listener.onListResult(result.getStatus(), result.getItems(), result.getNextPage());
                } catch (JSONException e) {
                    notifyListFailure();
                }
                break;
            case TAG_LIST:
                try {
                    final ListResult<TagModel> result = ResponseParser.parseTagList(responseJson);
                    final ListCallback<TagModel> listener = (ListCallback<TagModel>) listListener;
                    listener.onListResult(result.getStatus(), result.getItems(), result.getNextPage());
                } catch (JSONException e) {
                    notifyListFailure();
                }
                break;
            // Every RequestType constant has its own case, so only a constant added later would
            // reach here, and then no callback is called.
            default:
                break;
            }
        }
    }

    /**
     * パース処理でエラーとなった時に Listener に返す処理。（Single のみ）
     * 内部的には ResponseParser の値を見て、ステータスエラー ( ステータスコードが -1 以外 ) の場合には
     * 該当するエラーメッセージを返す。
     * それ以外は一般エラーを返す。
     */
    private void notifySingleFailure() {
        // A code other than -1 means the status was read before the exception, for example code 0
        // followed by a missing field inside result, and the server's code and message are
        // reported. A malformed string or a missing code leaves -1, and so does a server code of
        // exactly -1.
        if (ResponseParser.errorCode != -1) {
            final ApiError error = new ApiError(ResponseParser.errorCode, ResponseParser.errorMessage);
            final SingleCallback<ApiModel> listener = (SingleCallback<ApiModel>) singleListener;
            listener.onSingleResult(error, null);
        } else {
            // General Error
            final ApiError error = new ApiError(
                    1000, "The internal server error occurred.");
            final SingleCallback<ApiModel> listener = (SingleCallback<ApiModel>) singleListener;
            listener.onSingleResult(error, null);
        }
    }

    /**
     * パース処理でエラーとなった時に Listener に返す処理。（List のみ）
     * 内部的には ResponseParser の値を見て、ステータスエラー ( ステータスコードが -1 以外 ) の場合には
     * 該当するエラーメッセージを返す。
     * それ以外は一般エラーを返す。
     */
    private void notifyListFailure() {
        // Follows the same rule as notifySingleFailure, delivered through onListResult with null
        // items and a null next-page key.
        if (ResponseParser.errorCode != -1) {
            final ApiError error = new ApiError(ResponseParser.errorCode, ResponseParser.errorMessage);
            final ListCallback<ApiModel> listener = (ListCallback<ApiModel>) listListener;
            listener.onListResult(error, null, null);
        } else {
            // General Error
            final ApiError error = new ApiError(
                    1000, "The internal server error occurred.");
            final ListCallback<ApiModel> listener = (ListCallback<ApiModel>) listListener;
            listener.onListResult(error, null, null);
        }
    }
}
