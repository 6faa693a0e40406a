/*
 * Sends tracking URLs as background HTTP GETs and retries failures with growing delays. report
 * stamps the shared parameters and turns each URL into a TrackingTask that TaskScheduler runs; a
 * task's run builds the final URL, reads the response code and schedules a follow-up task on a
 * redirect or a failure. When debugEnabled is set, reported and failed URLs pass through a bounded
 * queue to one writer thread, which appends them to a log file. writerRunning links the writer to
 * reportUrl, so the writer is restarted after it stops.
 */
package com.sytalia.net;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.sytalia.utils.AdCacheManager;
import com.sytalia.utils.Logger;
import com.sytalia.utils.StorageManager;
import com.sytalia.utils.SystemUtils;
import com.sytalia.utils.TaskScheduler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackingReporter {

    /**
     * Holds at most 10 pending log lines between the tracking tasks and the writer thread.
     */
    private static final BlockingQueue<String> trackingQueue = new ArrayBlockingQueue<>(10);
    /**
     * Evaluated once, when the class loads, by checking for a marker file in the external storage
     * root.
     */
    public static boolean debugEnabled = new File(Environment.getExternalStorageDirectory(), "zplay.statistics").exists();

    private static boolean writerRunning;

    public static void report(Context context, List<String> urls, Map<String, String> params){
        if (urls == null || urls.isEmpty()){
            Logger.info("Tracker", "report failed for unavailable url.");
            return;
        }

        if (params == null){
            params = new HashMap<>();
        }
        // When the caller passes a map, the timestamp is written into that same map.
        params.put("client_timestamp", String.valueOf(System.currentTimeMillis()));

        for (String url : urls) {
            reportUrl(context, url, params);

            // Only the first URL gets the parameters: for urls [a, b], a carries client_timestamp
            // and b carries none.
            params = null;
        }
    }

    private static void reportUrl(Context context, String url, Map<String, String> params){
        if (TextUtils.isEmpty(url)){
            return;
        }

        TrackingTask task = new TrackingTask(url);
        task.userAgent = SystemUtils.getUserAgent(context);
        // putAll copies the entries into the task's own map, so later changes to the caller's map
        // do not reach the task.
        task.addParams(params);

        TaskScheduler.getInstance().schedule(task);

        // Called on every debug report; startLogWriter returns at once while a writer is already
        // running.
        if (debugEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startLogWriter();
        }
    }

    private static void enqueueLog(String log) {
        if (!debugEnabled) {
            return;
        }

        // offer does not block: once 10 lines are waiting, new lines are dropped.
        trackingQueue.offer(log);
    }

    private static void startLogWriter() {
        if (writerRunning) {
            return;
        }
        writerRunning = true;

        // shutdown right after execute lets the submitted loop keep running, and the thread ends
        // when that loop returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void run() {
                BufferedWriter bw = null;
                try {
                    String path = StorageManager.getLogFilePath();
                    File file = new File(path);

                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                    // The loop leaves only through an IOException or an interrupt; the finally
                    // block then clears writerRunning so the next debug report starts a new
                    // writer.
                    while (true) {
                        String text = trackingQueue.take();

                        // Each entry goes on a new line and is flushed at once, so the file is
                        // readable while the writer runs.
                        bw.newLine();
                        bw.write(text);
                        bw.flush();
                    }
                } catch (IOException e) {
                    Logger.error("Tracker", "tracking log writer failed", e);
                } catch (InterruptedException e) {

                } finally {
                    writerRunning = false;
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException e) {
                            Logger.error("Tracker", "close tracking log failed", e);
                        }
                    }
                }
            }
        });
        executor.shutdown();
    }

    static String extractTrackingType(String url) {
        // For "h/v1/tracking?a=1&tracking_type=click&x=2" the split gives ["h/v1/tracking?a=1",
        // "=click&x=2"], and the result is "click"; zero or two occurrences give "".
        String[] array = url.split("&tracking_type");
        if (array.length != 2) {
            return "";
        }

        int equalsIndex = array[1].indexOf("=");
        int ampIndex = array[1].indexOf("&");
        if (ampIndex < 0) {
            ampIndex = array[1].length();
        }
        // Rejects text where the first '&' comes before the first '='; for a last parameter such
        // as "=view", ampIndex is the length, 5, and "view" is returned.
        if (equalsIndex + 1 > ampIndex) {
            return "";
        }

        return array[1].substring(equalsIndex + 1, ampIndex);
    }

    static class TrackingTask implements Runnable{

        final String url;
        final HashMap<String, String> params;
        /**
         * Counts how many attempts came before this one: 0 for a first send, and one more for each
         * retry built by the copy constructor.
         */
        final int retryCount;
        final String retryInfo;
        String userAgent;

        TrackingTask(TrackingTask task, String info){
            // The retry shares the original task's params map and user agent, and carries one more
            // in its count.
            this(task.url, task.params, task.retryCount + 1, info, task.userAgent);
        }

        TrackingTask(String url){
            this(url, null, 0, "", "");
        }

        TrackingTask(String url, HashMap<String, String> params, int retryCount, String retryInfo, String userAgent){
            this.url = url;
            this.retryCount = retryCount;
            this.retryInfo = retryInfo == null? "": retryInfo;
            this.userAgent = userAgent;

            if (params == null){
                params = new HashMap<>();
            }

            this.params = params;
        }

        void addParams(Map<String, String> extra){
            if (extra == null || extra.isEmpty()){
                return;
            }
            params.putAll(extra);
        }

        /**
         * 是否可重试
         * 最多重试5次
         */
        boolean canRetry(){
            return retryCount < 5;
        }

        /**
         * 重试时间间隔
         * @return millis
         */
        int retryDelay(){
            // Doubles from one second: counts 0, 1, 2, 3 and 4 give 1000, 2000, 4000, 8000 and
            // 16000 ms.
            return (int)(Math.pow(2, retryCount) * 1000);
        }

        /**
         * 构建请求 url
         * 包含公共请求参数
         */
        String buildUrl(){
            if (!url.contains("/v1/tracking")){
                // 不是监测地址, 不进行处理
                return url;
            }

            // This early return also skips retry_info, so a retry carries it only when params is
            // non-empty.
            if (params.isEmpty()){
                return url;
            }

            StringBuilder builder = new StringBuilder(url);
            if (url.contains("?")){
                builder.append("&");
            } else {
                builder.append("?");
            }

            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet){
                // Keys are appended raw and values are percent-encoded; HashMap iteration fixes no
                // order for the pairs.
                builder.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
            }

            if (retryCount != 0){
                builder.append("retry_info")
                        .append("=")
                        .append(retryCount).append(":").append(Uri.encode(retryInfo))
                        .append("&");
            }

            // Drops the trailing '&'; for example "h/v1/tracking?id=7" with client_timestamp=1700,
            // retry 2 and info "error state 500" becomes
            // "h/v1/tracking?id=7&client_timestamp=1700&retry_info=2:error%20state%20500".
            builder.deleteCharAt(builder.length() - 1);

            return builder.toString();
        }

        @Override
        public void run() {

            String trackingUrl = buildUrl();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(trackingUrl);

                connection = (HttpURLConnection) url.openConnection();
                // 过滤空 user-agent
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }

                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(2 * 1000);

                // Reading the content length sends the request, so the response code below is
                // already available.
                connection.getContentLength();

                int code = connection.getResponseCode();

                connection.disconnect();

                if (debugEnabled) {
                    String type = extractTrackingType(trackingUrl);
                    if (!TextUtils.isEmpty(type)) {
                        AdCacheManager.getInstance(null).recordTrackingType(type);
                        enqueueLog(trackingUrl);
                    }
                }

                // A 302 that reaches here was not followed by the connection itself, for example
                // one to another protocol; the new task starts at count 0 with no parameters.
                if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // 重定向, 跟随监测, 携带重定向后的监测到retry任务
                    String location = connection.getHeaderField("location");
                    scheduleRetry(new TrackingTask(location));

                } else if (code < 200 || code > 299) {
                    scheduleRetry(new TrackingTask(this, "error state " + code));

                    enqueueLog(trackingUrl);
                }

            }catch (Exception e){
                if (connection != null) {
                    connection.disconnect();
                }
                // A null exception message becomes "" in the constructor, so retry_info then ends
                // in the count and a colon.
                scheduleRetry(new TrackingTask(this, e.getMessage()));

                enqueueLog(trackingUrl);
            }

        }

        private void scheduleRetry(TrackingTask task) {
            // Checks this task's count, not the new task's: a failing count-4 task schedules count
            // 5 after 16000 ms, and a failing count-5 task schedules nothing, so a send is retried
            // at most five times.
            if (!canRetry()) {
                return;
            }

            TaskScheduler.getInstance().schedule(new TaskScheduler.RetryTask(task), retryDelay());
        }
    }
}
