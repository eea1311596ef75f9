/*
 * Builds a ManagedDatabaseMetadata from an incoming request. Each table schema in the request is
 * wrapped in a ManagedTableSchema together with one MsSqlJdbcConnectionProperties made from the
 * request's connection details. The wrapped schema is then added under its table id and registered
 * name. The SQL-request path also wraps file store schemas when their list is not null, while the
 * update path handles tables only. Each call returns a new metadata object.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.{SqlRequestMetadata, UpdateMetadataRequest}
import org.apache.log4j.LogManager

import collection.JavaConversions._

/**
  * Creates managed database metadata object on the basis of the metadata request parameter
  */
class ManagedDatabaseMetadataFactory {

  /**
    * Creates ManagedDatabaseMetadata object
    * @param metadata metadata of tables and virtual folders
    * @return metadata holding the request's tables and file store schemas
    */
  def createManagedDatabaseMetadataForSqlRequest(metadata: SqlRequestMetadata): ManagedDatabaseMetadata = {
    // One properties object is built per request and shared by every table schema created from it.
    val raltatoConnectionProperties = new MsSqlJdbcConnectionProperties(metadata.getConnectionDetails)

    ManagedDatabaseMetadataFactory.logger.debug(" -> createManagedDatabaseMetadataForSqlRequest")

    val managedDatabaseMetadata = new ManagedDatabaseMetadata
    // add tables to ManagedDatabaseMetadata
    for(sparkTableSchema <- metadata.getTables ){
      val managedTableSchema = new ManagedTableSchema(sparkTableSchema, raltatoConnectionProperties)
      // addTable puts the schema into a HashMap under a CompoundTableKey of table id and
      // registered name, so a key equal to an earlier one replaces that entry.
      managedDatabaseMetadata.addTable(managedTableSchema)

      ManagedDatabaseMetadataFactory.logger.debug("\tintroducing: " + managedTableSchema.introduceTableByString + "@" + sparkTableSchema.getVersion )
    }

    // A null file store list is skipped, and an empty one adds nothing.
    if (metadata.getFilestoreSchemas != null) {
      for (filestoreSchema<- metadata.getFilestoreSchemas) {
        val managedFilestoreSchema = new ManagedFilestoreSchema(filestoreSchema)
        // Schemas are keyed by schema name, so a later schema with the same name overwrites an
        // earlier one.
        managedDatabaseMetadata.addOrUpdateFilestoreSchema(managedFilestoreSchema)

        ManagedDatabaseMetadataFactory.logger.debug("\tintroducing: " + managedFilestoreSchema.folderSchema.schemaName )
      }
    }

    ManagedDatabaseMetadataFactory.logger.debug("createManagedDatabaseMetadataForSqlRequest -> ")
    managedDatabaseMetadata
  }

  /**
   * Handles tables the same way as the SQL-request path, but never reads file store schemas, so
   * the result holds none.
   */
  def createManagedDatabaseMetadata(updateMetadataRequest: UpdateMetadataRequest) = {
    val raltatoConnectionProperties = new MsSqlJdbcConnectionProperties(updateMetadataRequest.getConnectionDetails)

    ManagedDatabaseMetadataFactory.logger.debug(" -> createManagedDatabaseMetadata")

    val managedDatabaseMetadata = new ManagedDatabaseMetadata
    // add tables to ManagedDatabaseMetadata
    for(sparkTableSchema <- updateMetadataRequest.getTables ){
      val managedTableSchema = new ManagedTableSchema(sparkTableSchema, raltatoConnectionProperties)
      managedDatabaseMetadata.addTable(managedTableSchema)
      ManagedDatabaseMetadataFactory.logger.debug("\tintroducing: " + managedTableSchema.introduceTableByString + "@" + sparkTableSchema.getVersion )
    }

    ManagedDatabaseMetadataFactory.logger.debug("createManagedDatabaseMetadata -> ")
    managedDatabaseMetadata
  }

}

object ManagedDatabaseMetadataFactory {

  /**
   * Shared logger for both builder methods, named after the class.
   */
  private val logger = LogManager.getLogger(classOf[ManagedDatabaseMetadataFactory])
}
