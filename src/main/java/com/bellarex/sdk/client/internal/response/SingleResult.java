package com.bellarex.sdk.client.internal.response;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.model.ApiModel;

/**
 * 単一の結果を保持するクラス。
 *
 * @param <E> データのモデルクラス
 */
class SingleResult<E extends ApiModel> {

    /** ステータス。 */
    private ApiError status = null;
    /** データ。 */
    private E data = null;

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
     * データを取得する。
     * @return データ
     */
    E getData() {
        return data;
    }

    /**
     * データのコピーを設定する。
     * @param data データ
     */
    void setDataFrom(E data) {
        // Keeps what data.copy() returns, not the argument itself; data stays null when this is
        // never called, e.g. when the response has no "result".
        this.data = (E) data.copy();
    }
}
