/*
 * Wraps a standard ThreadPoolExecutor so it can report when it runs out of work. A counter rises
 * as each worker starts a task and falls as it finishes, and when it falls to zero an optional
 * handler is notified. The companion builds these pools.
 */
package com.raltato.spark.driver.communication

import java.util.concurrent._
import java.util.concurrent.atomic.AtomicLong

trait RaltatoConnectionThreadPoolExecutor extends ThreadPoolExecutor {
  /**
   * Counts tasks between beforeExecute and afterExecute; tasks still waiting in the work queue are
   * not counted.
   */
  private val taskCount = new AtomicLong()
  /**
   * Null until setEmptyHandler is called, so no notification is sent before then.
   */
  private var emptyHandler:ThreadPoolEmptyHandler = null

  def getEmptyHandler:ThreadPoolEmptyHandler = emptyHandler

  def setEmptyHandler(emptyHandler: ThreadPoolEmptyHandler): Unit = {
    this.emptyHandler = emptyHandler
  }

  override protected def beforeExecute(t: Thread, r: Runnable): Unit = {
    super.beforeExecute(t, r)
    taskCount.incrementAndGet
  }

  override protected def afterExecute(r: Runnable, t: Throwable): Unit = {
    super.afterExecute(r, t)
    // afterExecute also runs when the task threw, so failing tasks still decrement. For example,
    // two tasks start (count 2), one fails (1), and the other ends (0), which triggers the
    // handler.
    val activeTaskCount = taskCount.decrementAndGet
    if(activeTaskCount == 0 && emptyHandler != null) {
      // Runs on the worker thread that finished the last running task.
      emptyHandler.threadPoolEmpty
    }
  }
}

/**
 * Each overload passes its arguments unchanged to the matching ThreadPoolExecutor constructor,
 * mixing in the counting trait.
 */
object RaltatoConnectionThreadPoolExecutor {
  def apply(corePoolSize: Int,
            maximumPoolSize: Int,
            keepAliveTime: Long,
            unit: TimeUnit,
            workQueue: BlockingQueue[Runnable]): ThreadPoolExecutor with RaltatoConnectionThreadPoolExecutor =
    new ThreadPoolExecutor(
      corePoolSize,
      maximumPoolSize,
      keepAliveTime,
      unit,
      workQueue) with RaltatoConnectionThreadPoolExecutor

  def apply(corePoolSize: Int,
            maximumPoolSize: Int,
            keepAliveTime: Long,
            unit: TimeUnit,
            workQueue: BlockingQueue[Runnable],
            threadFactory: ThreadFactory): ThreadPoolExecutor with RaltatoConnectionThreadPoolExecutor =
    new ThreadPoolExecutor(
      corePoolSize,
      maximumPoolSize,
      keepAliveTime,
      unit,
      workQueue,
      threadFactory) with RaltatoConnectionThreadPoolExecutor

  def apply(corePoolSize: Int,
            maximumPoolSize: Int,
            keepAliveTime: Long,
            unit: TimeUnit,
            workQueue: BlockingQueue[Runnable],
            handler: RejectedExecutionHandler): ThreadPoolExecutor with RaltatoConnectionThreadPoolExecutor =
    new ThreadPoolExecutor(
      corePoolSize,
      maximumPoolSize,
      keepAliveTime,
      unit,
      workQueue,
      handler) with RaltatoConnectionThreadPoolExecutor

  def apply(corePoolSize: Int,
            maximumPoolSize: Int,
            keepAliveTime: Long,
            unit: TimeUnit,
            workQueue: BlockingQueue[Runnable],
            threadFactory: ThreadFactory,
            handler: RejectedExecutionHandler): ThreadPoolExecutor with RaltatoConnectionThreadPoolExecutor =
    new ThreadPoolExecutor(
      corePoolSize,
      maximumPoolSize,
      keepAliveTime,
      unit,
      workQueue,
      threadFactory,
      handler) with RaltatoConnectionThreadPoolExecutor
}
