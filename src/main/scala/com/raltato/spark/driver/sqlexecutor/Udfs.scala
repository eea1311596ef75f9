/*
 * Registers a no-argument SQL function, getHiveSite, that builds a HiveConf, prints the Hive site
 * location before and after setting it to that conf's hive-site.xml resource, and returns that
 * resource's path.
 */
package com.raltato.spark.driver.sqlexecutor

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.log4j.LogManager
import org.apache.spark.sql.SQLContext

object Udfs {
  private val Logger = LogManager.getLogger(classOf[Udfs])
}

class Udfs {

  def registerUdfFunctions(sqlContext: SQLContext) {
    sqlContext.udf.register("getHiveSite", () => {
      val hconf = new HiveConf()
       val p = hconf.getResource("hive-site.xml").getPath
      println("hive-site location: " + HiveConf.getHiveSiteLocation)
      println("meta conf vars: " + HiveConf.metaConfVars.mkString)
      HiveConf.setHiveSiteLocation(hconf.getResource("hive-site.xml"))
      println("hive-site location: " + HiveConf.getHiveSiteLocation)
      p
    })
  }
}
