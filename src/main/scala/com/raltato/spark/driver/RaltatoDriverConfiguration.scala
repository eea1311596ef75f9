/*
 * Builds the driver's settings in one Hadoop Configuration and serves them through typed getters.
 * initialize must run before any getter: it sets built-in defaults, loads an optional settings
 * file named by a command-line argument, copies every argument in, then records the local host
 * name and IP. The getters all read that shared configuration, and getThrowing turns a missing
 * required key into an exception naming the key.
 */
package com.raltato.spark.driver

import java.io.File
import java.net.InetAddress

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.log4j.LogManager

import scala.collection.JavaConversions._
import scala.collection.mutable

class RaltatoDriverConfiguration {

  private val logger = LogManager.getLogger(classOf[RaltatoDriverConfiguration])
  private val configuration = new Configuration()

  private def RALTATO_SETTINGS_KEY: String = "raltato.config.path"
  private def RALTATO_HOST_NAME_KEY: String = "raltato.host.name"
  private def RALTATO_HOST_IP_KEY: String = "raltato.host.ip"

  private def RALTATO_API_KEY_KEY: String = "raltato.api.key"
  private def RALTATO_PORT_KEY: String = "raltato.driver.port"
  private def RALTATO_PROTOCOL_KEY: String = "raltato.driver.protocol"
  private def RALTATO_APPLICATION_NAME_KEY: String = "raltato.application.name"
  private def RALTATO_JAR_NAME_KEY: String = "raltato.jar.name"
  private def RALTATO_JAR_VERSION_KEY: String = "raltato.jar.version"
  private def RALTATO_DIALECT_VERSION_KEY: String = "raltato.dialect.version"

  /**
   * The order matters here: command-line values are set after the file is loaded, and the host
   * entries come last, so a raltato.host.name or raltato.host.ip passed as an argument is replaced
   * by the detected value.
   */
  def initialize(args:Map[String, String]): Unit = {
    logger.info("initializing configuration")

    // Quiet mode keeps Hadoop's Configuration from logging error and informational messages about
    // the resources it loads.
    configuration.setQuietMode(true)
    fetchBasicProperties()
    loadConfigFromFile(args)
    addCommandLineValues(args)
    fetchMachineConfig()

    logger.debug("Final Raltato configuration: ")
    // Only keys starting with "raltato" are dumped, and the API key value is masked.
    configuration.toSeq
      .filter(kv => kv.getKey.startsWith("raltato"))
      .sortBy(kv => kv.getKey)
      .foreach(kv => logger.debug(kv.getKey + " : " + (if (kv.getKey == RALTATO_API_KEY_KEY) "****" else kv.getValue)))
  }

  def getApplicationName: String = getThrowing(RALTATO_APPLICATION_NAME_KEY)
  def getDialect:String = getThrowing(RALTATO_DIALECT_VERSION_KEY)
  def getJarName:String = getThrowing(RALTATO_JAR_NAME_KEY)
  def getJarVersion:String = getThrowing(RALTATO_JAR_VERSION_KEY)
  def getApiKey:String = getThrowing(RALTATO_API_KEY_KEY)
  def getHostName:String = getThrowing(RALTATO_HOST_NAME_KEY)
  def getHostIp:String = getThrowing(RALTATO_HOST_IP_KEY)
  /**
   * Throws NumberFormatException when the stored port is not a plain integer, for example "80a".
   */
  def getServerPort:Int = getThrowing(RALTATO_PORT_KEY).toInt
  /**
   * Lowercased so that, for example, "HTTP" still matches in RaltatoServer.start.
   */
  def getServerProtocol:String = getThrowing(RALTATO_PROTOCOL_KEY).toLowerCase

  def fetchBasicProperties(): Unit = {
    set(RALTATO_APPLICATION_NAME_KEY, "Raltato")
    set(RALTATO_DIALECT_VERSION_KEY, DialectInfo.DIALECT)
    // Stores only the file name of the location this class was loaded from, so a path ending in
    // /lib/raltato.jar gives "raltato.jar".
    set(RALTATO_JAR_NAME_KEY, new File(RaltatoDriver.getClass.getProtectionDomain.getCodeSource.getLocation.getPath).getName)
    set("fs.wasb.impl", "org.apache.hadoop.fs.azure.NativeAzureFileSystem") //this is to enable wasb
    set(RALTATO_JAR_VERSION_KEY, "1.0.0")
  }

  /**
   * A missing settings argument only logs a warning, but a path that is given and not found on the
   * local disk aborts startup with a RuntimeException.
   */
  def loadConfigFromFile(args: Map[String, String]): Unit = {
    if (args.contains(RALTATO_SETTINGS_KEY)){
      val file = args(RALTATO_SETTINGS_KEY)
      logger.info(s"Found $RALTATO_SETTINGS_KEY, reading file: " + file)
      val ff = new File(file)
      if (!ff.exists()) {
        val msg = s"File $file doesn't exist"
        logger.fatal(msg)
        throw new RuntimeException(msg)
      }
      configuration.addResource(new Path(file))
    } else {
      logger.warn(s"$RALTATO_SETTINGS_KEY argument was not passed in the command line")
    }
  }

  /**
   * Every argument becomes a configuration entry, including raltato.config.path itself; only the
   * API key's value is masked in the log.
   */
  def addCommandLineValues(args: Map[String, String]) {
    logger.info("Adding command line parameters")
    args.foreach(kv => {
      logger.info(kv._1 + " : " + (if (kv._1 == RALTATO_API_KEY_KEY) "****" else kv._2))
      configuration.set(kv._1, kv._2)
    })
  }

  /**
   * InetAddress.getLocalHost throws UnknownHostException if the local host name cannot be
   * resolved, which fails initialize.
   */
  def fetchMachineConfig(): Unit = {
    logger.info("Adding server data")
    val host = InetAddress.getLocalHost
    configuration.set(RALTATO_HOST_NAME_KEY, host.getHostName)
    configuration.set(RALTATO_HOST_IP_KEY, host.getHostAddress)
  }

  /**
   * Returns a fresh map holding every entry whose key begins with "spark."; changing the map does
   * not change the configuration.
   */
  def getSparkProperties:mutable.Map[String, String] = {
    val props = mutable.Map[String, String]()
    configuration.toSeq
      .filter(kv => kv.getKey.startsWith("spark."))
      .foreach {
        kv => {
          props.put(kv.getKey,kv.getValue)
        }
      }

    return props
  }

  def get(key:String, defaultValue:String):String = configuration.get(key, defaultValue)
  def getInt(key:String, default:Int):Int = configuration.getInt(key,default)
  def getBoolean(key:String, default:Boolean):Boolean = configuration.getBoolean(key, default)

  /**
   * A null lookup means the key is set nowhere; each required getter above goes through here, so
   * an unset key fails with its name in the message.
   */
  def getThrowing(key:String):String = {
    val value = get(key, null)
    if (value == null)
      throw new Exception("property not found: " + key)
    value
  }

  def set(key:String, value:String): Unit = configuration.set(key,value)

  /**
   * Stays null until setDriverConfDir is called or getDriverConfDir fills it from the environment.
   */
  private var sparkConfFolderPath:String = _
  def setDriverConfDir(path:String): Unit = {
    sparkConfFolderPath = path
  }
  /**
   * An explicitly set path wins; otherwise the RALTATO_DRIVER_CONF_DIR environment variable is
   * read on the first call and cached, and throws IllegalStateException if it is unset.
   */
  def getDriverConfDir:String = {
    if (sparkConfFolderPath == null) {
      sparkConfFolderPath = System.getenv(RaltatoDriverConfiguration.DRIVER_CONF_DIR_KEY)
      if (sparkConfFolderPath == null)
        throw new IllegalStateException(RaltatoDriverConfiguration.DRIVER_CONF_DIR_KEY + " environment variable has not been set. Terminating.")
      sparkConfFolderPath
    } else {
      sparkConfFolderPath
    }
  }
}

/**
 * Key names shared with other classes; of these, only DRIVER_CONF_DIR_KEY is read in this file.
 */
object RaltatoDriverConfiguration {
  val SPARK_SCHEDULER_ALLOCATION_FILE_KEY = "spark.scheduler.allocation.file"
  val SPARK_CONF_DIR_KEY = "SPARK_CONF_DIR"
  val DRIVER_CONF_DIR_KEY = "RALTATO_DRIVER_CONF_DIR"
}
