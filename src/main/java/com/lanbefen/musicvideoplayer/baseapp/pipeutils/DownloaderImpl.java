/*
 * Implements NewPipe Extractor's Downloader by turning each extractor Request into a plain OkHttp
 * call. It copies the status code, message and body text back into the extractor's Response. The
 * client is built once in the constructor and reused for every request.
 */
package com.lanbefen.musicvideoplayer.baseapp.pipeutils;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

/**
 * NewPipe's downloader over OkHttp. BaseApplication builds one, keeps it in instance and hands it to
 * NewPipe.init, so the extractor's requests all go through this client.
 */
public class DownloaderImpl extends Downloader {
    public static DownloaderImpl instance;

    private final OkHttpClient client;

    public DownloaderImpl(OkHttpClient.Builder builder) {
        client = builder.build();
    }

    @Override
    public Response execute(Request request) throws IOException {
        // The OkHttp request is built from the URL alone, so it goes out as a GET with OkHttp's
        // default headers.
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(request.url()).build();
        // try-with-resources closes the response, which is why the body is read fully into a
        // String before returning. A null body gives a null text.
        try (okhttp3.Response response = client.newCall(httpRequest).execute()) {
            ResponseBody body = response.body();
            return new Response(response.code(), response.message(), body == null ? null : body.string());
        }
    }
}
