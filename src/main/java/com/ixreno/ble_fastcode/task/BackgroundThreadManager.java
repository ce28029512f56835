/*
 * Lazily created singleton around one single-thread executor: tasks added from any thread run one
 * at a time in the order added, and none waits for a band reply.
 */
package com.ixreno.ble_fastcode.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在一个后台线程里按顺序逐个执行任务
 */
public class BackgroundThreadManager {
    private static BackgroundThreadManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BackgroundThreadManager getInstance() {
        if (instance == null) {
            instance = new BackgroundThreadManager();
        }
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
