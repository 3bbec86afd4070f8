/*
 * Names the two HTTP request methods the SDK's network calls choose between.
 */
package com.obbenia.api.sdk.internal;

public enum HttpMethod {
    GET,
    POST
}
