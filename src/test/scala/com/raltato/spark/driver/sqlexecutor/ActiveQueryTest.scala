package com.raltato.spark.driver.sqlexecutor

import java.util

import com.raltato.spark.driver.TestRows
import com.raltato.spark.driver.types.SparkTypeWrapper
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.DataTypes
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ActiveQueryTest {

  @Test
  def aBatchEndsWithTheRowThatPassesTheByteBudget(): Unit = {
    val wrappers = new util.ArrayList[SparkTypeWrapper](util.Arrays.asList(SparkTypeWrapper.fromDataType(DataTypes.LongType)))
    val rows = (1L to 5L).map(i => Row(i)).iterator.asJava
    // Each long counts 8 bytes, so a 20-byte budget is passed by the third row.
    val query = new ActiveQuery("job", new OutputRowMapper(wrappers), rows, false, 20)

    assertEquals(Seq(Some(1L), Some(2L), Some(3L)), TestRows.columns(query.getRowsBinary).head.values)
    assertTrue(query.getHasNext)
    assertEquals(Seq(Some(4L), Some(5L)), TestRows.columns(query.getRowsBinary).head.values)
    assertFalse(query.getHasNext)
  }
}
