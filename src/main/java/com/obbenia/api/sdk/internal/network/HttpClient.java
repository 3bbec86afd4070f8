/*
 * Performs the SDK's HTTP calls over HttpURLConnection: a GET, a multipart upload of an image file
 * plus artwork JSON, and a small JSON POST. Each entry point opens a configured connection, writes
 * any body, reads the response text and disconnects in a finally block. Every request carries JSON
 * accept headers, 30-second timeouts and a Key-Hash header, which callers derive with getKeyHash
 * from the app's signing certificate. Responses come back as raw strings whatever the status code,
 * and callers do the parsing and error handling.
 */
package com.obbenia.api.sdk.internal.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.obbenia.api.sdk.internal.HttpMethod;
import com.obbenia.api.sdk.model.ArtworkModel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    /**
     * Hashes each signing certificate with SHA and Base64-encodes the digest without line breaks.
     * With several signatures the last one wins, and any of the caught failures leaves the result
     * null.
     */
    static String getKeyHash(Context context) {
        String keyHash = null;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for(Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                keyHash = new String(Base64.encode(messageDigest.digest(), Base64.NO_WRAP), "UTF-8");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return keyHash;
    }

    // Internal APIs
    static String get(String url, String key) throws IOException {
        String responseJson;

        // The request is sent when readResponse asks for the status code, because openGet never
        // calls connect itself.
        HttpURLConnection urlConnection = openGet(url, key);
        try {
            responseJson = readResponse(urlConnection);
        } finally {
            urlConnection.disconnect();
        }

        return responseJson;
    }

    /**
     * The multipart body must be written to the output stream before readResponse asks for the
     * status code.
     */
    static String postMultipart(String url, ArtworkModel artworkModel, Uri uri, String key) throws IOException, JSONException {
        String responseJson;

        HttpURLConnection urlConnection = openMultipart(url, key);

        try {
            writeMultipart(urlConnection, artworkModel, uri);

            responseJson = readResponse(urlConnection);
        } finally {
            urlConnection.disconnect();
        }

        return responseJson;
    }

    /**
     * Sends {"collectionName": collectionId} as the body and returns the response string unparsed.
     */
    static String postJson(String url, String collectionId, String key) throws IOException, JSONException {
        String responseJson;

        HttpURLConnection urlConnection = openJson(url, key);

        try {
            writeJson(urlConnection, collectionId);

            responseJson = readResponse(urlConnection);
        } finally {
            urlConnection.disconnect();
        }

        return responseJson;
    }

    // HttpUrlConnection
    private static HttpURLConnection openGet(String urlString, String key) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("User-Agent", "PEN.UP_Android_SDK_1.0.0");
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        urlConnection.setRequestProperty("Key-Hash", key);
        urlConnection.setRequestMethod(HttpMethod.GET.name());

        return urlConnection;
    }

    private static HttpURLConnection openMultipart(String urlString, String key) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("User-Agent", "PEN.UP_Android_SDK_1.0.0");
        // This is the declared boundary. The delimiters written into the body are this value
        // prefixed by two dashes, and the closing one also ends with two dashes, as
        // multipart/form-data requires.
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryE19zNvXGzXaLvS5C");
        urlConnection.setRequestProperty("Key-Hash", key);
        urlConnection.setRequestMethod(HttpMethod.POST.name());
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        // Connects before any body is written; the writer then opens the output stream on the live
        // connection.
        urlConnection.connect();

        return urlConnection;
    }

    private static HttpURLConnection openJson(String urlString, String key) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("User-Agent", "PEN.UP_Android_SDK_1.0.0");
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        urlConnection.setRequestProperty("Key-Hash", key);
        urlConnection.setRequestMethod(HttpMethod.POST.name());
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.connect();

        return urlConnection;
    }

    /**
     * Reads the input stream for status 200 and the error stream otherwise, so a failed call still
     * yields the server's body. If there is no stream, the result is an empty string.
     */
    private static String readResponse(HttpURLConnection urlConnection) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader bufferedReader = null;
        InputStream inputStream = null;

        try {
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }

            if (inputStream == null) {
                return stringBuilder.toString();
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            // readLine strips line terminators, so a multi-line body comes back joined into one
            // line.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Treats the URI's path as a local file and takes the part's MIME type from its extension; for
     * example, /sdcard/a.png gives image/png. Writes the file part, then the json part, then the
     * closing delimiter.
     */
    private static void writeMultipart(HttpURLConnection urlConnection, ArtworkModel artworkModel, Uri uri) throws IOException, JSONException {
        DataOutputStream dataOutputStream = null;
        FileInputStream fileInputStream = null;

        try {
            String path = uri.getPath();
            File file = new File(path);
            fileInputStream = new FileInputStream(file);
            dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());

            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            writeFilePart(dataOutputStream, file.getName(), mimeType, fileInputStream);
            writeJsonPart(dataOutputStream, buildJsonBody(artworkModel));

            // End the multipart body.
            dataOutputStream.writeBytes("------WebKitFormBoundaryE19zNvXGzXaLvS5C--\r\n");

        } finally {
            // Both streams are closed even if writing throws, and the output is flushed into the
            // connection before it closes.
            if (fileInputStream != null) {
                fileInputStream.close();
            }

            if (dataOutputStream != null) {
                dataOutputStream.flush();
                dataOutputStream.close();
            }
        }
    }

    private static void writeJson(HttpURLConnection urlConnection, String collectionId) throws IOException, JSONException {
        DataOutputStream dataOutputStream = null;

        try {
            dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("collectionName", collectionId);
            dataOutputStream.write(jsonObject.toString().getBytes("UTF-8"));

        } finally {
            if (dataOutputStream != null) {
                dataOutputStream.flush();
                dataOutputStream.close();
            }
        }
    }

    private static void writeFilePart(DataOutputStream dataOutputStream, String filename,
                                      String mimeType, FileInputStream fileInputStream) throws IOException {

        // File data part start.
        dataOutputStream.writeBytes("------WebKitFormBoundaryE19zNvXGzXaLvS5C\r\n");

        // File data part header.
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename =\"" + filename + "\"\r\n");
        dataOutputStream.writeBytes("Content-Type: " + mimeType + "\r\n");

        // File data part content.
        dataOutputStream.writeBytes("\r\n");

        // Copies the file in chunks of at most 1024 bytes, sized by available(). For example, a
        // 2500-byte file goes out as 1024, 1024 and 452 bytes, and the loop stops when read
        // returns 0 or -1.
        int bufferSize = Math.min(fileInputStream.available(), 1024);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0) {
            dataOutputStream.write(buffer, 0, bytesRead);
            bufferSize = Math.min(fileInputStream.available(), 1024);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // File data part end.
        dataOutputStream.writeBytes("\r\n");
    }

    /**
     * Writes the artwork JSON as a form field named json, and a closing CRLF ends the part before
     * the next delimiter.
     */
    private static void writeJsonPart(DataOutputStream dataOutputStream, String jsonBody) throws IOException {
        // Json data part start.
        dataOutputStream.writeBytes("------WebKitFormBoundaryE19zNvXGzXaLvS5C\r\n");

        // Json data part header.
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"json\"");

        // Json data part content.
        dataOutputStream.writeBytes("\r\n");
        // The first CRLF ends the Content-Disposition line; this second one is the blank line that
        // separates the headers from the content.
        dataOutputStream.writeBytes("\r\n");
        dataOutputStream.write(jsonBody.getBytes("UTF-8"));

        // Json data part end.
        dataOutputStream.writeBytes("\r\n");
    }

    /**
     * Builds the artwork fields. tagName is added only when the description holds hashtags;
     * otherwise the key is left out.
     */
    private static String buildJsonBody(ArtworkModel artworkModel) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("collectionId", artworkModel.getCollectionId());
        jsonObject.put("title", artworkModel.getTitle());
        jsonObject.put("description", artworkModel.getDescription());

        String tagName = extractTags(artworkModel.getDescription());
        if (tagName != null) {
            jsonObject.put("tagName", tagName);
        }

        jsonObject.put("isDownloadable", artworkModel.isDownloadable());

        return jsonObject.toString();
    }

    /**
     * Splits on runs of whitespace and keeps the words that start with #, minus the #, joined by
     * commas. Example: "sunset #sky over #sea" gives "sky,sea", and a description with no hashtag
     * gives null. A lone # adds an empty tag.
     */
    private static String extractTags(String description) {
        StringBuilder tagBuilder = new StringBuilder();

        for (String word : description.split("\\s+")) {
            if (word.startsWith("#")) {
                tagBuilder.append(word.substring(1));
                tagBuilder.append(",");
            }
        }

        if (tagBuilder.length() != 0) {
            // Drops the comma appended after the last tag.
            tagBuilder.deleteCharAt(tagBuilder.length() - 1);
            return tagBuilder.toString();
        }

        return null;
    }
}
