package com.obbenia.api.sdk.internal.auth;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.AuthConfig;
import com.obbenia.api.sdk.internal.network.UrlBuilder;
import com.obbenia.api.sdk.internal.util.AuthUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginDialog extends BaseDialog {

    // Class members
    private WebView webView;
    /**
     * Count of login-page loads started but not yet settled. It goes up in onPageStarted and down
     * 1.5 s after each finishes; the spinner closes only at zero.
     */
    private AtomicInteger pendingLoads = new AtomicInteger(0);
    /**
     * False until the blank page from startLogin finishes; that first finish triggers loading the
     * auth URL.
     */
    private AtomicBoolean pageLoaded = new AtomicBoolean(false);

    // Auth members
    private StringBuilder authUrl;
    private AuthConfig.AuthListener listener;
    /**
     * Random value sent in the auth URL and later passed to handleRedirect along with the redirect
     * URL.
     */
    private String state;

    @SuppressLint("SetJavaScriptEnabled")
    public LoginDialog(AuthConfig authConfig, AuthConfig.AuthListener listener) {
        super(authConfig);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Assign member variables.
        this.authConfig = authConfig;
        this.listener = listener;

        // Set cancel listener.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back press or another cancel reports code 3002; touches outside are ignored
                // because BaseDialog turns that cancel off.
                AuthUtils.notifyError(LoginDialog.this.listener, 3002, "The authentication is canceled.");
            }
        });

        // Construct auth URL.
        buildAuthUrl();

        // Set up WebView.
        webView = new WebView(authConfig.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new AuthWebViewClient());
        setContentView(webView);
    }

    // Helper methods
    private void buildAuthUrl() {
        authUrl = new StringBuilder(UrlBuilder.server() + "/oauth/authorize");
        authUrl.append("?");
        AuthUtils.appendParam(authUrl, "response_type", "token");
        AuthUtils.appendParam(authUrl, "client_id", authConfig.getClientId());
        AuthUtils.appendParam(authUrl, "redirect_uri", "sdkapp://success");
        AuthUtils.appendParam(authUrl, "scope", AuthUtils.joinScopes(authConfig.getScopes()));
        state = AuthUtils.generateState();
        AuthUtils.appendParam(authUrl, "state", state);
        authUrl.deleteCharAt(authUrl.length() - 1);
    }

    // Public methods
    public void startLogin() {
        // A blank page is loaded first; the auth URL is loaded once it finishes.
        pageLoaded.set(false);
        webView.loadUrl("about:blank");
    }

    // Private methods
    private void loadAuthUrl() {
        // The dialog is shown only here, so it appears once the auth page begins loading rather
        // than at construction.
        webView.loadUrl(authUrl.toString());
        display();
        progressHelper.show(true);
    }

    // WebViewClient
    public class AuthWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only pages under the server's /login path are counted, so each one is matched by one
            // delayed decrement in onPageFinished.
            if (url.startsWith(UrlBuilder.server() + "/login")) {
                pendingLoads.incrementAndGet();
            }

            progressHelper.show(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(UrlBuilder.server() + "/error")) {
                ApiError error = AuthUtils.parseError(url);
                AuthUtils.notifyError(listener, error.getCode(), error.getMessage());

                progressHelper.dismiss();
                dismiss();

            } else if (url.startsWith("sdkapp://success")) {
                // onSuccess is posted rather than called, so it runs after both dialogs are
                // dismissed below.
                if (AuthUtils.handleRedirect(url, state, authConfig)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } else {
                    AuthUtils.notifyError(listener, 3001, "The authentication error occurred.");
                }

                progressHelper.dismiss();
                dismiss();

            } else if (url.startsWith("https://play.google.com/store/apps/details?id=com.sec.penup")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sec.penup"));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException notFound) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }

            } else {
                view.loadUrl(url);
            }

            // Returning true for every URL keeps the WebView from navigating on its own; the last
            // branch loads other URLs explicitly.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A finishing about:blank, or any finish before the first one, starts the auth load. A
            // blank page that finishes later therefore reloads the auth URL.
            if (!pageLoaded.get() || url.equals("about:blank")) {
                pageLoaded.set(true);
                loadAuthUrl();

            } else {
                // Login pages hide the progress only after a delay, once no other load is pending.
                if (url.startsWith(UrlBuilder.server() + "/login")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: two login loads start, so the count is 2. The first delayed
                            // callback makes it 1 and leaves the spinner up; the second makes it 0
                            // and dismisses it.
                            if ((pendingLoads.decrementAndGet()) == 0) {
                                progressHelper.dismiss();
                            }
                        }
                    }, 1500);
                } else {
                    progressHelper.dismiss();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error ends sign-in with code 3001, the same code as a rejected redirect.
            AuthUtils.notifyError(listener, 3001, "The authentication error occurred.");

            progressHelper.dismiss();
            dismiss();
        }
    }
}
