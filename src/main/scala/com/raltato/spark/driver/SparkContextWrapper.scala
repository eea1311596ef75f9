/*
 * Implements SparkContextWrapperDef by forwarding each call to one SparkSession: catalog lookups,
 * caching, SQL, and JDBC and file reads. Most methods are one-line delegations. A few add their
 * own logic: tableNames filters and quotes names, readCsv fills in defaults for empty settings,
 * and the two-argument tableExists falls back to the current database.
 */
package com.raltato.spark.driver

import java.util.Properties

import org.apache.spark.sql._
import org.apache.spark.sql.sources.BaseRelation

/***
  * Typed interface to Spark
  *
  * @param sparkSession Spark session used
  */
class SparkContextWrapper(private val sparkSession: SparkSession) extends SparkContextWrapperDef {

  /**
   * Collects the catalog's database Dataset to the driver and keeps only the names.
   */
  override def listDatabases(): Array[String] = sparkSession.catalog.listDatabases().collect().map(x => x.name)

  def clearCache(): Unit = sparkSession.catalog.clearCache

  def table(tableName: String): DataFrame = sparkSession.table(tableName)

  def cacheTable(tableName: String): Unit = sparkSession.catalog.cacheTable(tableName)

  def uncacheTable(tableName: String): Unit = sparkSession.catalog.uncacheTable(tableName)

  def sql(sqlText: String): DataFrame = sparkSession.sql(sqlText)

  def sparkContext = sparkSession.sparkContext

  def sqlContext = sparkSession.sqlContext

  def tableNames(): Array[String] = {
    import sparkSession.sqlContext.implicits._
    // Keeps only non-temporary tables and backtick-quotes both parts, e.g. database sales and
    // table orders become `sales`.`orders`. The implicits import supplies the symbol-to-column
    // conversion and the String encoder that map needs.
    sparkSession.catalog.listTables().filter('isTemporary === false).map(t => s"`${t.database}`.`${t.name}`").collect()
  }

  def readJdbc(url: String, table: String, predicates: Array[String], connectionProperties: Properties): DataFrame = {
    sparkSession.read.jdbc(url, table, predicates, connectionProperties)
  }

  def readJdbc(url: String, table: String, connectionProperties: Properties): DataFrame = {
    sparkSession.read.jdbc(url, table, connectionProperties)
  }

  /**
   * Spark splits the range from lowerBound to upperBound on column into numPartitions parallel
   * queries. The bounds only set the stride, so rows outside them are still read into the edge
   * partitions.
   */
  def readJdbc(url: String, table: String, column: String, lowerBound: Long, upperBound: Long, numPartitions: Int, connectionProperties: Properties): DataFrame = {
    sparkSession.read.jdbc(url, table, column, lowerBound, upperBound, numPartitions, connectionProperties)
  }

  def readCsv(uri: String, header: Boolean, inferSchema: Boolean, fieldSeparator: String, fileFormat: String): DataFrame = {
    // Booleans become the "true"/"false" strings Spark options take; a null or empty separator
    // falls back to a comma, and a null or empty format to CSV.
    sparkSession.read
      .format(if (fileFormat == null || fileFormat.equals("")) "csv" else fileFormat)
      .option("header", if (header) "true" else "false")
      .option("inferSchema", if (inferSchema) "true" else "false")
      .option("delimiter", if (fieldSeparator == null || fieldSeparator.equals("")) "," else fieldSeparator)
      .load(uri)
  }

  def baseRelationToDataFrame(baseRelation: BaseRelation): DataFrame = sparkSession.baseRelationToDataFrame(baseRelation)

  def dropTempView(tableName: String): Unit = sparkSession.catalog.dropTempView(tableName)

  def tableExists(tableName: String): Boolean = sparkSession.catalog.tableExists(tableName)

  def tableExists(dbName: String, tableName: String): Boolean = {
    // An empty dbName uses the one-argument lookup, which resolves the table name against the
    // session's current database.
    if (dbName.isEmpty) tableExists(tableName) else sparkSession.catalog.tableExists(dbName, tableName)
  }

  /**
   * Reads only the SparkConf the context started with, so it gives None when the key was not set
   * there.
   */
  def autoBroadcastJoinThreshold: Option[String] = sparkContext.getConf.getOption("spark.sql.autoBroadcastJoinThreshold")
}
