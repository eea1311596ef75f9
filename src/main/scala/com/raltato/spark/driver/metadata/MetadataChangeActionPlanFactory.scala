/*
 * Builds an ordered list of change commands that brings Spark's registered tables, views and cache
 * in line with a new managed database metadata snapshot. For an update, each incoming table is
 * matched to the stored one by a compound key of table id and Spark name, and its version is
 * compared; commands are emitted only where something changed, and filestore schema commands
 * follow. For a reset, every old table is dropped and every new one is registered without
 * comparison. Both paths choose the registration command through the table type dispatch, which
 * passes the filestore service on to filestore tables.
 */
package com.raltato.spark.driver.metadata

import java.util

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.actions._
import com.raltato.spark.driver.configuration.FileStoreService
import com.raltato.spark.driver.infrastructure.StringExtensions._
import com.raltato.spark.driver.types.CompoundTableKey
import org.apache.log4j.{LogManager, Logger}

object MetadataChangeActionPlanFactory {
  /**
   * The logger is named after the class, so the companion and the instances log under one
   * category.
   */
  private val logger: Logger = LogManager.getLogger(classOf[MetadataChangeActionPlanFactory])
}

class MetadataChangeActionPlanFactory(val fileStoreService: FileStoreService) {

  import MetadataChangeActionPlanFactory._

  def createMetadataChangeActionsForUpdateRequest(oldMetadata: ManagedDatabaseMetadata,
                                                  newMetadata: ManagedDatabaseMetadata,
                                                  sparkContext: SparkContextWrapperDef)
  : util.List[MetadataChangeActionCommand] = {
    val metadataChangeActions = new util.ArrayList[MetadataChangeActionCommand]
    for (newTableSchema <- newMetadata.getTables) {
      val sparkTempTableName: String = newTableSchema.getSparkRegisteredTableName
      // Fails with IllegalArgumentException when a table has neither a positive id nor a Spark
      // name, for example id 0 with a null name.
      require((newTableSchema.getTableId > 0) || sparkTempTableName != null, """"newMetadata" argument was wrong. It contains a table without Spark specific name set.""")
      logger.debug("Analyzing table: " + newTableSchema.introduceTableByString)
      val tableMetaKey: CompoundTableKey = new CompoundTableKey(newTableSchema.getTableId, sparkTempTableName)
      // Declared var because later steps set it to null to mean "treat as absent", and that drives
      // the register and cache decisions further down.
      var oldTableSchema: ManagedTableSchema = oldMetadata.getTable(tableMetaKey)
      // Skip when a stored schema exists and its version is not lower than the incoming one. An
      // equal version is skipped too.
      if ((oldTableSchema != null) && (oldTableSchema.getVersion >= newTableSchema.getVersion)) {
        logger.debug("Version check: skipping the incoming schema.")
      } else if (sparkTempTableName == null) {
        if ((oldTableSchema != null) && (sparkContext.table(oldTableSchema.getSparkRegisteredTableName) != null)) {
          metadataChangeActions.add(new UncacheTableActionCommand(tableMetaKey))
          metadataChangeActions.add(new DropTempTableActionCommand(tableMetaKey))
        }
      } else {
        // A stored schema whose table no longer exists in Spark is uncached if it was cached, then
        // forgotten so that the table is registered afresh below.
        if ((oldTableSchema != null) && !sparkContext.tableExists(sparkTempTableName.getDbName, sparkTempTableName.getTableName)) {
          if (oldTableSchema.isCached) {
            val uncacheTableActionCommand = new UncacheTableActionCommand(oldTableSchema)
            metadataChangeActions.add(uncacheTableActionCommand)
            logger.debug("Marked as not to be cached: " + oldTableSchema.introduceTableByString)
          }
          oldTableSchema = null
        }
        // An import error on the stored schema also forces registration, and no drop command is
        // emitted in that case.
        if ((oldTableSchema == null) || (oldTableSchema.getImportError != null)) {
          val addTableCommand: MetadataChangeActionCommand = createTableOrViewRegisterAction(newTableSchema)
          metadataChangeActions.add(addTableCommand)
          oldTableSchema = null
        } else if (!newTableSchema.equalsIgnoreIsCached(oldTableSchema)) {
          metadataChangeActions.add(new UncacheTableActionCommand(tableMetaKey))
          metadataChangeActions.add(new DropTempTableActionCommand(tableMetaKey))
          metadataChangeActions.add(createTableOrViewRegisterAction(newTableSchema))
          oldTableSchema = null
          logger.debug("Re-registering required: " + newTableSchema.introduceTableByString
            + ", new connection details: " + newTableSchema.getConnectionProperties)
        }
        // Example: a cached table that was just re-registered has a null stored schema, so a cache
        // command follows the register command; an unchanged cached table gets none.
        if (newTableSchema.isCached && ((oldTableSchema == null) || !oldTableSchema.isCached)) {
          val cacheTableActionCommand = new CacheTableActionCommand(tableMetaKey)
          metadataChangeActions.add(cacheTableActionCommand)
          logger.debug("Marked as to be cached: " + newTableSchema.introduceTableByString)
        }
        else if (!newTableSchema.isCached && (oldTableSchema != null) && oldTableSchema.isCached) {
          val uncacheTableActionCommand = new UncacheTableActionCommand(tableMetaKey)
          metadataChangeActions.add(uncacheTableActionCommand)
          logger.debug("Marked as not to be cached: " + newTableSchema.introduceTableByString)
        }
      }
      // The size is a running total over all tables analyzed so far, not a count for this table.
      logger.debug("Analyzing table: " + newTableSchema.introduceTableByString + " finished. "
        + metadataChangeActions.size.toString + " change(s) requested")
    }
    // Every incoming filestore schema is added without any comparison, after all table commands.
    for (newFilestoreSchema <- newMetadata.getFileSchemas) {
      val addFilestoreSchemaCommand = new AddFilestoreSchemaCommand(newFilestoreSchema)
      metadataChangeActions.add(addFilestoreSchemaCommand)
      logger.debug("Added a filestore schema: " + newFilestoreSchema.folderSchema)
    }
    metadataChangeActions
  }

  /**
   * The type flags are checked in a fixed order and the first one set wins; a table with no flag
   * set throws RuntimeException naming its Spark table.
   */
  def createTableOrViewRegisterAction(newTableSchema: ManagedTableSchema): MetadataChangeActionCommand = {
    if (newTableSchema.thriftTableSchema.tableType.isSetJdbcToRaltato)
      new AddJdbcTableActionCommand(newTableSchema)
    else if (newTableSchema.thriftTableSchema.tableType.isSetSparkView)
      new AddSqlViewActionCommand(newTableSchema)
    else if (newTableSchema.thriftTableSchema.tableType.isSetFileTable)
      new AddFilestoreTableCommand(newTableSchema, fileStoreService)
    else if (newTableSchema.thriftTableSchema.tableType.isSetSparkTable)
      new RegisterTableActionCommand(newTableSchema)
    else throw new RuntimeException("Table `" + newTableSchema.thriftTableSchema.sparkRegisteredTableName + "` has no table type specified")
  }

  /**
   * No version or equality checks are made here; all drops come before any registration, and no
   * uncache or filestore schema commands are emitted.
   */
  def createMetadataChangeActionsForResetRequest(oldMetadata: ManagedDatabaseMetadata,
                                                 newMetadata: ManagedDatabaseMetadata
                                                )
  : util.List[MetadataChangeActionCommand] = {
    val metadataChangeActions = new util.ArrayList[MetadataChangeActionCommand]
    for (currentTableSchema <- oldMetadata.getTables) {
      metadataChangeActions.add(new DropTempTableActionCommand(new CompoundTableKey(currentTableSchema.getTableId, currentTableSchema.getSparkRegisteredTableName)))
    }
    for (newTableSchema <- newMetadata.getTables) {
      val addTableCommand: MetadataChangeActionCommand = createTableOrViewRegisterAction(newTableSchema)
      metadataChangeActions.add(addTableCommand)
      if (newTableSchema.isCached) {
        val cacheTableActionCommand = new CacheTableActionCommand(new CompoundTableKey(newTableSchema.getTableId, newTableSchema.getSparkRegisteredTableName))
        metadataChangeActions.add(cacheTableActionCommand)
      }
    }
    metadataChangeActions
  }

}
