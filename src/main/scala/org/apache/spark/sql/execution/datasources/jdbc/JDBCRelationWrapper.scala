package org.apache.spark.sql.execution.datasources.jdbc

import org.apache.spark.Partition

object JDBCRelationWrapper {

  /**
   * No partitioning, a single partition or equal bounds read everything in one partition with no
   * where clause. Otherwise the range is cut into numPartitions strides of equal width: the first
   * partition also takes the nulls and the last one is open-ended, so every row is read once.
   */
  def columnPartition(partitioning: JDBCPartitioningInfoWrapper): Array[Partition] = {
    if (partitioning == null || partitioning.numPartitions <= 1 || partitioning.lowerBound == partitioning.upperBound)
      return Array[Partition](new JDBCPartitionWrapper(null, 0))

    val column = partitioning.column
    val count = partitioning.numPartitions
    // Divided before subtracting, so bounds near the ends of the Long range cannot overflow.
    val stride = partitioning.upperBound / count - partitioning.lowerBound / count
    (0 until count).map { i =>
      val lower = partitioning.lowerBound + i * stride
      val upper = lower + stride
      val whereClause =
        if (i == 0) s"$column < $upper or $column is null"
        else if (i == count - 1) s"$column >= $lower"
        else s"$column >= $lower AND $column < $upper"
      new JDBCPartitionWrapper(whereClause, i): Partition
    }.toArray
  }
}
