package com.obbenia.api.sdk.model;

/**
 * Base of the models the parser fills.
 */
public abstract class ApiModel implements Cloneable {

    /**
     * Returns a copy of the same class.
     */
    public ApiModel copy() {
        try {
            return (ApiModel) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
