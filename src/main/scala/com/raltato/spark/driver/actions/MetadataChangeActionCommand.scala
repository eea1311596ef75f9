/*
 * Base for the metadata change commands: each subclass implements execute against the Spark
 * context wrapper and the managed metadata, and all share a logger named after the concrete class.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.MetadataChangeAction
import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.ManagedDatabaseMetadata
import org.apache.log4j.{LogManager, Logger}

abstract class MetadataChangeActionCommand{
  def getMetadataChangeAction: MetadataChangeAction = metadataChangeAction

  def setMetadataChangeAction(metadataChangeAction: MetadataChangeAction) = {
    this.metadataChangeAction = metadataChangeAction
  }

  /**
   * The action a command was built from; null until the factory sets it after construction.
   */
  private var metadataChangeAction: MetadataChangeAction = null
  protected val logger: Logger = LogManager.getLogger(this.getClass)
  def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit
}
