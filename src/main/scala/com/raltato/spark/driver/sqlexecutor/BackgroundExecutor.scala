/*
 * Runs driver work off the calling thread: one-off tasks go to a cached thread pool, and recurring
 * ones go to a single-thread scheduler.
 */
package com.raltato.spark.driver.sqlexecutor

import java.util.concurrent.{Callable, ExecutorService, Executors, Future, ScheduledExecutorService, TimeUnit}

class BackgroundExecutor {

  private var threadPool:ExecutorService = Executors.newCachedThreadPool()
  private var scheduledThreadPool: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

  def submit[T](task: Callable[T]): Future[T] = {
    threadPool.submit(task)
  }

  def submitRecurrent(task: Runnable, delay: Long, unit: TimeUnit) = {
    // Runs at once, then again delay after each run ends; the single thread means recurring tasks
    // never overlap.
    scheduledThreadPool.scheduleWithFixedDelay(task, 0, delay, unit)
  }
}
