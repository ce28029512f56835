/*
 * Lazily created singleton whose daemon thread takes tasks in order and runs one, then blocks on a
 * semaphore that removeTask releases, so one write at a time is awaiting its answer.
 */
package com.ixreno.ble_fastcode.task;

import com.ixreno.ble_fastcode.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 新协议写入队列：后台线程逐个执行任务，手环应答（removeTask）后才执行下一个，
 * 超时未应答的任务（例如写入时手环未连接）被放弃
 */
public class NewAgreementBackgroundThreadManager {
    private static final String TAG = "NewAgreementBackgroundThreadManager";
    /** 等待手环应答的最长时间（毫秒） */
    private static final long ACK_TIMEOUT = 3000;

    private static NewAgreementBackgroundThreadManager instance;

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    /**
     * Starts at zero permits, so the worker blocks until an answer arrives or the timeout ends.
     */
    private final Semaphore acknowledged = new Semaphore(0);

    public static synchronized NewAgreementBackgroundThreadManager getInstance() {
        if (instance == null) {
            instance = new NewAgreementBackgroundThreadManager();
        }
        return instance;
    }

    private NewAgreementBackgroundThreadManager() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runTasks();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void addTask(Runnable task) {
        // The queue is unbounded, so adding never blocks the caller.
        tasks.add(task);
    }

    /**
     * 手环已应答当前任务
     */
    public void removeTask() {
        acknowledged.release();
    }

    private void runTasks() {
        try {
            while (true) {
                Runnable task = tasks.take();
                // Discards permits from answers that came late or unasked, so they cannot pass as
                // this task's answer.
                acknowledged.drainPermits();
                task.run();
                // With no answer the worker moves on after 3 s; the no-band test sees the second
                // task held back for that long.
                if (!acknowledged.tryAcquire(ACK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    LogUtil.w(TAG, "手环未应答，放弃该任务");
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and ends the worker; any tasks still queued are then
            // never run.
            Thread.currentThread().interrupt();
        }
    }
}
