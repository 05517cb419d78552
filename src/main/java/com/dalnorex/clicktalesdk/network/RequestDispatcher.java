package com.dalnorex.clicktalesdk.network;

import android.os.Handler;
import android.os.Looper;

import com.dalnorex.clicktalesdk.core.worker.CaptureHandler;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.network.request.NetworkRequest;
import com.dalnorex.clicktalesdk.network.response.RecordedValue;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests over HTTP. Queued requests run one at a time on a background thread and their
 * results are handed, on the main thread, to the handler of the worker of the request's service
 * type.
 */
public class RequestDispatcher {

    /**
     * Created once, on first use, under the class lock.
     */
    private static RequestDispatcher instance;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so requests and uploads run one at a time in the order queued. Daemon, so a
     * pending queue does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RequestDispatcher");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static synchronized RequestDispatcher getInstance() {
        if (instance == null) {
            instance = new RequestDispatcher();
        }
        return instance;
    }

    /**
     * Sends on the background thread. Non-2xx status, IO and parse failures reach onError on the
     * main thread as the exception's class name and message.
     */
    public void enqueue(final NetworkRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object reply = send(request);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handlerOf(request).onSuccess(request.getServiceType(), request.getEndpoint(), reply, request.getTag());
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    final RecordedValue error = new RecordedValue(e.getClass().getSimpleName() + ": " + e.getMessage());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handlerOf(request).onError(request.getServiceType(), request.getEndpoint(), error, request.getTag());
                        }
                    });
                }
            }
        });
    }

    /**
     * A missing file reaches onRawFailure with code 0 and no body; other IO failures are reported
     * inside upload.
     */
    public void uploadFileAsync(final UploadRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(request, true);
                } catch (FileNotFoundException e) {
                    deliver(request, true, 0, null, e);
                }
            }
        });
    }

    /**
     * Uploads on the caller's thread and reports to the handler on that thread.
     */
    public void uploadFile(UploadRequest request) throws FileNotFoundException {
        // Here a missing file is thrown to the caller instead of reported.
        upload(request, false);
    }

    private Object send(NetworkRequest request) throws IOException {
        HttpURLConnection connection = open(request);
        try {
            // Only requests with a body write one, and open makes them POST. Closing the writer
            // flushes the JSON before the status is read.
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                gson.toJson(request.getBody(), writer);
                writer.close();
            }
            int code = connection.getResponseCode();
            // Any status outside 200-299 fails the request, and its body is not read.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + request.getUrl());
            }
            String body = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            // Gson turns an empty reply body into null, which onSuccess gets as is.
            return gson.fromJson(body, request.getReplyType());
        } finally {
            connection.disconnect();
        }
    }

    private void upload(UploadRequest request, boolean onMainThread) throws FileNotFoundException {
        // Opened before the connection, so a missing file throws before any request is made. It is
        // closed on every path.
        InputStream file = new FileInputStream(request.getFile());
        try {
            HttpURLConnection connection = open(request);
            try {
                connection.setDoOutput(true);
                // Sends the file's length as Content-Length and streams without buffering; the
                // bytes written must match that length, so the file must not change during upload.
                connection.setFixedLengthStreamingMode(request.getFile().length());
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("X-File-Name", request.getFile().getName());
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[65536];
                int count;
                while ((count = file.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
                int code = connection.getResponseCode();
                // Non-2xx replies come from the error stream, which can be null; an absent body
                // becomes an empty array.
                InputStream reply = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                deliver(request, onMainThread, code, reply == null ? new byte[0] : readAll(reply), null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connect and IO failures report code 0 and a null body.
            deliver(request, onMainThread, 0, null, e);
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void deliver(final UploadRequest request, boolean onMainThread, final int code, final byte[] body,
                         final Throwable error) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                CaptureHandler handler = handlerOf(request);
                // Success needs both no exception and a 2xx code. For example, 404 with a body
                // goes to onRawFailure with that body and a null error.
                if (error == null && code / 100 == 2) {
                    handler.onRawSuccess(request.getServiceType(), request.getEndpoint(), code, body, request.getTag());
                } else {
                    handler.onRawFailure(request.getServiceType(), request.getEndpoint(), code, body, error, request.getTag());
                }
            }
        };
        if (onMainThread) {
            mainHandler.post(delivery);
        } else {
            delivery.run();
        }
    }

    private HttpURLConnection open(NetworkRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // 15 seconds to connect, 30 seconds for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // POST for a JSON body or an upload, GET otherwise.
        connection.setRequestMethod(request.getBody() != null || request instanceof UploadRequest ? "POST" : "GET");
        connection.setRequestProperty("X-Api-Key", request.getApiKey());
        connection.setRequestProperty("X-App-Id", request.getAppId());
        return connection;
    }

    private static CaptureHandler handlerOf(NetworkRequest request) {
        // Looks the worker up at delivery time, creating it if it does not exist yet.
        return ComponentRegistry.getInstance().getService(request.getServiceType()).getHandler();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Closes the stream once it has been read to the end.
        in.close();
        return out.toByteArray();
    }
}
