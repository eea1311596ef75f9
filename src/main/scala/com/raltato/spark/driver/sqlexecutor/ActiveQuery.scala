/*
 * Wraps an open Spark row iterator and hands out its rows in size-limited batches encoded by an
 * OutputRowMapper. startBackgroundLoadBinary reads the next batch on the executor and publishes
 * the pending result as a future for the store to wait on. The object lock guards an in-use flag
 * and a last access time, which let the store's cleanup tell idle queries from ones being read.
 */
package com.raltato.spark.driver.sqlexecutor

import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.Future

import com.raltato.spark.driver.RunSqlPartialResponseBinary
import org.apache.spark.sql.Row

import scala.util.control.Breaks._

class ActiveQuery(var jobGroupId:String,
                  var rowMapper: OutputRowMapper,
                  var rowIterator: java.util.Iterator[org.apache.spark.sql.Row],
                  var throwOverflowException: Boolean,
                  var batchSize: Int) {

  import java.util.Date
  private var hasNext = false
  private var lastAccessTime:Date = new Date()
  /**
   * Starts true, so a query never counts as idle before its first batch is read.
   */
  private var inUse = true
  /**
   * Volatile, so a thread waiting for the batch sees the future set by the thread that started the
   * load.
   */
  @volatile private var futureResponseBinary:Future[RunSqlPartialResponseBinary] = null

  def getJobGroupId : String = jobGroupId
  def getHasNext: Boolean = hasNext
  def getFutureResponseBinary: Future[RunSqlPartialResponseBinary] = futureResponseBinary

  def getRowsBinary : ByteBuffer = {
    synchronized {
      inUse = true
      lastAccessTime = new Date()
    }

    try {
      val sparkRows: java.util.List[Row] = new java.util.ArrayList[Row]()
      var totalResultSize: Long = 0
      // collect rows until the estimated batch size is exceeded
      breakable {
        while (rowIterator.hasNext) {
          val sparkRow: Row = rowIterator.next()
          sparkRows.add(sparkRow)
          totalResultSize += rowMapper.estimateRowSize(sparkRow)
          // The row that crosses the limit is kept, so a batch can exceed batchSize and holds at
          // least one row if any remain; with batchSize 100 and rows of 40, three rows (120) are
          // returned.
          if (totalResultSize > batchSize)
            break
        }
      }

      hasNext = rowIterator.hasNext
      rowMapper.mapRowsBinary(sparkRows, throwOverflowException)
    }
    finally {
      synchronized {
        // Done in finally so a failed read still makes the query eligible for cleanup.
        inUse = false
        lastAccessTime = new Date()
      }
    }
  }

  def getLastAccessTime = synchronized {
    // Null tells the cleanup to skip a query that is being read.
    if (inUse)
      null
    else
      lastAccessTime
  }

  def startBackgroundLoadBinary(backgroundExecutor: BackgroundExecutor) = {
    val futureLoadRows: Future[RunSqlPartialResponseBinary] =
    backgroundExecutor.submit(new Callable[RunSqlPartialResponseBinary] {
      override def call(): RunSqlPartialResponseBinary = {
        val response = new RunSqlPartialResponseBinary()
        response.setJobGroupId(getJobGroupId)
        val rows = getRowsBinary
        response.setRows(rows)
        // Reads the hasNext that getRowsBinary just set on this same thread.
        response.setHasNext(hasNext)
        response
      }
    })

    futureResponseBinary = futureLoadRows
  }
}
