/*
 * Takes a table out of the Spark cache and clears its cached flag. Built from a key, it looks the
 * schema up in the managed metadata at execution time; built from a schema object, it uses that
 * object directly and skips the lookup.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.{ManagedDatabaseMetadata, ManagedTableSchema}
import com.raltato.spark.driver.types.CompoundTableKey

class UncacheTableActionCommand(val tableKey: CompoundTableKey) extends MetadataChangeActionCommand {

  /**
   * Derives the key from the schema's id and registered Spark name, then keeps the schema so
   * execute can skip the metadata lookup.
   */
  def this(tableSchema: ManagedTableSchema) {
    this(new CompoundTableKey(tableSchema.getTableId,
      tableSchema.getSparkRegisteredTableName))
    baseTableSchema = tableSchema
  }
  private[this] var baseTableSchema: ManagedTableSchema = null

  def getTableId: Int = tableKey.id

  
  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit = {
    var tname : String = null 
    
    // Null means the key constructor was used, so the schema has to be resolved from the metadata.
    if (baseTableSchema == null) {
      val tableSchema = managedDatabaseMetadata.getTable(tableKey)
      sparkContext.uncacheTable(tableSchema.getSparkRegisteredTableName)
      tableSchema.setIsCached(false)
      tname = tableSchema.introduceTableByString
      
    } else {

      sparkContext.uncacheTable(baseTableSchema.getSparkRegisteredTableName)
      baseTableSchema.setIsCached(false)
      tname = baseTableSchema.introduceTableByString
       
    }
    
    logger.debug("Table removed from cache: " + tname)  
  }

}
