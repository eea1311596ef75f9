/*
 * Records an already defined table in the managed metadata without calling Spark: any earlier
 * import error is cleared, statistics are marked as populated, and the table is added.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.{ManagedDatabaseMetadata, ManagedTableSchema}

class RegisterTableActionCommand(var newTable: ManagedTableSchema) extends MetadataChangeActionCommand {
  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit = try {
    newTable.setImportError(null)
    newTable.hasStatisticsPopulated = true
    managedDatabaseMetadata.addTable(newTable)
    logger.debug("Spark table " + newTable.introduceTableByString + " registered")
  } catch {
    // Only runtime failures are caught; they are logged, kept on the schema as its import error
    // and rethrown.
    case e: RuntimeException =>
      logger.error("Failed to add Spark table: " + newTable.introduceTableByString, e)
      newTable.setImportError(e)
      throw e
  }
}
