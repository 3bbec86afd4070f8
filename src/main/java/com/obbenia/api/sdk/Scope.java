package com.obbenia.api.sdk;

/**
 * The access an app asks for at sign-in.
 */
public enum Scope {
    READ_MY_RESOURCES,
    READ_RESOURCES,
    POST_RESOURCES
}
