// Stand-in for the gateway host's task executor: a scheduled pool of daemon threads.
package com.esri.gw.security;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AsyncExecutor extends ScheduledThreadPoolExecutor {
    public AsyncExecutor(int threads) {
        super(threads, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }
}
