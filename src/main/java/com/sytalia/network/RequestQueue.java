/*
 * Runs GET requests over HttpURLConnection on a fixed number of daemon workers that take from one
 * blocking queue. Each outcome becomes a result or an AdError subclass, and delivery is posted to
 * the main looper. currentRequests holds each request from add until its delivery runs or it is
 * dropped as cancelled, which lets cancelAll reach both queued and in-flight requests. Nothing
 * runs until start is called; add before start only queues.
 */
package com.sytalia.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs requests on a few worker threads: GET, parse there, deliver on the main looper. No disk cache.
 */
public class RequestQueue {

    /**
     * Applied separately to connecting and to each read, in milliseconds.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * Unbounded, so add never blocks.
     */
    private final BlockingQueue<Request<?>> waitingRequests = new LinkedBlockingQueue<>();

    /* queued and in-flight requests, for cancelAll */
    private final Set<Request<?>> currentRequests = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int threadPoolSize;

    /**
     * Read and written only inside the synchronized start.
     */
    private boolean started;

    public RequestQueue(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    /**
     * Starts the worker threads; later calls do nothing.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // With threadPoolSize 0 no worker starts, and added requests wait forever.
        for (int i = 0; i < threadPoolSize; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Request<?> request;
                        try {
                            request = waitingRequests.take();
                        } catch (InterruptedException e) {
                            // An interrupt ends only this worker; the others keep taking requests.
                            return;
                        }
                        process(request);
                    }
                }
            }, "SytaLia-Network-" + i);
            // Daemon workers do not keep the JVM alive once all other threads end.
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void add(Request<?> request) {
        // Registered before it is queued, so cancelAll can reach the request as soon as add
        // returns.
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        waitingRequests.add(request);
    }

    /**
     * Cancels every queued or in-flight request whose tag is this one.
     */
    public void cancelAll(Object tag) {
        if (tag == null) {
            return;
        }
        synchronized (currentRequests) {
            for (Request<?> request : currentRequests) {
                // Tags are compared by identity, not by equals.
                if (request.getTag() == tag) {
                    request.cancel();
                }
            }
        }
    }

    private void finish(Request<?> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    private <T> void process(final Request<T> request) {
        // A request cancelled while queued is dropped with no callback at all.
        if (request.isCanceled()) {
            finish(request);
            return;
        }
        ResponseCallbacks<T> result;
        try {
            NetworkResponse response = performRequest(request);
            // A cancel during the network call drops the answer before parsing.
            if (request.isCanceled()) {
                finish(request);
                return;
            }
            // A status outside 200–299, such as 404, becomes a ServerError carrying the response,
            // without parsing.
            if (response.statusCode < 200 || response.statusCode > 299) {
                result = ResponseCallbacks.error(new ServerError(response));
            } else {
                result = request.parseResponse(response);
                // A null parse result is treated as a server error too.
                if (result == null) {
                    result = ResponseCallbacks.error(new ServerError(response));
                }
            }
        } catch (SocketTimeoutException e) {
            // The catches run from specific to general: timeout, then unknown host or refused
            // connection, then any other IOException including a malformed url, then runtime
            // failures such as those thrown while parsing.
            result = ResponseCallbacks.error(new TimeoutError(e));
        } catch (UnknownHostException | ConnectException e) {
            result = ResponseCallbacks.error(new NoConnectionError(e));
        } catch (IOException e) {
            result = ResponseCallbacks.error(new NetworkError(e));
        } catch (RuntimeException e) {
            result = ResponseCallbacks.error(new AdError(e));
        }

        final ResponseCallbacks<T> delivered = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removal from currentRequests happens here on the main thread, so a cancel that
                // arrives after the worker is done still suppresses delivery.
                finish(request);
                if (request.isCanceled()) {
                    return;
                }
                if (delivered.error != null) {
                    request.deliverError(delivered.error);
                } else {
                    request.deliverResponse(delivered.result);
                }
            }
        });
    }

    private static NetworkResponse performRequest(Request<?> request) throws IOException {
        URLConnection urlConnection = new URL(request.getUrl()).openConnection();
        // A non-HTTP scheme goes down the IOException path and ends as a NetworkError.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new MalformedURLException("not an http url: " + request.getUrl());
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Entries with a null key or value are skipped.
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }

            int statusCode = connection.getResponseCode();
            // -1 means the answer was not valid HTTP.
            if (statusCode == -1) {
                throw new IOException("no valid HTTP response from " + request.getUrl());
            }
            // For statuses of 400 and above the body comes from the error stream, which can be
            // null; the body is then empty.
            InputStream body = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = body == null ? new byte[0] : readFully(body);

            // Case-insensitive keys, so "content-type" and "Content-Type" find the same entry.
            Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || header.getValue() == null) {
                    continue; // the status line
                }
                StringBuilder value = new StringBuilder();
                for (String part : header.getValue()) {
                    // Repeated headers are joined, so values ["a", "b"] become "a, b".
                    if (value.length() > 0) {
                        value.append(", ");
                    }
                    value.append(part);
                }
                responseHeaders.put(header.getKey(), value.toString());
            }
            return new NetworkResponse(statusCode, data, responseHeaders);
        } finally {
            // Runs on every exit, including when an exception is thrown.
            connection.disconnect();
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
