/*
 * Caches a registered table in Spark: the schema is looked up by its compound key, its Spark name
 * is cached, and the schema's cached flag is set.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.ManagedDatabaseMetadata
import com.raltato.spark.driver.types.CompoundTableKey

class CacheTableActionCommand(val tableKey: CompoundTableKey) extends MetadataChangeActionCommand {

  def getTableId: Int = tableKey.id

  
  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata) = {
    try{
    val tableSchema = managedDatabaseMetadata.getTable(tableKey)
    sparkContext.cacheTable(tableSchema.getSparkRegisteredTableName)
    tableSchema.setIsCached(true)
    logger.debug("Table cached: " + tableSchema.introduceTableByString)
     
    }catch{
      // A RuntimeException from the lookup or caching only logs a warning with the table id;
      // execute then returns normally and the flag is left unset.
      case ex: RuntimeException => 
        logger.warn("Failed to add Spark table to cache: "+"TableID = " + tableKey.id)
    }
  }

}
