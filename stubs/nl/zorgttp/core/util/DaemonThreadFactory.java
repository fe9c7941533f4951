/*
 * Stand-in for the ZorgTTP core library's daemon thread factory, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.core.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so pools of worker threads never keep the program alive.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable r) {
        Thread t = delegate.newThread(r);
        t.setDaemon(true);
        return t;
    }
}
