/*
 * Exercises the Spark lifecycle on the driver's object graph without its server. It covers
 * initializeSpark with an unusable master and with scheduler pools and Hive overrides, then
 * releaseSpark, then exit through a running driver. Results are checked through the service's
 * response headers, the conductor's Spark state, the SparkContext configuration and the files
 * written to the driver's conf folder. Spark is released at the end of each test, in a finally
 * block, through the service or by exit, so the next test can start its own session.
 */
package com.raltato.spark.driver

import java.io.File
import java.nio.file.{Files, Paths}
import java.util

import com.raltato.spark.driver.TestClients._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SparkLifecycleTest {

  /**
   * Read from the environment on each call; hive-site.xml is expected in this folder.
   */
  private def confDir = System.getenv(RaltatoDriverConfiguration.DRIVER_CONF_DIR_KEY)

  /**
   * adhoc keeps the defaults, which the allocation file shows as weight 1 and minShare 0. reports
   * sets FIFO, weight 3 and minShare 2.
   */
  private def pools: SparkSchedulerPoolList = new SparkSchedulerPoolList(util.Arrays.asList(
    new SparkSchedulerPoolConf("adhoc", "FAIR"),
    new SparkSchedulerPoolConf("reports", "FIFO").setWeight(3).setMinShare(2)))

  @Test
  def initializeSparkStartsTheSessionWithItsPoolsAndHiveSite(): Unit = {
    val ctx = appContext()
    val service = ctx.runSqlServiceImpl

    // Spark cannot start with this master URL, so the service answers Failed, puts the error after
    // a fixed prefix, and the state stays NotInitialized.
    val failed = service.initializeSpark(initializeRequest("spark.master" -> "bogus://nowhere"))
    assertEquals(ResponseCode.Failed, failed.header.code)
    assertTrue(failed.header.reason.startsWith("Spark Context initialization failed: "))
    assertEquals(SparkState.NotInitialized, ctx.appConductor.getSparkState)

    val request = initializeRequest("spark.scheduler.mode" -> "FAIR")
    request.setSchedulerPools(pools)
    request.hiveSiteOverrides.put("hive.exec.scratchdir", "/tmp/raltato-test-scratch")
    val hiveSite = new File(confDir, "hive-site.xml")
    // Deleted first, so the read below proves that this initializeSpark call wrote the file.
    hiveSite.delete()
    try {
      assertEquals(ResponseCode.OK, service.initializeSpark(request).header.code)
      assertEquals(ResponseCode.OK, service.checkVersion(new GenericRequest(header)).header.code)

      val spark = ctx.sparkContextWrapperDef
      // The pool list is written to a file named conn_scheduler_..., and its path is set in the
      // Spark conf under the allocation-file key.
      val poolsFile = spark.sparkContext.getConf.get(RaltatoDriverConfiguration.SPARK_SCHEDULER_ALLOCATION_FILE_KEY)
      assertTrue(new File(poolsFile).getName.startsWith("conn_scheduler_"))
      assertTrue(new String(Files.readAllBytes(Paths.get(poolsFile)), "UTF-8").contains(
        "<pool name=\"adhoc\"><schedulingMode>FAIR</schedulingMode><weight>1</weight><minShare>0</minShare></pool>"))
      assertTrue(new String(Files.readAllBytes(hiveSite.toPath), "UTF-8").contains("/tmp/raltato-test-scratch"))
      // The session's getHiveSite() must resolve to the same canonical file written above.
      assertEquals(hiveSite.getCanonicalPath, new File(spark.sql("select getHiveSite()").head.getString(0)).getCanonicalPath)

      // A second call while Ready keeps the running session.
      assertEquals(ResponseCode.OK, service.initializeSpark(initializeRequest()).header.code)
      assertSame(spark, ctx.sparkContextWrapperDef)
    } finally ctx.appConductor.releaseSpark()
  }

  @Test
  def releaseSparkStopsSparkAndForgetsItsState(): Unit = {
    val ctx = appContext()
    val service = ctx.runSqlServiceImpl
    val request = initializeRequest()
    request.setSchedulerPools(pools)
    // Starting with pools gives the release below an allocation file to delete.
    service.initializeSpark(request)
    val sparkContext = ctx.sparkContextWrapperDef.sparkContext
    val poolsFile = sparkContext.getConf.get(RaltatoDriverConfiguration.SPARK_SCHEDULER_ALLOCATION_FILE_KEY)
    // Kept so that, after the release, the provider can be shown to hold a different metadata
    // object.
    val metadata = ctx.metadataProvider.getMetadata

    assertEquals(ResponseCode.OK, service.releaseSpark(new GenericRequest(header)).header.code)

    assertTrue(sparkContext.isStopped)
    assertNotSame(metadata, ctx.metadataProvider.getMetadata)
    assertFalse(new File(poolsFile).exists)
    assertEquals("Driver not initialized", service.checkVersion(new GenericRequest(header)).header.reason)

    // A release whose first step throws still leaves Spark free to start and release again.
    service.initializeSpark(initializeRequest())
    // Releasing the cancelled-jobs store here makes the next releaseSpark throw
    // RaltatoSparkException.
    ctx.cancelledJobsStore.release()
    assertThrows(classOf[RaltatoSparkException], () => service.releaseSpark(new GenericRequest(header)))
    assertEquals(SparkState.NotInitialized, ctx.appConductor.getSparkState)
    assertEquals(ResponseCode.OK, service.initializeSpark(initializeRequest()).header.code)
    val restarted = ctx.sparkContextWrapperDef.sparkContext
    service.releaseSpark(new GenericRequest(header))
    assertTrue(restarted.isStopped)
  }

  @Test
  def exitReleasesSparkAndEndsTheDriver(): Unit = {
    val port = freePort()
    val driver = startDriver(driverArgs(port))
    val (client, transport) = connect(port)
    assertEquals(ResponseCode.OK, client.initializeSpark(initializeRequest()).header.code)
    // Spark runs in this JVM, so the active session gives a handle to check once the driver has
    // gone.
    val sparkContext = org.apache.spark.sql.SparkSession.getActiveSession.get.sparkContext

    // With Spark Ready, exit answers OK, and the context is stopped by the time the driver thread
    // ends.
    assertEquals(ResponseCode.OK, client.exit(new GenericRequest(header)).header.code)
    transport.close()
    driver.join(60000)

    assertFalse(driver.isAlive)
    assertTrue(sparkContext.isStopped)
  }
}
