package com.obbenia.api.sdk.internal.util;

import android.net.Uri;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.AuthConfig;
import com.obbenia.api.sdk.Scope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

/**
 * Helpers of the sign-in flow: building the authorize URL and reading the page it ends on.
 */
public class AuthUtils {

    public static void notifyError(AuthConfig.AuthListener listener, int code, String message) {
        listener.onError(new ApiError(code, message));
    }

    /**
     * Appends key=value (the value URL-encoded) and an "&" that the caller drops after the last
     * parameter.
     */
    public static void appendParam(StringBuilder url, String key, String value) {
        try {
            url.append(key).append("=").append(URLEncoder.encode(value, "utf-8")).append("&");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: READ_RESOURCES and POST_RESOURCES give "read_resources post_resources".
     */
    public static String joinScopes(List<Scope> scopes) {
        StringBuilder joined = new StringBuilder();
        for (Scope scope : scopes) {
            if (joined.length() > 0) {
                joined.append(" ");
            }
            joined.append(scope.name().toLowerCase());
        }
        return joined.toString();
    }

    public static String generateState() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads code and message from the query of the server's error page.
     */
    public static ApiError parseError(String url) {
        Uri uri = Uri.parse(url);
        return new ApiError(Integer.parseInt(uri.getQueryParameter("code")), uri.getQueryParameter("message"));
    }

    /**
     * Reads the token response that the redirect carries in its fragment. Stores the access token
     * and returns true only when the state is the one sent and a token is present.
     */
    public static boolean handleRedirect(String url, String state, AuthConfig config) {
        Uri fragment = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
        String accessToken = fragment.getQueryParameter("access_token");
        if (accessToken == null || !state.equals(fragment.getQueryParameter("state"))) {
            return false;
        }
        config.setAccessToken(accessToken);
        return true;
    }
}
