package com.raltato.spark.driver

import com.raltato.spark.driver.jobserver.RaltatoJobArguments
import com.typesafe.config.ConfigFactory

import scala.collection.JavaConverters._

/**
  * Main class (entry point) of Raltato Driver.
  * The app reads necessary configuration and instantiates all required dependencies and services,
  * such as server, metadata handlers, reverse channel etc.
  *
  */
object RaltatoDriver {

   /**
    * Milliseconds since epoch at main entry, and 0 until main runs.
    */
   var DRIVER_START_TIMESTAMP: Long = 0

  /**
    * Main entry point.
    *
    * @param args Command line arguments as an array. Each argument must contain a key-value pair separated by "=".
    */
  def main(args: Array[String]): Unit = {
    DRIVER_START_TIMESTAMP = System.currentTimeMillis()

    out("Starting Raltato driver, cmd arguments: " + args.mkString(" "))

    start(parseArgs(args))

    out("Shutdown complete, exiting.")

    // Ends the JVM even if non-daemon threads are still running.
    System.exit(0) // force quit
  }

  @throws[Exception]
  def start(args: Map[String, String]) {

    // ================================================== Application context
    out("Creating app context")

    // Services get the configuration object here, before config.initialize(args) fills it in.
    val applicationContext: AppBeanContext = new AppBeanContext()

    // ================================================== Configuration
    out("Initializing configuration")
    val config = applicationContext.raltatoDriverConfiguration;
    config.initialize(args)

    // ================================================== Start conductor
    if (args.contains("raltato.external-job-id")) {
      out("Starting reverse channel")
      applicationContext.raltatoReverseChannelService.start(new RaltatoJobArguments(ConfigFactory.parseMap(args.asJava)))
    } else {
      out("Starting conductor")
      val appConductor = applicationContext.appConductor;
      appConductor.start();
    }

    // ================================================== Cleanup after shutdown signal
    out("Conductor stopped, cleaning context")
    applicationContext.destroy();
  }

  /**
   * Splits at the first "=" only, so "a=b=c" gives a -> b=c and "a=" gives a -> "". "a"
   * throws ArrayIndexOutOfBoundsException. For a repeated key, the last value wins.
   */
  private[driver] def parseArgs(args: Array[String]) = {
    var map = Map[String, String]()
    args.foreach { p =>
      val sp = p.split("=", 2)
      map += (sp(0) -> sp(1))
    }

    map
  }

  private def out(string: String) = println(string)
}
