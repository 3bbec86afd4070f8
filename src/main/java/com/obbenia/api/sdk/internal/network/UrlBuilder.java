package com.obbenia.api.sdk.internal.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Path parts are percent-encoded, while query keys and values are appended exactly as given.
 */
public class UrlBuilder {

    // Instance members
    private boolean hasQuery = false;
    private StringBuilder url;

    /**
     * The server's address (API and sign-in). The system property "sdk.server" points it at
     * another server, such as the local stand-in in stubs/server.
     */
    public static String server() {
        return System.getProperty("sdk.server", "https://api.service.example");
    }

    public UrlBuilder(String... parts) {
        url = new StringBuilder(server() + "/v0/");

        // Each part is encoded separately, so a "/" inside a part becomes %2F. Example: ("users",
        // "a b") gives .../v0/users/a%20b.
        for (String part : parts) {
            try {
                url.append(URLEncoder.encode(part, "utf-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url.append("/");
        }

        // Removes the trailing slash. With no parts, this removes the slash after v0.
        url.deleteCharAt(url.length() - 1);
    }

    public void appendQuery(String key, String value) {
        // Null or empty values are skipped, so optional parameters can be passed without checks.
        if (value != null && !value.isEmpty()) {
            if (!hasQuery) {
                url.append("?");
                hasQuery = true;
            } else {
                url.append("&");
            }
            url.append(key);
            url.append("=");
            url.append(value);
        }
    }

    public String build() {
        return url.toString();
    }
}
