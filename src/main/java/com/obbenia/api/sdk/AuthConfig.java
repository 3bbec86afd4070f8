package com.obbenia.api.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.obbenia.api.sdk.internal.auth.LoginDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's sign-in session: its client id, the scopes it asks for, and the access token that
 * sign-in stores (kept in the app's preferences, so a later session is already signed in).
 */
public class AuthConfig {

    /**
     * Told how sign-in ended.
     */
    public interface AuthListener {

        void onSuccess();

        void onError(ApiError error);
    }

    public static class Builder {

        private AuthConfig config;

        public Builder(Context context) {
            config = new AuthConfig(context);
        }

        public Builder setListener(AuthListener listener) {
            config.listener = listener;
            return this;
        }

        public Builder setClientId(String clientId) {
            config.clientId = clientId;
            return this;
        }

        public Builder addScope(Scope scope) {
            config.scopes.add(scope);
            return this;
        }

        public AuthConfig build() {
            return config;
        }
    }

    private Context context;
    private AuthListener listener;
    private String clientId;
    private List<Scope> scopes = new ArrayList<Scope>();

    private AuthConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getClientId() {
        return clientId;
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public String getAccessToken() {
        return getPreferences().getString(clientId, null);
    }

    public void setAccessToken(String accessToken) {
        getPreferences().edit().putString(clientId, accessToken).apply();
    }

    public boolean isAuthorized() {
        return getAccessToken() != null;
    }

    /**
     * Opens the sign-in page; the listener hears how it ends.
     */
    public void login() {
        new LoginDialog(this, listener).startLogin();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("sdk_auth", Context.MODE_PRIVATE);
    }
}
