/*
 * Deletes a virtual file folder schema from the managed metadata by name; Spark itself is not
 * called.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.ManagedDatabaseMetadata

class RemoveVirtualFileFolderCommand(var schemaName: String) extends MetadataChangeActionCommand {

  def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit = {
    try {
      logger.debug("Start removing a virtual schema: " + schemaName)
      managedDatabaseMetadata.deleteFolderSchema(schemaName)
      logger.debug("Finished removing a schema folder " + schemaName)
    }
    catch {
      // The failure is logged with the schema name and rethrown so the caller sees it.
      case e: RuntimeException =>
        logger.error("Failed to remove a virtual file folder schema: " + schemaName,e)
        throw e
    }
  }

}
