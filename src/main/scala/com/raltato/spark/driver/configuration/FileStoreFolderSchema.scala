/*
 * Holds a file-store URI with a set of Hadoop settings. It builds a FileSystem for that URI from a
 * copy of the caller's configuration, adding the patch settings only where the copy lacks them.
 */
package com.raltato.spark.driver.configuration

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem

class FileStoreFolderSchema(var uri: String, var hadoopConfigurationPatch: Configuration){
  def getUri(): String = uri

  def setUri(uri: String): Unit = this.uri = uri

  def getHadoopConfigurationPatch(): Configuration = hadoopConfigurationPatch

  def setHadoopConfigurationPatch(conf: Configuration): Unit = this.hadoopConfigurationPatch = conf

  def addHadoopParameters(conf: Configuration): Unit = {
    import scala.collection.JavaConverters._
    for (keyValue <- hadoopConfigurationPatch.asScala) {
      if (keyValue != null) {
        // Keys already set in conf win. For example, if conf has fs.defaultFS, the patch's value
        // for it is ignored.
        if (conf.get(keyValue.getKey) == null) conf.set(keyValue.getKey, keyValue.getValue)
      }
    }
  }

  def createHadoopFileSystem(fullHadoopConfiguration: Configuration): FileSystem = {
    // Working on a copy keeps the patch out of the caller's configuration.
    val alteredConfiguration = new Configuration(fullHadoopConfiguration)
    addHadoopParameters(alteredConfiguration)
    val fsUri = new URI(uri)
    FileSystem.get(fsUri, alteredConfiguration)
  }

}
