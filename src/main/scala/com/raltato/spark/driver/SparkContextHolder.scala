/*
 * Keeps one Spark wrapper made by the given provider, guarded by a flag. initialize builds it only
 * when none exists, and getSparkContext hands it out only after that. deinitialize stops the Spark
 * context and clears both fields, so a later initialize builds a fresh wrapper. Calling
 * getSparkContext before initialize throws through ensureInitialized.
 */
package com.raltato.spark.driver

import java.io._
import java.util

import org.apache.log4j.LogManager

/***
  * Holds reference to Spark context
  */
class SparkContextHolder(val sparkProvider: SparkContextWrapperProviderDef) {

  private val logger = LogManager.getLogger(classOf[SparkContextHolder])

  private var initialized = false
  private var sparkWrapper: SparkContextWrapperDef = null

  def getSparkContext: SparkContextWrapperDef = {
    ensureInitialized()
    sparkWrapper
  }

  def initialize(args: java.util.Map[String, String], hiveParams: util.Map[String, String]): Unit = {

    logger.debug("Starting Spark context initialization")

    // A second initialize call is a no-op, so the arguments of later calls are ignored until
    // deinitialize runs.
    if (initialized) {
      logger.debug("context already initialized, nothing to do")
    } else {

      sparkWrapper = sparkProvider.create(args, hiveParams)
      logger.debug("SparkContext created successfully")

      initialized = true
    }
  }

  def deinitialize(): Any = {
    if (initialized) {
      logger.trace("Starting Spark context termination")


      try {
        sparkWrapper.sparkContext.stop()
      } catch {
        // After a logged IOException the wrapper is still dropped and the flag cleared below.
        case e: IOException =>
          logger.warn("exception while stopping spark context: " + e.getMessage)
      }

      sparkWrapper = null
      initialized = false
    }
  }

  def ensureInitialized(): Unit = {

    if (!initialized) {
      logger.debug("SparkContextHolder is not yet initialized")
      throw new RaltatoSparkException {
        ExceptionMessage = "SparkContextHolder is not yet initialized"
      }
    }
  }

}
