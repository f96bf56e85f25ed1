package com.galvitec.followers.Tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvitec.followers.Network.ApiCalls;
import com.galvitec.followers.Network.IApiCalls;
import com.galvitec.followers.Network.RequestResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Instagram tasks with the stored cookie session (USER_PREFS "session_cookies"), one at a
 * time off the UI thread.
 */
public class TaskExecutorService {

    private static final int MAX_TRIES = 3;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String cookies;

    private TaskExecutorService(String cookies) {
        this.cookies = cookies;
    }

    /**
     * Returns null when there is no cookie session.
     */
    public static TaskExecutorService get(Context context) {
        String cookies = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE)
                .getString("session_cookies", null);
        if (TextUtils.isEmpty(cookies)) {
            return null;
        }
        return new TaskExecutorService(cookies);
    }

    public String getUid() {
        return cookie("ds_user_id");
    }

    public String getCsrftoken() {
        return cookie("csrftoken");
    }

    /**
     * The value of one cookie in "a=1; b=2", or null when it is absent.
     */
    private String cookie(String name) {
        for (String part : cookies.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * Runs the task (GET, otherwise POST with its params), trying up to three times until it gets
     * a 2xx answer. The task's succeeded or failed callback then runs on the UI thread with the
     * last answer.
     */
    public static void addTasksWithRetry(Context context, final TaskRequest task) {
        final IApiCalls apiCalls = new ApiCalls(context.getApplicationContext());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestResponse result = null;
                for (int tries = 0; tries < MAX_TRIES; tries++) {
                    if ("GET".equalsIgnoreCase(task.getMethod())) {
                        result = apiCalls.runRequestWithCookies(task.getUrl());
                    } else {
                        result = apiCalls.runRequestWithCookies(task.getUrl(), task.getParams());
                    }
                    if (result.isSucceeded()) {
                        break;
                    }
                }
                final TaskResponse response = new TaskResponse(result.getResponseCode(), result.getResponseMessage());
                final OnTaskFinish callback = result.isSucceeded() ? task.getOnTaskSucceeded() : task.getOnTaskFailed();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(response);
                    }
                });
            }
        });
    }
}
