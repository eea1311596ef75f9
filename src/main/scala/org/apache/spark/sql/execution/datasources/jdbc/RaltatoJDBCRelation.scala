package org.apache.spark.sql.execution.datasources.jdbc

import java.util.Properties

import org.apache.spark.Partition
import org.apache.spark.sql.{SQLContext, SparkSession}

import scala.collection.JavaConverters._

/**
 * Spark's JDBC relation over the given partitions, reporting the known table size to the planner
 * instead of Spark's default estimate.
 */
class RaltatoJDBCRelation(options: JDBCOptions, parts: Array[Partition], tableSizeInBytes: Long, session: SparkSession)
  extends JDBCRelation(JDBCRelation.getSchema(session.sessionState.conf.resolver, options), parts, options)(session) {

  def this(url: String, table: String, parts: Array[Partition], connectionProperties: Properties,
           tableSizeInBytes: Long, sqlContext: SQLContext) =
    this(new JDBCOptions(url, table, connectionProperties.asScala.toMap), parts, tableSizeInBytes, sqlContext.sparkSession)

  override def sizeInBytes: Long = tableSizeInBytes
}
