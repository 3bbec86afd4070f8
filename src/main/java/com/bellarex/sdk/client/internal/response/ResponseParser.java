package com.bellarex.sdk.client.internal.response;

import com.obbenia.api.sdk.model.ArtistModel;
import com.obbenia.api.sdk.model.ArtworkModel;
import com.obbenia.api.sdk.model.CollectionModel;
import com.obbenia.api.sdk.model.ApiModel;
import com.obbenia.api.sdk.model.TagModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取得した JSON のパースをするクラス。
 */
public class ResponseParser {

    /** エラーコード。 */
    static int errorCode;

    /** エラーメッセージ。 */
    static String errorMessage;

    /**
     * ユーザ詳細を読み込む。
     *
     * @param json JSON 文字列
     * @return ユーザ詳細
     * @throws JSONException JSON
     */
    static SingleResult<ArtistModel> parseArtistResult(final String json) throws JSONException {
        // Status is read before "result", so a failure inside "result" still leaves errorCode and
        // errorMessage set for ApiRequestTask. Without a "result" key, data stays null and only
        // the status is returned.
        final JSONObject obj = new JSONObject(json);
        final SingleResult<ArtistModel> res = new SingleResult<ArtistModel>();

        // ステータスの読み込み
        readStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            // getJSONObject throws JSONException when "result" is not an object, e.g. a JSON null.
            final ArtistModel model = parseArtist(obj.getJSONObject("result"));
            res.setDataFrom(model);
        }

        return res;
    }

    /**
     * 作品詳細を読み込む。
     *
     * @param json JSON 文字列
     * @return 作品詳細
     * @throws JSONException JSON
     */
    static SingleResult<ArtworkModel> parseArtworkResult(final String json) throws JSONException {
        // Same order as parseArtistResult: status first, then data only when "result" exists.
        final JSONObject obj = new JSONObject(json);
        final SingleResult<ArtworkModel> res = new SingleResult<ArtworkModel>();

        // ステータスの読み込み
        readStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final ArtworkModel model = parseArtwork(obj.getJSONObject("result"));
            res.setDataFrom(model);
        }

        return res;
    }

    /**
     * コレクション詳細を読み込む。
     *
     * @param json JSON 文字列
     * @return コレクション詳細
     * @throws JSONException JSON
     */
    static SingleResult<CollectionModel> parseCollectionResult(final String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        final SingleResult<CollectionModel> res = new SingleResult<CollectionModel>();

        // ステータスの読み込み
        readStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final CollectionModel model = parseCollection(obj.getJSONObject("result"));
            res.setDataFrom(model);
        }

        return res;
    }

    /**
     * コレクション作成を読み込む。
     *
     * @param json JSON 文字列
     * @return コレクション作成
     * @throws JSONException JSON
     */
    static SingleResult<CollectionModel> parseNewCollectionResult(final String json) throws JSONException {
        // Same order as parseArtistResult, but it uses parseNewCollection, which reads fewer keys.
        final JSONObject obj = new JSONObject(json);
        final SingleResult<CollectionModel> res = new SingleResult<CollectionModel>();

        // ステータスの読み込み
        readStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final CollectionModel model = parseNewCollection(obj.getJSONObject("result"));
            res.setDataFrom(model);
        }

        return res;
    }

    /**
     * タグ詳細を読み込む。
     *
     * @param json JSON 文字列
     * @return タグ詳細
     * @throws JSONException JSON
     */
    static SingleResult<TagModel> parseTagResult(final String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        final SingleResult<TagModel> res = new SingleResult<TagModel>();

        // ステータスの読み込み
        readStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final TagModel model = parseTag(obj.getJSONObject("result"));
            res.setDataFrom(model);
        }

        return res;
    }

    /**
     * ユーザのリストを読み込む。
     *
     * @param json JSON 文字列
     * @return ユーザのリスト
     * @throws JSONException JSON
     */
    static ListResult<ArtistModel> parseArtistList(final String json) throws JSONException {
        // "code" and "message" are read before anything else. Inside "result", both "artistList"
        // and "pagination" are required, and a missing one throws JSONException.
        final JSONObject obj = new JSONObject(json);
        final ListResult<ArtistModel> res = new ListResult<ArtistModel>();

        // ステータスの読み込み
        readListStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final JSONObject resultObj = obj.getJSONObject("result");

            // リストの構築
            final JSONArray arr = resultObj.getJSONArray("artistList");
            final int size = arr.length();
            // One malformed element aborts the whole list; no partial list is returned.
            for (int i = 0; i < size; i++) {
                // Artist の取得
                final ArtistModel item = parseArtist(arr.getJSONObject(i));
                res.addItem(item);
            }

            // Next page の取得の準備
            readPagination(resultObj, res);
        }

        return res;
    }

    /**
     * 作品のリストを読み込む。
     *
     * @param json JSON 文字列
     * @return 作品のリスト
     * @throws JSONException JSON
     */
    static ListResult<ArtworkModel> parseArtworkList(final String json) throws JSONException {
        // Same layout as parseArtistList, with the array under "artworkList".
        final JSONObject obj = new JSONObject(json);
        final ListResult<ArtworkModel> res = new ListResult<ArtworkModel>();

        // ステータスの読み込み
        readListStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final JSONObject resultObj = obj.getJSONObject("result");

            // リストの構築
            final JSONArray arr = resultObj.getJSONArray("artworkList");
            final int size = arr.length();
            for (int i = 0; i < size; i++) {
                // Artwork の取得
                final ArtworkModel item = parseArtwork(arr.getJSONObject(i));
                res.addItem(item);
            }

            // Next page の取得の準備
            readPagination(resultObj, res);
        }

        return res;
    }

    /**
     * コレクションのリストを読み込む。
     *
     * @param json JSON 文字列
     * @return コレクションのリスト
     * @throws JSONException JSON
     */
    static ListResult<CollectionModel> parseCollectionList(final String json) throws JSONException {
        // Same layout as parseArtistList, with the array under "collectionList".
        final JSONObject obj = new JSONObject(json);
        final ListResult<CollectionModel> res = new ListResult<CollectionModel>();

        // ステータスの読み込み
        readListStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final JSONObject resultObj = obj.getJSONObject("result");

            // リストの構築
            final JSONArray arr = resultObj.getJSONArray("collectionList");
            final int size = arr.length();
            for (int i = 0; i < size; i++) {
                // Collection の取得
                final CollectionModel item = parseCollection(arr.getJSONObject(i));
                res.addItem(item);
            }

            // Next page の取得の準備
            readPagination(resultObj, res);
        }

        return res;
    }

    /**
     * タグのリストを読み込む。
     *
     * @param json JSON 文字列
     * @return タグのリスト
     * @throws JSONException JSON
     */
    static ListResult<TagModel> parseTagList(final String json) throws JSONException {
        // Same layout as parseArtistList, with the array under "tagList".
        final JSONObject obj = new JSONObject(json);
        final ListResult<TagModel> res = new ListResult<TagModel>();

        // ステータスの読み込み
        readListStatus(obj, res);

        // result ローカルへの保存
        if (obj.has("result")) {
            final JSONObject resultObj = obj.getJSONObject("result");

            // リストの構築
            final JSONArray arr = resultObj.getJSONArray("tagList");
            final int size = arr.length();
            for (int i = 0; i < size; i++) {
                // Tag の取得
                final TagModel item = parseTag(arr.getJSONObject(i));
                res.addItem(item);
            }

            // Next page の取得の準備
            readPagination(resultObj, res);
        }

        return res;
    }

    /**
     * ユーザをパースする。
     *
     * @param artistObj JSON オブジェクト
     * @return ユーザ
     * @throws JSONException JSON
     */
    private static ArtistModel parseArtist(final JSONObject artistObj) throws JSONException {
        final ArtistModel res = new ArtistModel();
        // Every key is required; a missing one throws JSONException, so one absent field fails the
        // whole item.
        res.setUserId(artistObj.getString("userId"));
        res.setUserName(artistObj.getString("userName"));
        res.setDescription(artistObj.getString("description"));
        res.setUserImageUrl(artistObj.getString("userImageUrl"));
        res.setPostCount(artistObj.getInt("postCount"));
        res.setRepostCount(artistObj.getInt("repostCount"));
        res.setRepostedCount(artistObj.getInt("repostedCount"));
        res.setFavoritedCount(artistObj.getInt("favoritedCount"));
        res.setFollowerCount(artistObj.getInt("followerCount"));
        res.setFollowingCount(artistObj.getInt("followingCount"));

        return res;
    }

    /**
     * 作品をパースする。
     *
     * @param artworkObj JSON オブジェクト
     * @return 作品
     * @throws JSONException JSON
     */
    private static ArtworkModel parseArtwork(final JSONObject artworkObj) throws JSONException {
        final ArtworkModel res = new ArtworkModel();
        res.setArtworkId(artworkObj.getString("artworkId"));
        res.setTitle(artworkObj.getString("title"));
        res.setDescription(artworkObj.getString("description"));
        res.setUserId(artworkObj.getString("userId"));
        res.setUserName(artworkObj.getString("userName"));
        res.setOrigUserId(artworkObj.getString("origUserId"));
        res.setOrigArtworkId(artworkObj.getString("origArtworkId"));
        res.setFavoriteCount(artworkObj.getInt("favoriteCount"));
        res.setCollectionId(artworkObj.getString("collectionId"));
        // imageRatio is read as a double.
        res.setImageRatio(artworkObj.getDouble("imageRatio"));

        // 画像URLを設定
        // 拡張子付きの url と medium / large の url を設定
        res.setFileName(artworkObj.getString("fileUrl")
                + "." + artworkObj.getString("fileType"));
        final String fileUrl = artworkObj.getString("fileUrl");
        res.setMediumUrl(fileUrl + "_medium");
        res.setLargeUrl(fileUrl + "_large");

        return res;
    }

    /**
     * コレクションをパースする。
     *
     * @param collectionObj JSON オブジェクト
     * @return コレクション
     * @throws JSONException JSON
     */
    private static CollectionModel parseCollection(final JSONObject collectionObj) throws JSONException {
        final CollectionModel res = new CollectionModel();
        res.setCollectionId(collectionObj.getString("collectionId"));
        res.setCollectionName(collectionObj.getString("collectionName"));
        res.setArtworkCount(collectionObj.getInt("artworkCount"));
        res.setFollowerCount(collectionObj.getInt("followerCount"));

        return res;
    }

    /**
     * 新しくコレクションをパースする。
     *
     * @param collectionObj JSON オブジェクト
     * @return コレクション
     * @throws JSONException JSON
     */
    private static CollectionModel parseNewCollection(final JSONObject collectionObj) throws JSONException {
        // Only id and name are read, so the artwork and follower counts keep whatever values a new
        // CollectionModel starts with.
        final CollectionModel res = new CollectionModel();
        res.setCollectionId(collectionObj.getString("collectionId"));
        res.setCollectionName(collectionObj.getString("collectionName"));

        return res;
    }

    /**
     * タグをパースする。
     *
     * @param tagObj JSON オブジェクト
     * @return タグ
     * @throws JSONException JSON
     */
    private static TagModel parseTag(final JSONObject tagObj) throws JSONException {
        final TagModel res = new TagModel();
        res.setTagId(tagObj.getString("tagId"));
        res.setTagName(tagObj.getString("tagName"));
        res.setArtworkCount(tagObj.getInt("artworkCount"));

        return res;
    }

    /**
     * ページングの情報を読み込む。
     *
     * @param resultObj JSON オブジェクト
     * @param res リスト
     * @throws JSONException JSON
     */
    private static void readPagination(final JSONObject resultObj, final ListResult<? extends ApiModel> res)
            throws JSONException {
        // "pagination" and its "after" key are both required, even on the last page.
        final JSONObject paginationObj = resultObj.getJSONObject("pagination");

        final String key = new String(paginationObj.getString("after"));
        // The literal text "null" means there is no next page, so nextPage is left unset.
        if (!key.equals("null")) {
            res.setNextPage(key);
        }
    }

    /**
     * ステータスを読み込む。
     *
     * @param obj JSON オブジェクト
     * @param res 単一結果
     * @param <E> モデル
     * @throws JSONException JSON
     */
    private static <E extends ApiModel> void readStatus(final JSONObject obj, final SingleResult<E> res)
            throws JSONException {
        // These static fields are written before the status is stored, so ApiRequestTask can
        // report them after a later parse failure. If "code" is present but "message" is missing,
        // errorCode is already set and errorMessage keeps its previous value.
        errorCode = obj.getInt("code");
        errorMessage = obj.getString("message");

        res.setStatus(errorCode, errorMessage);
    }

    /**
     * ステータスを読み込む。
     *
     * @param obj JSON オブジェクト
     * @param res リスト結果
     * @param <E> モデル
     * @throws JSONException JSON
     */
    private static <E extends ApiModel> void readListStatus(final JSONObject obj, final ListResult<E> res)
            throws JSONException {
        // Same effect on errorCode and errorMessage as readStatus, applied to a ListResult.
        errorCode = obj.getInt("code");
        errorMessage = obj.getString("message");

        res.setStatus(errorCode, errorMessage);
    }
}
