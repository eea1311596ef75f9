/*
 * Checks how ActiveQuery cuts rows into batches by a byte budget, and that ActiveQueryStore hands
 * out one query's batch while another query's background load is still blocked on the shared
 * BackgroundExecutor.
 */
package com.raltato.spark.driver.sqlexecutor

import java.util
import java.util.concurrent.{Callable, CountDownLatch, TimeUnit}

import com.raltato.spark.driver.{RunSqlPartialResponseBinary, TestRows}
import com.raltato.spark.driver.types.SparkTypeWrapper
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.DataTypes
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ActiveQueryTest {
  /**
   * A single long column, built afresh for each mapper.
   */
  private def longs = new util.ArrayList[SparkTypeWrapper](util.Arrays.asList(SparkTypeWrapper.fromDataType(DataTypes.LongType)))

  @Test
  def aBatchEndsWithTheRowThatPassesTheByteBudget(): Unit = {
    val rows = (1L to 5L).map(i => Row(i)).iterator.asJava
    // Each long counts 8 bytes, so a 20-byte budget is passed by the third row.
    val query = new ActiveQuery("job", new OutputRowMapper(longs), rows, false, 20)

    // Trace: 8, 16, then 24 bytes; the third row passes 20, so it closes the batch and the next
    // call gets rows 4 and 5.
    assertEquals(Seq(Some(1L), Some(2L), Some(3L)), TestRows.columns(query.getRowsBinary).head.values)
    assertTrue(query.getHasNext)
    assertEquals(Seq(Some(4L), Some(5L)), TestRows.columns(query.getRowsBinary).head.values)
    assertFalse(query.getHasNext)
  }

  @Test
  def aSlowBatchDoesNotHoldUpTheBatchesOfOtherQueries(): Unit = {
    val executor = new BackgroundExecutor
    val store = new ActiveQueryStore(executor)
    val gate = new CountDownLatch(1)
    // hasNext blocks until the gate opens, holding the slow query's background load.
    val slowRows = new util.Iterator[Row] {
      private var left = 1
      override def hasNext: Boolean = { gate.await(); left > 0 }
      override def next(): Row = { left -= 1; Row(1L) }
    }
    for ((job, rows) <- Seq("slow" -> slowRows, "fast" -> Seq(Row(2L)).iterator.asJava)) {
      val query = new ActiveQuery(job, new OutputRowMapper(longs), rows, false, 100)
      // Each query is parked before its load starts, so the store knows both job ids.
      store.parkQuery(query)
      query.startBackgroundLoadBinary(executor)
    }
    val slow = new Thread(() => store.getNextBatchBinary("slow"))
    slow.start()
    // Polls until the caller blocks waiting for the slow batch.
    while (slow.getState != Thread.State.WAITING) Thread.sleep(10)

    // The slow batch is still loading while the fast one is handed out.
    val fast = executor.submit(new Callable[RunSqlPartialResponseBinary] {
      override def call(): RunSqlPartialResponseBinary = store.getNextBatchBinary("fast")
    })
    // The gate opens even if the assertion fails, so the slow thread can finish.
    try assertEquals(Seq(Some(2L)), TestRows.columns(fast.get(10, TimeUnit.SECONDS).rows).head.values)
    finally gate.countDown()
    slow.join(10000)
    assertFalse(slow.isAlive)
  }
}
