package com.pelvatix.ads.utils;

import com.pelvatix.ads.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final Logger logger = Logger.getInstance(HttpUtils.class);

    /**
     * Performs a GET request and writes the body of a successful response to the file.
     *
     * @param timeout Connect and read timeout in milliseconds, 0 for none
     * @return the response, whose file is null on any failure
     */
    public static Response getFileFromGetRequest(String url, File file, int timeout) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            response.code = connection.getResponseCode();
            if (response.code / 100 != 2) {
                return response;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            response.file = file;
        } catch (IOException | RuntimeException e) {
            logger.e(String.format("Error downloading %s", url), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    public static class Response {
        // HTTP status, or -1 when no status came back
        public int code = -1;
        // The written file, or null on failure
        public File file;
    }
}
