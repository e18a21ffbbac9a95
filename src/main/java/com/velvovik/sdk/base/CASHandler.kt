package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.velvovik.internal.threads.NamedThread
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Threads of the SDK: the main thread, one worker thread for the SDK's own state, a pool for
 * network I/O and a background executor for reports. Delays are in milliseconds.
 */
object CASHandler {
    private val mainHandler = Handler(Looper.getMainLooper())

    private val workerThread = HandlerThread("CAS.AI").apply { start() }
    private val workerHandler = Handler(workerThread.looper)

    private val ioPool: ExecutorService = Executors.newCachedThreadPool { r ->
        NamedThread(r, "CAS.AI IO", null).apply { isDaemon = true }
    }
    private val reportExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        NamedThread(r, "CAS.AI Work", null).apply { isDaemon = true }
    }

    @JvmStatic
    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    /** Runs the action on the main thread. */
    @JvmStatic
    fun main(action: Runnable) {
        mainHandler.post(action)
    }

    /** Runs the action on the main thread after the delay; the job cancels it. */
    @JvmStatic
    fun main(delayMs: Int, action: Runnable): CASJob = schedule(mainHandler, delayMs, action)

    /** Runs the action on the SDK worker thread. */
    @JvmStatic
    fun post(action: Runnable) {
        workerHandler.post(action)
    }

    /** Runs the action on the SDK worker thread after the delay; the job cancels it. */
    @JvmStatic
    fun post(delayMs: Int, action: Runnable): CASJob = schedule(workerHandler, delayMs, action)

    /** Runs a network task on the I/O pool. */
    @JvmStatic
    fun postIO(action: Runnable) {
        ioPool.execute(action)
    }

    /** Runs a report or analytics task in the background. */
    @JvmStatic
    fun work(task: Runnable) {
        reportExecutor.execute(task)
    }

    /**
     * Runs the block on the SDK worker thread and waits up to the timeout for its result. On the
     * worker thread itself the block runs at once. Throws when the time runs out or the block
     * throws.
     */
    @JvmStatic
    fun <T> await(timeoutMs: Int, block: Callable<T>): T {
        if (Looper.myLooper() == workerThread.looper) return block.call()
        val task = FutureTask(block)
        workerHandler.post(task)
        return task.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
    }

    private fun schedule(handler: Handler, delayMs: Int, action: Runnable): CASJob {
        val job = action as? CASJob ?: PostedJob(action)
        job.jobHandler = handler
        handler.postDelayed(job, delayMs.toLong())
        return job
    }

    /** A plain action posted with a delay. */
    private class PostedJob(private val action: Runnable) : CASJob {
        @Volatile
        override var jobHandler: Handler? = null

        override val isJobActive: Boolean
            get() = jobHandler != null

        override fun cancelJob() {
            jobHandler?.removeCallbacks(this)
            jobHandler = null
        }

        override fun run() {
            if (jobHandler == null) return
            jobHandler = null
            action.run()
        }
    }
}
