/*
 * Holds the current ManagedDatabaseMetadata in one mutable field. It starts empty and is replaced
 * as a whole by setMetadata or clearMetadata.
 */
package com.raltato.spark.driver.metadata

import org.apache.log4j.LogManager

class MetadataProvider {

  private val logger = LogManager.getLogger(classOf[MetadataProvider])

  private var metadata = new ManagedDatabaseMetadata

  def getMetadata: ManagedDatabaseMetadata = metadata

  def setMetadata(metadata: ManagedDatabaseMetadata): Unit = {
    this.metadata = metadata
  }

  def clearMetadata(): Unit = {
    logger.debug("clearing metadata")
    metadata = new ManagedDatabaseMetadata()
  }
}
