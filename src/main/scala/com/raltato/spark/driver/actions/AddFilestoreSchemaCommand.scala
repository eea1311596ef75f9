/*
 * Registers a file-store schema folder in the managed database metadata by passing it to
 * addOrUpdateFilestoreSchema, logging before and after.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.{ManagedDatabaseMetadata, ManagedFilestoreSchema}

class AddFilestoreSchemaCommand(var schemaFolder: ManagedFilestoreSchema)
  extends MetadataChangeActionCommand {

  /**
    * Apply this MetadataChangeActionCommand onto the Raltato Spark State.
    */
  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit = {
    try {
      logger.debug(s"Start adding a virtual schema: ${schemaFolder.getSchemaName} for the file path: '${schemaFolder.getFileSystemPath}'")
      managedDatabaseMetadata.addOrUpdateFilestoreSchema(schemaFolder)
      logger.debug(s"Finished adding a schema folder ${schemaFolder.getSchemaName}")
    } catch {
      // Only RuntimeExceptions are caught here; they are logged with the schema name and rethrown
      // unchanged, so the caller still sees the failure and nothing is undone.
      case ex: RuntimeException =>
      logger.error(s"Failed to a virtual file folder schema: ${schemaFolder.getSchemaName}", ex)
      throw ex
    }
  }
}
