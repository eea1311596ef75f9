/*
 * Removes a table by resolving its key in the managed metadata, dropping the Spark temporary view
 * under its registered name, then deleting the metadata entry.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.ManagedDatabaseMetadata
import com.raltato.spark.driver.types.CompoundTableKey

class DropTempTableActionCommand(var tableKey: CompoundTableKey) extends MetadataChangeActionCommand {

  def getTableId: Int = tableKey.id


  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata) = {

    val tableMeta = managedDatabaseMetadata.getTable(tableKey)
    logger.debug("Drop temp table: " + tableMeta.introduceTableByString)
    sparkContext.dropTempView(tableMeta.getSparkRegisteredTableName)
    // Deleted last because the lookup above needs the entry to find the view name.
    managedDatabaseMetadata.deleteTable(tableKey)
  }

}
