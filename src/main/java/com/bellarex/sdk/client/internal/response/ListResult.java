package com.bellarex.sdk.client.internal.response;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.model.ApiModel;

import java.util.ArrayList;

/**
 * リストを保持するクラス。<p>
 */
class ListResult<E extends ApiModel> {

    /** ステータス。 */
    private ApiError status = null;
    /** データ。 */
    private ArrayList<E> items = null;
    /** ページング情報。 */
    private String nextPage = null;

    /** コンストラクタ。 */
    public ListResult() {
        // items starts empty, so getItems never returns null, even without "result".
        items = new ArrayList<E>();
    }

    /**
     * ステータスを設定する。
     *
     * @param code ステータスコード
     * @param message エラーメッセージ
     */
    void setStatus(final int code, final String message) {
        status = new ApiError(code, message);
    }

    /**
     * ステータスを取得する。
     * @return ステータス
     */
    ApiError getStatus() {
        return status;
    }

    /**
     * 要素を取得する。
     * @return 要素リスト
     */
    ArrayList<E> getItems() {
        // Returns the internal list itself, not a copy.
        return items;
    }

    /**
     * 要素を追加する。
     * @param item 要素
     */
    void addItem(E item) {
        items.add(item);
    }

    /**
     * ページング情報を取得する。
     * @return ページング情報
     */
    String getNextPage() {
        return nextPage;
    }

    /**
     * ページング情報を設定する。
     * @param key キー
     */
    void setNextPage(String key) {
        // A null key is ignored and leaves the earlier value, which is null unless set before.
        if (key != null) {
            this.nextPage = new String(key);
        }
    }
}
