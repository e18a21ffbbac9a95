/*
 * Runs a task on a named thread in a given group, passing any throwable to
 * SdkSettings.onThreadError with that name.
 */
package com.velvovik.internal.threads;

import com.velvovik.internal.services.SdkSettings;

public final class NamedThread extends Thread {

    public final String name;

    public NamedThread(Runnable runnable, String name, ThreadGroup group) {
        super(group, runnable, name, 0L);
        this.name = name;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } catch (Throwable e) {
            SdkSettings.onThreadError(e, this.name);
        }
    }
}
