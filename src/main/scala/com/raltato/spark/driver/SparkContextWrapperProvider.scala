/*
 * Builds SparkSession-backed wrappers. It merges the configured Spark properties with per-call
 * overrides, expands environment variables, and adds the Hive parameters. It then builds a
 * Hive-enabled session, registers the UDFs and logs the relevant environment directories. Because
 * the session comes from getOrCreate, a session already running in the JVM is reused instead of a
 * new one being started.
 */
package com.raltato.spark.driver

import java.util

import com.raltato.spark.driver.infrastructure.Utils
import com.raltato.spark.driver.sqlexecutor.Udfs
import org.apache.log4j.LogManager
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

import scala.collection.JavaConverters._
import scala.collection.mutable

object SparkContextWrapperProvider {
  private val logger = LogManager.getLogger(classOf[SparkContextWrapperProvider])
}

/***
  * Creates new instances of Spark context wrappers
  */
class SparkContextWrapperProvider(val raltatoDriverConfiguration: RaltatoDriverConfiguration) extends SparkContextWrapperProviderDef {
  import SparkContextWrapperProvider.logger

  override def create(args: util.Map[String, String], hiveParams: util.Map[String, String]): SparkContextWrapperDef = {
    logger.debug("Asked for a new SparkContextWrapper...")
    new SparkContextWrapper(createSparkSession(args,hiveParams))
  }

  /***
    * Creates new Spark Session
    */
  private def createSparkSession(args: util.Map[String, String], hiveParams: util.Map[String, String]): SparkSession = {

    // A null args leaves this empty map in place, so the merge below adds nothing.
    var receivedConfig: mutable.Map[String, String] = mutable.Map()

    if (args == null) {
      logger.warn("null configuration received, using empty")
    } else {
      receivedConfig = args.asScala
    }

    val sparkProperties = raltatoDriverConfiguration.getSparkProperties

    logger.debug("SparkContext file configuration: \r\n" + sparkProperties.mkString("\r\n"))
    logger.debug("SparkContext received configuration: \r\n" + receivedConfig.mkString("\r\n"))
    // merge file configuration with received one overriding file configuration keys
    receivedConfig.foreach(kv => sparkProperties.put(kv._1, kv._2))

    // expand environment variables in values
    sparkProperties.keys.foreach(i => sparkProperties.update(i, Utils.expandEnvVars(sparkProperties(i))))

    logger.info("SparkContext final configuration: \r\n" + sparkProperties.mkString("\r\n"))

    val config = new SparkConf()
    config.setAll(sparkProperties)
    // Applied after the Spark properties, so a Hive parameter with the same key replaces the
    // merged value.
    config.setAll(hiveParams.asScala)

    val sparkSession = SparkSession
      .builder()
      .config(config)
      .appName(raltatoDriverConfiguration.getApplicationName)
      .enableHiveSupport()
      .getOrCreate()
    // UDFs are registered each time create runs, on the SQL context of whichever session
    // getOrCreate returned.
    new Udfs().registerUdfFunctions(sparkSession.sqlContext)

    logger.debug("Established SparkContext, got config:\r\n" + sparkSession.sparkContext.getConf.toDebugString)

    logger.info("SPARK_HOME: " + System.getenv("SPARK_HOME"))
    logger.info(s"${RaltatoDriverConfiguration.SPARK_CONF_DIR_KEY}: " + System.getenv(RaltatoDriverConfiguration.SPARK_CONF_DIR_KEY))
    logger.info("HADOOP_CONF_DIR: " + System.getenv("HADOOP_CONF_DIR"))
    logger.info(s"${RaltatoDriverConfiguration.DRIVER_CONF_DIR_KEY}: " + System.getenv(RaltatoDriverConfiguration.DRIVER_CONF_DIR_KEY))

    sparkSession
  }
}
