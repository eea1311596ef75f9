package org.apache.spark.sql.execution.datasources.jdbc

/**
 * A Spark JDBC partition reading the rows that match whereClause; a null clause reads every row.
 */
class JDBCPartitionWrapper(whereClause: String, idx: Int) extends JDBCPartition(whereClause, idx)
