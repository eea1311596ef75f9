package org.apache.spark.sql.execution.datasources.jdbc

/**
 * Splits a numeric column's range, lowerBound to upperBound, into numPartitions partitions.
 */
case class JDBCPartitioningInfoWrapper(column: String, lowerBound: Long, upperBound: Long, numPartitions: Int)
