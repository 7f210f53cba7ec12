/*
 * Offers static helpers that run Runnables on three shared daemon-thread pools or on the Android
 * main thread. IO work runs one task at a time on a single thread, short tasks go to a cached pool
 * that grows on demand, and delayed or repeating work goes to a two-thread scheduler.
 * executeWithCallback runs work on the short-task pool and hands its result or exception back on
 * the main thread. After shutdown the static pools cannot be restarted, so any later submission is
 * rejected and only logged.
 */
package com.pritario.h5game.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 统一任务管理器
 * 管理所有线程权限的类 - 线程调用请统一使用这个类去做
 */
public class TaskManager {
    private static final String TAG = "TaskManager";

    // IO线程池 - 用于文件读写等IO操作
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(
        runnable -> {
            // With a single worker, IO tasks run one at a time in the order submitted.
            Thread thread = new Thread(runnable, "IO-Thread");
            // The threads are marked daemon so they never keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    );

    // 短时任务线程池 - 用于短时间的计算任务
    private static final ExecutorService SHORT_TASK_EXECUTOR = Executors.newCachedThreadPool(
        runnable -> {
            // The cached pool starts a new thread whenever none is idle, so many long-running
            // tasks here create many threads, all named ShortTask-Thread.
            Thread thread = new Thread(runnable, "ShortTask-Thread");
            thread.setDaemon(true);
            return thread;
        }
    );

    // 定时任务线程池 - 用于延迟和重复任务
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2,
        runnable -> {
            // Only two scheduler threads exist, so a task that blocks holds up other tasks that
            // are due at the same time.
            Thread thread = new Thread(runnable, "Scheduled-Thread");
            thread.setDaemon(true);
            return thread;
        }
    );

    // 主线程Handler
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 在IO线程执行文件读写操作
     * @param task 要执行的任务
     */
    public static void executeIO(Runnable task) {
        // execute can throw, for example RejectedExecutionException after shutdown. The exception
        // is logged and the task never runs.
        try {
            IO_EXECUTOR.execute(task);
        } catch (Exception e) {
            Log.e(TAG, "Failed to execute IO task", e);
        }
    }

    /**
     * 在短时任务线程执行计算任务
     * @param task 要执行的任务
     */
    public static void executeShortTask(Runnable task) {
        try {
            SHORT_TASK_EXECUTOR.execute(task);
        } catch (Exception e) {
            Log.e(TAG, "Failed to execute short task", e);
        }
    }

    /**
     * 在主线程执行任务
     * @param task 要执行的任务
     */
    public static void executeMainThread(Runnable task) {
        // On the main thread the task runs synchronously before this method returns. From any
        // other thread it is queued and runs later, so the caller's next line may run before or
        // after the task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已经在主线程，直接执行
            task.run();
        } else {
            // 切换到主线程执行
            MAIN_HANDLER.post(task);
        }
    }

    /**
     * 在主线程延迟执行任务
     * @param task 要执行的任务
     * @param delayMillis 延迟时间（毫秒）
     */
    public static void executeMainThreadDelayed(Runnable task, long delayMillis) {
        // This always posts, even from the main thread, so the task runs on a later loop pass at
        // least delayMillis later.
        MAIN_HANDLER.postDelayed(task, delayMillis);
    }

    /**
     * 调度定时任务（延迟执行）
     * @param task 要执行的任务
     * @param delay 延迟时间
     * @param timeUnit 时间单位
     */
    public static void scheduleTask(Runnable task, long delay, TimeUnit timeUnit) {
        try {
            SCHEDULED_EXECUTOR.schedule(task, delay, timeUnit);
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule task", e);
        }
    }

    /**
     * 调度周期性任务
     * @param task 要执行的任务
     * @param initialDelay 初始延迟
     * @param period 执行周期
     * @param timeUnit 时间单位
     */
    public static void schedulePeriodicTask(Runnable task, long initialDelay, long period, TimeUnit timeUnit) {
        try {
            // At a fixed rate, a run that lasts longer than period makes the next run start late
            // instead of overlapping it. An exception thrown by the task cancels all later runs.
            SCHEDULED_EXECUTOR.scheduleAtFixedRate(task, initialDelay, period, timeUnit);
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule periodic task", e);
        }
    }

    /**
     * 移除主线程的Handler回调
     * @param runnable 要移除的回调
     */
    public static void removeMainThreadCallbacks(Runnable runnable) {
        // Only pending posts of this exact Runnable instance are removed, so callers must keep the
        // reference they posted.
        MAIN_HANDLER.removeCallbacks(runnable);
    }

    /**
     * 移除主线程的所有Handler回调
     * @param token Handler的token
     */
    public static void removeMainThreadCallbacksWithToken(Object token) {
        // A null token removes every pending callback and message on MAIN_HANDLER, including ones
        // posted by other callers.
        MAIN_HANDLER.removeCallbacksAndMessages(token);
    }

    /**
     * 执行带回调的异步任务
     * @param task 后台任务
     * @param callback 回调接口
     */
    public static <T> void executeWithCallback(BackgroundTask<T> task, Callback<T> callback) {
        executeShortTask(() -> {
            try {
                // If execute throws, onSuccess is never called, and the exception goes to onError
                // on the main thread instead. A null result is still passed to onSuccess.
                T result = task.execute();
                // 在主线程回调
                executeMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "Background task failed", e);
                // 在主线程回调错误
                executeMainThread(() -> callback.onError(e));
            }
        });
    }

    /**
     * 关闭所有线程池
     */
    public static void shutdown() {
        Log.i(TAG, "Shutting down task managers...");

        // 关闭IO线程池
        IO_EXECUTOR.shutdown();
        try {
            if (!IO_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS)) {
                IO_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag makes the next awaitTermination throw at once, so the
            // remaining pools are also stopped with shutdownNow.
            IO_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // 关闭短时任务线程池
        SHORT_TASK_EXECUTOR.shutdown();
        try {
            if (!SHORT_TASK_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS)) {
                SHORT_TASK_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            SHORT_TASK_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // 关闭定时任务线程池
        SCHEDULED_EXECUTOR.shutdown();
        try {
            if (!SCHEDULED_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS)) {
                SCHEDULED_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            SCHEDULED_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }

        Log.i(TAG, "Task managers shutdown completed");
    }

    /**
     * 后台任务接口
     */
    public interface BackgroundTask<T> {
        /**
         * Any Exception thrown here is caught by executeWithCallback and passed to
         * Callback.onError.
         */
        T execute() throws Exception;
    }

    /**
     * 回调接口
     */
    public interface Callback<T> {
        /**
         * executeWithCallback calls both methods on the main thread.
         */
        void onSuccess(T result);
        void onError(Exception error);
    }
}
