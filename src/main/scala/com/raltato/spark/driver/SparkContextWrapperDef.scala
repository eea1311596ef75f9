/*
 * Declares the Spark operations the driver relies on, so holders and callers depend on this trait
 * rather than on a SparkSession. SparkContextWrapper is the implementation that forwards them to a
 * session.
 */
package com.raltato.spark.driver

import java.util.Properties

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.sql.sources.BaseRelation

trait SparkContextWrapperDef {
  def listDatabases(): Array[String]

  def clearCache(): Unit

  def table(tableName: String): DataFrame

  def cacheTable(tableName: String): Unit

  def uncacheTable(tableName: String): Unit

  def sql(sqlText: String): DataFrame

  def sparkContext: SparkContext

  def sqlContext: SQLContext

  def tableNames(): Array[String]

  def readJdbc(url: String, table: String, predicates: Array[String], connectionProperties: Properties): DataFrame

  def readJdbc(url: String, table: String, connectionProperties: Properties): DataFrame

  def readJdbc(url: String, table: String, column: String, lowerBound: Long, upperBound: Long, numPartitions: Int, connectionProperties: Properties): DataFrame

  /**
   * The "csv" default applies only when the call goes through this trait type. The implementation
   * separately maps a null or empty fileFormat to csv.
   */
  def readCsv(uri: String, header: Boolean, inferSchema: Boolean, fieldSeparator: String, fileFormat: String = "csv"): DataFrame

  def baseRelationToDataFrame(baseRelation: BaseRelation): DataFrame

  def dropTempView(tableName: String): Unit

  def tableExists(tableName: String): Boolean

  def tableExists(dbName: String, tableName: String): Boolean

  def autoBroadcastJoinThreshold: Option[String]

}
