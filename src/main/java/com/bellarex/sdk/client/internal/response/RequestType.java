package com.bellarex.sdk.client.internal.response;

/**
 * リクエストのパターンを表す ENUM。
 * レスポンス処理の実装時に必要。<p>
 * list フラグは、List 取得かそうでないのかのフラグ。
 */
public enum RequestType {

    /** ユーザ詳細の取得。 */
    ARTIST(false),
    /** 作品詳細の取得。 */
    ARTWORK(false),
    /** コレクション詳細の取得。 */
    COLLECTION(false),
    /** コレクションの作成。 */
    NEW_COLLECTION(false),
    /** タグ詳細の取得。 */
    TAG(false),
    /** ユーザリストの取得。 */
    ARTIST_LIST(true),
    /** 作品リストの取得。 */
    ARTWORK_LIST(true),
    /** コレクションリストの取得。 */
    COLLECTION_LIST(true),
    /** タグリストの取得。 */
    TAG_LIST(true),
    /** 人気作品のリストの取得。 */
    POPULAR_ARTWORK_LIST(true);


    /** リストかどうかのフラグ。 */
    private boolean list;

    /**
     * コンストラクタ。
     *
     * @param list リストかどうかのフラグ
     */
    private RequestType(final boolean list) {
        // true exactly for the *_LIST constants. ApiRequestTask pairs those with a ListCallback
        // and the rest with a SingleCallback, choosing by the constant itself.
        this.list = list;
    }

    /**
     * リストかどうかの判定をする。
     * @return リストかどうか
     */
    public boolean isList() {
        return this.list;
    }
}
