/*
 * Keeps active queries by job group id so later calls can fetch further batches. Each fetch waits
 * for the batch loaded in the background. It then starts loading the next batch, or drops the
 * query once no rows remain or loading failed. Map access happens under the store lock, and
 * queries idle too long are swept out while new ones are parked.
 */
package com.raltato.spark.driver.sqlexecutor

import com.raltato.spark.driver.RunSqlPartialResponseBinary

class ActiveQueryStore ( var backgroundExecutor: BackgroundExecutor) {

  import java.util.Date
  import java.util.concurrent.ExecutionException
  import scala.collection.JavaConversions._
  private val queries = new java.util.HashMap[String, ActiveQuery]()
  private var parkedQueriesCountSinceCleanup = 0
  /**
   * Five minutes: 5 * 60 * 1000 = 300000 ms.
   */
  private val maxQueryAgeMilis: Long = 5 * 60 * 1000

  private def cleanupOldQueries() = {
    parkedQueriesCountSinceCleanup += 1
    // The test subtracts this call's increment, so cleanup runs on every 17th park. The first park
    // makes the counter 1 (0 >= 16 is false), and the seventeenth makes it 17 (16 >= 16), which
    // triggers cleanup and resets the counter.
    if (parkedQueriesCountSinceCleanup - 1 >= ActiveQueryStore.CLEANUP_THRESHOLD) {
      parkedQueriesCountSinceCleanup = 0
      val dateNow = new Date()
      val timestampNow = dateNow.getTime

      val oldQueryTimestamp = timestampNow - maxQueryAgeMilis
      // Ids are gathered first and removed afterwards, because removing from a HashMap while
      // iterating its values would fail.
      val queriesForRemoval = new java.util.ArrayList[String]()
      for (query <- queries.values())
      {
        val lastAccessTime = query.getLastAccessTime
        if (lastAccessTime != null && lastAccessTime.getTime < oldQueryTimestamp) {
          queriesForRemoval.add(query.getJobGroupId)
        }
      }

      for (jobId <- queriesForRemoval)
        queries.remove(jobId)
    }
  }

  def parkQuery(activeQuery: ActiveQuery): Unit = {
    synchronized {
      cleanupOldQueries()

      // A query with the same job group id replaces the earlier entry.
      queries.put(activeQuery.getJobGroupId, activeQuery)
    }
  }

  def getQuery(jobGroupId: String): ActiveQuery = {
    synchronized {
      queries.get(jobGroupId)
    }
  }

  @throws[ExecutionException]
  @throws[InterruptedException]
  def getNextBatchBinary(jobGroupId: String): RunSqlPartialResponseBinary = {
    val activeQuery = getQuery(jobGroupId)
    if (activeQuery == null) {
      throw new RuntimeException("Query for job " + jobGroupId + " not found")
    }

    try {
      val futureResponse = activeQuery.getFutureResponseBinary
      // Expects a background load to have been started. This blocks until the batch is ready,
      // outside the store lock, so calls for other jobs go on.
      val response: RunSqlPartialResponseBinary = futureResponse.get
      if (response.isHasNext) {
        // Starting the next load now lets that batch be prepared while the caller handles this
        // one.
        activeQuery.startBackgroundLoadBinary(backgroundExecutor)
      } else {
        removeQuery(jobGroupId)
      }
      response
    } catch {
      case e: Throwable =>
        removeQuery(jobGroupId)
        throw e
    }
  }

  def removeQuery(jobGroupId: String) : Unit = {
    synchronized {
      queries.remove(jobGroupId)
    }
  }

}
object ActiveQueryStore {
  val CLEANUP_THRESHOLD = 16
}
