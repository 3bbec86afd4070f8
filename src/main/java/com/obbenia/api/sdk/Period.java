package com.obbenia.api.sdk;

/**
 * The time span a popular-artwork list covers.
 */
public enum Period {
    WEEK
}
