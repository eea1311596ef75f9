/*
 * Checks the WHERE clauses JDBCRelationWrapper.columnPartition cuts for a partition column: no
 * info or no real range gives one clause-less partition, and a range gives equal strides open at
 * both ends.
 */
package org.apache.spark.sql.execution.datasources.jdbc

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JDBCRelationWrapperTest {
  private def whereClauses(info: JDBCPartitioningInfoWrapper): Seq[String] =
    // Each partition is read as a JDBCPartition to get its clause.
    JDBCRelationWrapper.columnPartition(info).toSeq.map(_.asInstanceOf[JDBCPartition].whereClause)

  @Test
  def noRealRangeReadsEverythingInOnePartition(): Unit = {
    // Null info, one partition, or equal bounds all give a single partition with no clause.
    assertEquals(Seq(null), whereClauses(null))
    assertEquals(Seq(null), whereClauses(JDBCPartitioningInfoWrapper("ID", 0, 100, 1)))
    assertEquals(Seq(null), whereClauses(JDBCPartitioningInfoWrapper("ID", 7, 7, 4)))
  }

  @Test
  def aRangeIsCutInEqualStridesWithOpenEnds(): Unit = {
    // Stride (100 - 0) / 4 = 25; the first clause also takes nulls and values below 0, the last
    // everything from 75 up.
    assertEquals(Seq("ID < 25 or ID is null", "ID >= 25 AND ID < 50", "ID >= 50 AND ID < 75", "ID >= 75"),
      whereClauses(JDBCPartitioningInfoWrapper("ID", 0, 100, 4)))
    // Partitions are numbered from 0 in range order.
    assertEquals(Seq(0, 1, 2, 3), JDBCRelationWrapper.columnPartition(JDBCPartitioningInfoWrapper("ID", 0, 100, 4)).toSeq.map(_.index))
  }
}
