/*
 * Writes a Hive site XML file into the driver configuration directory, built from a classpath
 * resource plus parameters supplied by the caller. initialize looks up the template resource first
 * and falls back to the default site file on the classpath. It loads whichever it finds into a
 * Hadoop Configuration that has no defaults, overlays the custom parameters through
 * appendCustomParams, and writes the merged result as XML. The resource stream is closed only
 * after the XML has been written, in the final finally block.
 */
package com.raltato.spark.driver.configuration

import java.io.{File, FileOutputStream, InputStream, OutputStreamWriter}
import java.nio.charset.StandardCharsets
import java.util

import com.raltato.spark.driver.RaltatoDriverConfiguration
import com.raltato.spark.driver.infrastructure.Utils
import org.apache.hadoop.conf.Configuration
import org.apache.log4j.{LogManager, Logger}

object HiveConfigurationManager {
  private val Logger: Logger = LogManager.getLogger(classOf[HiveConfigurationManager])

  /**
   * Resource name looked up first on the class path.
   */
  val HiveSiteTemplateFileName = "hive-site.xml.template"
  /**
   * Used both as the fallback resource name and as the default output file name.
   */
  val HiveSiteDefaultFileName = "hive-site.xml"
}

class HiveConfigurationManager(private val conf: RaltatoDriverConfiguration) {

  import HiveConfigurationManager.Logger
  import collection.JavaConverters._

  def initialize(hiveParams: util.Map[String, String],
                 outputFileName: String = HiveConfigurationManager.HiveSiteDefaultFileName): Unit = {
    // Becomes the template name, or the URL path of the fallback resource, and labels the stream
    // in the Configuration and the logs.
    var resourceName: String = null
    val driverConfDir: String = conf.getDriverConfDir
    var templateStream: InputStream = null
    // Passing false skips Hadoop's default resources, so the output holds only keys from the
    // chosen resource plus the custom parameters.
    val newConfiguration = new Configuration(false)

    try {
      val classLoader = getClass.getClassLoader
      templateStream = classLoader.getResourceAsStream(HiveConfigurationManager.HiveSiteTemplateFileName)
      resourceName = HiveConfigurationManager.HiveSiteTemplateFileName
      Logger.debug(s"$resourceName ${if (templateStream eq null) "NOT " else ""}found")

      // Fallback: only when no template is on the class path is the plain site file used as the
      // base.
      if (templateStream eq null) {
        val defaultResource = classLoader.getResource(HiveConfigurationManager.HiveSiteDefaultFileName)
        if (defaultResource ne null) {
          resourceName = defaultResource.getPath
          templateStream = defaultResource.openStream()
        }
        Logger.debug(s"${HiveConfigurationManager.HiveSiteDefaultFileName} ${if (templateStream eq null) "NOT " else ""}found")
      }
    }
    catch {
      // Any lookup failure closes a stream that may already be open before the error is rethrown,
      // because the final cleanup below is never reached on this path.
      case ex: Throwable =>
        Logger.error(s"Can't load ${HiveConfigurationManager.HiveSiteDefaultFileName} template content.", ex)
        if (templateStream ne null) {
          templateStream.close()
          templateStream = null
        }
        throw ex
    }
    Logger.info(s"Hive config base resource chosen: $resourceName")

    // Reached when neither resource was found, which is a setup error rather than an I/O failure.
    if (templateStream eq null) {
      throw new IllegalStateException(s"Can't load ${HiveConfigurationManager.HiveSiteDefaultFileName} template content." +
        " Have you added the template parent dir to the application class path?")
    }
    newConfiguration.addResource(templateStream, resourceName)
    val customParamsMap = hiveParams.asScala
    // An empty map writes the base resource unchanged.
    if ((customParamsMap ne null) && customParamsMap.nonEmpty) {
      appendCustomParams(newConfiguration, customParamsMap)
    }
    else {
      Logger.info("No custom hive parameters received.")
    }
    try {
      // The target file is overwritten, not appended to, and closed once written.
      val writer = new OutputStreamWriter(
          new FileOutputStream(new File(driverConfDir, outputFileName), false),
          StandardCharsets.UTF_8)
      try newConfiguration.writeXml(writer) finally writer.close()
    }
    catch {
      // A write failure is logged and rethrown, so initialize fails.
      case ex: Throwable =>
        Logger.error("Can't write a new config file.", ex)
        throw ex
    }
    finally {
      // The base stream stays open until here because the Configuration reads added streams only
      // when its properties are first needed, which happens during set or writeXml.
      if (templateStream ne null) {
        templateStream.close()
        templateStream = null
      }
    }
  }

  /**
   * Each set overrides a base value for the same key; for example, base hive.x=1 and parameter
   * hive.x=2 write hive.x=2.
   */
  private def appendCustomParams(target: Configuration, source: scala.collection.mutable.Map[String, String]): Unit = {
    Logger.debug(s"Hive parameters received:${Utils.newLine}\t${source.mkString(s"${Utils.newLine}\t")}")
    source.foreach {
      case (key, newValue) => {
        target.set(key, newValue)
      }
    }
  }
}
