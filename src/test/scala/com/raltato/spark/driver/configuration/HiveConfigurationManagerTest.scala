/*
 * Writes a Hive site file through HiveConfigurationManager into a temporary conf folder, then
 * reads it back with Hadoop's Configuration. The override values must appear in the file, next to
 * a Derby metastore URL that the caller never passed. The test also checks that no open file
 * handle in this process still points at the written file.
 */
package com.raltato.spark.driver.configuration

import java.nio.file.{Files, Paths}
import java.util

import com.raltato.spark.driver.RaltatoDriverConfiguration
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HiveConfigurationManagerTest {

  @Test
  def overridesWinOverTheTemplate(): Unit = {
    val dir = Files.createTempDirectory("hive-conf")
    val configuration = new RaltatoDriverConfiguration
    configuration.setDriverConfDir(dir.toString)
    val overrides = new util.HashMap[String, String]()
    overrides.put("hive.metastore.schema.verification", "true")
    overrides.put("hive.exec.scratchdir", "/tmp/scratch")

    // The file is written into the conf folder set above, under the name given here.
    new HiveConfigurationManager(configuration).initialize(overrides, "hive-test.xml")

    // The written file is closed again (this process's open files are its links in /proc/self/fd).
    assertFalse(Files.list(Paths.get("/proc/self/fd")).toArray.exists(fd =>
      scala.util.Try(Files.readSymbolicLink(fd.asInstanceOf[java.nio.file.Path])).toOption.exists(_.endsWith("hive-test.xml"))))
    // false skips Hadoop's default resources, so only values from the written file are read.
    val written = new Configuration(false)
    written.addResource(new Path(dir.resolve("hive-test.xml").toString))
    assertEquals("true", written.get("hive.metastore.schema.verification"))
    assertEquals("/tmp/scratch", written.get("hive.exec.scratchdir"))
    assertEquals("jdbc:derby:;databaseName=metastore_db;create=true", written.get("javax.jdo.option.ConnectionURL"))
  }
}
