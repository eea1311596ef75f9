/*
 * Registers an SQL view as a Spark temporary table by running the view's SQL, optionally
 * repartitioning the result, registering it under the table's Spark name and adding or replacing
 * it in the managed metadata. A failure at any step is logged, stored on the schema as its import
 * error and rethrown.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.{ManagedDatabaseMetadata, ManagedTableSchema}

class AddSqlViewActionCommand(var newTable: ManagedTableSchema) extends MetadataChangeActionCommand {

  def getNewTable: ManagedTableSchema = newTable

  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit = try {
    val sparkView = newTable.thriftTableSchema.tableType.getSparkView
    logger.debug("Start adding temporary table: " + newTable.introduceTableByString + " as an SQL View: '" + sparkView.viewSparkSql + "'")
    var df = sparkContext.sql(sparkView.viewSparkSql)

    // check partitionning
    val partitioningConf = newTable.thriftTableSchema.partitioningConfiguration

    if (partitioningConf != null && partitioningConf.isSetRandomRepartitioning) {

      val partitionCount = partitioningConf.getRandomRepartitioning.partitionCount
      logger.debug("Random partitioning count of partitions: " + partitionCount)
      // Only counts above one repartition: a count of 8 gives repartition(8), while 1, 0 or a
      // negative count keep the query's own partitioning.
      if (partitionCount > 1) df = df.repartition(partitionCount)
    }

    df.registerTempTable(newTable.getSparkRegisteredTableName)
    // Clears any error left by an earlier failed attempt before the metadata is updated.
    newTable.setImportError(null)
    managedDatabaseMetadata.addOrUpdateTable(newTable)
    logger.debug("Finished adding temporary table " + newTable.introduceTableByString)
  } catch {
    case e: Exception =>
      logger.error("Failed to add temporary table: " + newTable.introduceTableByString, e)
      newTable.setImportError(e)
      throw e
  }
}
