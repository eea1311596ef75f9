/*
 * Maps one incoming change action to the matching command. The action's variants are tested in a
 * fixed order and the first one that is set decides the command, which is built from that
 * variant's payload, linked back to the original action and returned. An action with none of these
 * variants set raises a RuntimeException that includes the action's text.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.MetadataChangeAction
import com.raltato.spark.driver.metadata.{ManagedFilestoreSchema, ManagedTableSchema, MsSqlJdbcConnectionProperties}
import com.raltato.spark.driver.types._

class MetadataChangeActionCommandFactory() {
  def createCommand(metadataChangeAction: MetadataChangeAction): MetadataChangeActionCommand = {
    if (metadataChangeAction.isSetAddJdbcTableAction) {
      val addJdbcTableAction = metadataChangeAction.getAddJdbcTableAction
      // The table schema pairs the table definition with connection properties wrapped as
      // MsSqlJdbcConnectionProperties from the action's connection details.
      val addJdbcTableActionCommand = new AddJdbcTableActionCommand(new ManagedTableSchema(addJdbcTableAction.getTable,
        new MsSqlJdbcConnectionProperties(addJdbcTableAction.getConnectionDetails)))
      addJdbcTableActionCommand.setMetadataChangeAction(metadataChangeAction)
      return addJdbcTableActionCommand
    }
    else if (metadataChangeAction.isSetAddSqlViewAction) {
      val addSqlViewAction = metadataChangeAction.getAddSqlViewAction
      // Views get a schema from the view definition alone, with no connection properties.
      val addSqlViewActionCommand = new AddSqlViewActionCommand(new ManagedTableSchema(addSqlViewAction.getView))
      addSqlViewActionCommand.setMetadataChangeAction(metadataChangeAction)
      addSqlViewActionCommand
    }
    else if (metadataChangeAction.isSetCacheTableAction) {
      val cacheTableAction = metadataChangeAction.getCacheTableAction
      // Caching addresses the table by a key of id and table name rather than a full schema; the
      // schema is looked up in the managed metadata only when the command runs.
      val cacheTableActionCommand = new CacheTableActionCommand(new CompoundTableKey(
        cacheTableAction.tableId, cacheTableAction.getTableName))
      cacheTableActionCommand.setMetadataChangeAction(metadataChangeAction)
      cacheTableActionCommand
    }
    else if (metadataChangeAction.isSetRemoveTableRegistrationAction) {
      val removeTableRegistrationAction = metadataChangeAction.getRemoveTableRegistrationAction

      // Removing a table registration becomes a temporary view drop, keyed the same way as
      // caching.
      val dropTempTableActionCommand = new DropTempTableActionCommand(new CompoundTableKey(
        removeTableRegistrationAction.tableId, removeTableRegistrationAction.getTableName))
      dropTempTableActionCommand.setMetadataChangeAction(metadataChangeAction)
      dropTempTableActionCommand
    }
    else if (metadataChangeAction.isSetAddVirtualFileFolderAction) {
      val addVirtualFileFolderAction = metadataChangeAction.getAddVirtualFileFolderAction
      // A new virtual file folder is wrapped as a managed filestore schema built from the folder
      // schema.
      val addVirtualFileFolderCommand = new AddFilestoreSchemaCommand(
        new ManagedFilestoreSchema(addVirtualFileFolderAction.getFolderSchema))
      addVirtualFileFolderCommand.setMetadataChangeAction(metadataChangeAction)
      addVirtualFileFolderCommand
    }
    else if (metadataChangeAction.isSetRemoveVirtualFileFolderAction) {
      val removeVirtualFileFolderAction = metadataChangeAction.getRemoveVirtualFileFolderAction
      // Removing a virtual file folder needs only the schema name.
      val removeVirtualFileFolderCommand = new RemoveVirtualFileFolderCommand(removeVirtualFileFolderAction.schemaName)
      removeVirtualFileFolderCommand.setMetadataChangeAction(metadataChangeAction)
      removeVirtualFileFolderCommand
    }
    else throw new RuntimeException("Unknown metadata change action: " + metadataChangeAction.toString)
  }
}
