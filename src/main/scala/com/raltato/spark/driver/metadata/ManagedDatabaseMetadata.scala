package com.raltato.spark.driver.metadata

import java.util

import com.raltato.spark.driver.types.CompoundTableKey

/**
  * Contains managed database metadata
  */
class ManagedDatabaseMetadata() {

  /**
   * Each map is locked on itself, so tables and fileSchemas never share a lock.
   */
  private val tables: util.Map[CompoundTableKey, ManagedTableSchema] = new util.HashMap[CompoundTableKey, ManagedTableSchema]()
  private val fileSchemas: util.Map[String, ManagedFilestoreSchema] = new util.HashMap[String, ManagedFilestoreSchema]()

  def addTable(tableSchema: ManagedTableSchema): Unit = {
    tables synchronized {
      // Keyed on table id plus registered name, so a later put with the same pair replaces the
      // earlier entry.
      tables.put(new CompoundTableKey(tableSchema.getTableId, tableSchema.getSparkRegisteredTableName), tableSchema)
    }
  }

  def addOrUpdateFilestoreSchema(schemaFolder: ManagedFilestoreSchema): Unit = {
    fileSchemas synchronized {
      fileSchemas.put(schemaFolder.getSchemaName, schemaFolder)
    }
  }

  def addOrUpdateTable(tableSchema: ManagedTableSchema): Unit = {
    tables synchronized {
      tables.put( new CompoundTableKey(tableSchema.getTableId, tableSchema.getSparkRegisteredTableName), tableSchema)
    }
  }

  def deleteTable(tableKey: CompoundTableKey): Unit = {
    tables synchronized {
      tables.remove(tableKey)
    }
  }

  def deleteFolderSchema(schemaName: String): Unit = {
    fileSchemas synchronized {
      fileSchemas.remove(schemaName)
    }
  }

  def getTable(tableKey: CompoundTableKey) = {
    tables synchronized {
      tables.get(tableKey)
    }
  }

  def getTables: Array[ManagedTableSchema] = {
    tables synchronized {
      // Copied under the lock, so callers get a snapshot that later adds or deletes do not alter.
      val result = new Array[ManagedTableSchema](tables.size)
      tables.values.toArray(result)
      result
    }
  }

  def getFileSchema(schemaName: String) = {
    fileSchemas synchronized {
      fileSchemas.get(schemaName)
    }
  }

  def getFileSchemas: Array[ManagedFilestoreSchema] = {
    fileSchemas synchronized {
      val result = new Array[ManagedFilestoreSchema](fileSchemas.size)
      fileSchemas.values.toArray(result)
      result
    }
  }

  /**
    * Compare metadata objects and return required updates.
    * Comparison is based on table version
    * @param metadataSqlRequest managed database metadata
    * @return metadata holding the tables and file store schemas that need to be added or updated
    */
  def detectRequiredChanges(metadataSqlRequest: ManagedDatabaseMetadata) = {
    // Fresh holder; the receiver's maps are only read, never changed.
    val metadataDelta = new ManagedDatabaseMetadata()

    // foreach table in metadata request, check if it is already on the list of known tables;
    // unknown tables are added to the delta, known tables are added only if the
    // request carries a higher version and the schemas differ
    for(tableSchema <- metadataSqlRequest.getTables){
      // The lock is taken per incoming table, not for the whole loop, so other writers may
      // interleave between tables.
      tables synchronized {
        val existingTableSchema =
          tables.get(new CompoundTableKey(tableSchema.getTableId, tableSchema.getSparkRegisteredTableName))

        // Example: with stored version 5, incoming 5 or 4 is skipped, while incoming 6 is added
        // unless it equals the stored schema.
        if (existingTableSchema == null) {
          // no schema for table found, add table
          metadataDelta.addTable(tableSchema)
        }
          else if (existingTableSchema.getVersion >= tableSchema.getVersion) {
            // skip, destination version is better or equal
          }
        else { // versions of the table are different
          if (existingTableSchema.equals(tableSchema)) {
            // Table schemas are logically equivalent
          }
          else
            metadataDelta.addTable(tableSchema)
        }
      }
    }

    if (metadataSqlRequest.getFileSchemas != null) {

      for (incomingFilestoreSchema <- metadataSqlRequest.getFileSchemas) {
        val existingFileSchema = getFileSchema(incomingFilestoreSchema.folderSchema.schemaName)
        if (existingFileSchema == null || !existingFileSchema.equals(incomingFilestoreSchema))
          metadataDelta.addOrUpdateFilestoreSchema(incomingFilestoreSchema)
      }
    }

    metadataDelta
  }

}
