/*
 * Turns a list of Spark scheduler pool settings into an allocations XML document, with one row per
 * pool. It also derives the file name and path from the content itself, so identical content maps
 * to the same file.
 */
package com.raltato.spark.driver.metadata

import java.nio.file.Paths

import com.raltato.spark.driver.infrastructure.Utils
import com.raltato.spark.driver.{SparkSchedulerPoolConf, SparkSchedulerPoolList}
import org.apache.log4j.{LogManager, Logger}

import java.util

class SchedulerXmlFileService {

  def generateFileName(fileContent: String): String = {
    val contentHash = Utils.calculateSha256Hash(fileContent)
    // Any '/' in the Base64 text is replaced by '_' so the name cannot split into directories.
    val postfix = Utils.encodeWithBase64(contentHash).replaceAll("/", "_")
    "conn_scheduler_" + postfix + ".xml"
  }

  def generateFilePath(fileContent: String, raltatoConfDir: String): String = {
    val fileName = generateFileName(fileContent)
    Paths.get(raltatoConfDir, fileName).toString
  }

  def generateContent(poolConfList: SparkSchedulerPoolList): String = {
    if (poolConfList == null)
      return null
    if (poolConfList.getPools == null || poolConfList.getPools.isEmpty())
      return null

    try {
      val pools:util.Iterator[SparkSchedulerPoolConf] = poolConfList.getPoolsIterator
      val buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><allocations>")
      // The first pool is read before the loop; the list cannot be empty here because an empty
      // list already returned null.
      buf append getPoolRowString(pools.next())
      while (pools.hasNext)
        buf append getPoolRowString(pools.next())

      buf append "</allocations>"
      buf.toString
    } catch {
      // Any failure is logged and yields null, the same result as a null or empty list.
      case e: Throwable =>
        SchedulerXmlFileService.logger.error("Error while creating the Pool XML file content", e)
        null
    }
  }

  /**
   * An unset weight becomes 1 and an unset minShare 0; pool "a" with mode FAIR and neither set
   * gives <pool
   * name="a"><schedulingMode>FAIR</schedulingMode><weight>1</weight><minShare>0</minShare></pool>.
   */
  private def getPoolRowString(poolConf: SparkSchedulerPoolConf): String =
    "<pool name=\"" + poolConf.getName + "\">" +
      "<schedulingMode>" + poolConf.getMode + "</schedulingMode>" +
      "<weight>" + (if (poolConf.isSetWeight) poolConf.getWeight else 1) + "</weight>" +
      "<minShare>" + (if (poolConf.isSetMinShare) poolConf.getMinShare else 0) + "</minShare>" +
      "</pool>"
}

object SchedulerXmlFileService {
  private val logger: Logger = LogManager.getLogger(classOf[SchedulerXmlFileService])
}
