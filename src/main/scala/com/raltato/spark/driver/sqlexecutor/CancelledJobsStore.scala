/*
 * Remembers cancelled job-group ids with their cancel time; after initialize, a recurring task
 * cancels every stored group again and drops entries older than five minutes. The map is guarded
 * by the instance lock, but the Spark cancel calls run outside it on a copied id list. release
 * needs a prior initialize, since it cancels the future that initialize stored.
 */
package com.raltato.spark.driver.sqlexecutor

import java.util
import java.util.concurrent.{ScheduledFuture, TimeUnit}

import com.raltato.spark.driver.SparkContextWrapperDef

import scala.collection.convert.decorateAsScala._

/**
  * It tracks list of cancelled jobs.
  *
  * It also starts a background task to cancel all the jobs, that are accidentally started
  * after cancelJobGroup method was called.
  * The task also clears the job history, so it's size does not grow infinitely.
  */
class CancelledJobsStore(var backgroundExecutor: BackgroundExecutor) {

  var sparkContext : SparkContextWrapperDef = null
  var recurrentTaskFuture : ScheduledFuture[_] = null
  /**
   * Maps a job-group id to the millis of its latest registration; registering the same id again
   * overwrites the time and restarts its age.
   */
  private val cancelledJobs = new java.util.HashMap[String, Long]()
  /**
   * 60 * 5 * 1000 = 300000 ms, so entries are kept for five minutes.
   */
  private val cancelledJobStorageAgeMilis: Long = 60 * 5 * 1000

  def initialize(sparkContextWrapperDef: SparkContextWrapperDef) = {
    sparkContext = sparkContextWrapperDef
    startBackGroundTask()
  }

  def release() = {
    // With false, a run already in progress finishes; it is not interrupted.
    recurrentTaskFuture.cancel(false)
    recurrentTaskFuture = null
    sparkContext = null
  }

  def startBackGroundTask() ={
    recurrentTaskFuture = backgroundExecutor.submitRecurrent(new Runnable {
      override def run(): Unit = {
        cancelAllStoredJobGroups()
        cleanupOldCancelledJobs(System.currentTimeMillis())
      }
    }, 1, TimeUnit.SECONDS)

  }

  def registerCancelledJob(jobGroupId: String): Unit = {
    synchronized {
      cancelledJobs.put(jobGroupId, System.currentTimeMillis)
    }
  }

  def isJobCancelled(jobGroupId : String) : Boolean = {
    synchronized {
      cancelledJobs.containsKey(jobGroupId)
    }
  }

  /**
   * Removal is strict: registered at 1000, an entry survives at now 301000 (age 300000) and goes
   * at 301001. Ids are gathered first and removed afterwards, since removing from the HashMap
   * while iterating it throws ConcurrentModificationException.
   */
  def cleanupOldCancelledJobs(nowMilis : Long): Unit = {
    val jobsToBeRemovedFromStore = new util.ArrayList [String]()

    synchronized {
      for ( (cancelledJobGroupId, timestampMilis) <- cancelledJobs.asScala) {
        val timeFromCancel = nowMilis - timestampMilis
        if (timeFromCancel > cancelledJobStorageAgeMilis) {
          jobsToBeRemovedFromStore.add(cancelledJobGroupId)
        }
      }
      for (jobGroupId <- jobsToBeRemovedFromStore.asScala) {
        cancelledJobs.remove(jobGroupId)
      }
    }
  }

  def cancelAllStoredJobGroups(): Unit = {
    val jobsToBeCancelled = new util.ArrayList[String]
    // Only the id copy is done under the lock, so slow cancelJobGroup calls never block
    // registerCancelledJob or isJobCancelled.
    synchronized {
      for ( (cancelledJobGroupId,_) <- cancelledJobs.asScala) {
        jobsToBeCancelled.add(cancelledJobGroupId)
      }
    }
    for (jobGroupId <- jobsToBeCancelled.asScala) {
      sparkContext.sparkContext.cancelJobGroup(jobGroupId)
    }
  }
}
