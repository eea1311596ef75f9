/*
 * Checks that SchedulerXmlFileService writes the scheduler pools as one allocations XML document
 * and names its file from that content alone, and that it gives no content when there are no
 * pools.
 */
package com.raltato.spark.driver.metadata

import java.util

import com.raltato.spark.driver.{SparkSchedulerPoolConf, SparkSchedulerPoolList}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SchedulerXmlFileServiceTest {
  private val service = new SchedulerXmlFileService

  @Test
  def poolsBecomeOneAllocationFileNamedByItsContent(): Unit = {
    val pools = new SparkSchedulerPoolList(util.Arrays.asList(
      new SparkSchedulerPoolConf("a", "FAIR"), new SparkSchedulerPoolConf("b", "FIFO").setWeight(2).setMinShare(5)))
    val content = service.generateContent(pools)

    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><allocations>" +
      "<pool name=\"a\"><schedulingMode>FAIR</schedulingMode><weight>1</weight><minShare>0</minShare></pool>" +
      "<pool name=\"b\"><schedulingMode>FIFO</schedulingMode><weight>2</weight><minShare>5</minShare></pool>" +
      "</allocations>", content)
    val name = service.generateFileName(content)
    // The name holds only letters, digits, plus, underscore and equals between its prefix and
    // .xml.
    assertTrue(name.matches("conn_scheduler_[A-Za-z0-9+_=]+\\.xml"), name)
    // A deep copy gives the same content and so the same name, which shows the name depends on
    // content only.
    assertEquals(name, service.generateFileName(service.generateContent(pools.deepCopy())))
    assertNotEquals(name, service.generateFileName(content + " "))
  }

  @Test
  def noPoolsGiveNoContent(): Unit = {
    // A null list, a list never given pools and an empty list all give null.
    assertNull(service.generateContent(null))
    assertNull(service.generateContent(new SparkSchedulerPoolList()))
    assertNull(service.generateContent(new SparkSchedulerPoolList(new util.ArrayList[SparkSchedulerPoolConf]())))
  }
}
