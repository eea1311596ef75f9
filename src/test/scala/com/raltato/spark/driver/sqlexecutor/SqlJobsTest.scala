/*
 * Runs SQL through the service against a Spark initialized once for the class and checks the
 * binary results. It covers column types and their nulls, refused types, batched partial results
 * continued by job group id, cancellation of a job group, and database listing.
 */
package com.raltato.spark.driver.sqlexecutor

import Raltato.Provider.Spark.BinaryRowsProtocol.ColumnArray
import com.raltato.spark.driver.TestClients._
import com.raltato.spark.driver.TestRows._
import com.raltato.spark.driver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.JavaConverters._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SqlJobsTest {
  private val ctx = appContext()
  private val service = ctx.runSqlServiceImpl

  @BeforeAll
  def startSpark(): Unit = assertEquals(ResponseCode.OK, service.initializeSpark(initializeRequest()).header.code)

  @AfterAll
  def releaseSpark(): Unit = ctx.appConductor.releaseSpark()

  /**
   * Fills the request fields the partial query uses, with the default scheduler pool.
   */
  private def partialRequest(sql: String, jobGroupId: String, batchSizeBytes: Int): RunSqlPartialRequest = {
    val request = new RunSqlPartialRequest()
    request.setHeader(header)
    request.setSql(sql)
    request.setJobGroupId(jobGroupId)
    request.setSchedulerPoolName("default")
    request.setBatchSizeBytes(batchSizeBytes)
    request
  }

  private def continue(jobGroupId: String) = service.continueExecuteSqlBinary(new RunSqlContinueRequest(header, jobGroupId))

  @Test
  def executeSqlBinaryReturnsTheSchemaAndEverySupportedTypeWithItsNulls(): Unit = {
    // One row with a value of each type, then a row of nulls, so every column has both.
    val request = sqlRequest("select 1 i, 2L l, 3S s, 4Y b, 1.5F f, 2.5D d, true bo, 'x' str, X'6162' bin, " +
      "12.345BD dec, date'2024-02-03' dt, timestamp'2024-02-03 04:05:06' ts, null n " +
      "union all select null, null, null, null, null, null, null, null, null, null, null, null, null")
    request.setShufflingPartitions(7)
    val response = service.executeSqlBinary(request)

    assertEquals(ResponseCode.OK, response.header.code)
    val schema = response.schema.schema.asScala
    assertEquals(13, response.schema.columnCount)
    assertEquals(Seq("int", "bigint", "smallint", "tinyint", "float", "double", "boolean", "string", "binary",
      "decimal", "date", "timestamp", "void"), schema.map(_.fieldType))
    assertEquals((5, 3), (schema(9).precision, schema(9).scale))
    assertTrue(schema.forall(_.isNullable))

    val columns = TestRows.columns(response.rows)
    // Decimals travel as bytes, dates and timestamps as longs, and the void column as booleans.
    assertEquals(Seq(ColumnArray.IntArray, ColumnArray.LongArray, ColumnArray.ShortArray, ColumnArray.ByteArray,
      ColumnArray.FloatArray, ColumnArray.DoubleArray, ColumnArray.BoolArray, ColumnArray.StringArray,
      ColumnArray.BinaryArray, ColumnArray.BinaryArray, ColumnArray.LongArray, ColumnArray.LongArray,
      ColumnArray.BoolArray), columns.map(_.kind))
    // The decimal equals the Converters layout; the timestamp is 14706000 ms (4:05:06) after the
    // date, matching its time of day.
    assertEquals(Seq(Some(1), Some(2L), Some(3.toShort), Some(4.toByte), Some(1.5F), Some(2.5D), Some(true),
      Some("x"), Some(Seq[Byte](0x61, 0x62)), Some(Converters.bigDecimalToDecimalByteArray(new java.math.BigDecimal("12.345")).toSeq),
      Some(1706918400000L), Some(1706933106000L), None), columns.map(_.values.head))
    assertTrue(columns.forall(_.values(1).isEmpty))

    val sparkContext = ctx.sparkContextWrapperDef.sparkContext
    // The job group and shuffle partition count given by the request are set on the Spark context.
    assertEquals("job", sparkContext.getLocalProperty("spark.jobGroup.id"))
    assertEquals("7", ctx.sparkContextWrapperDef.sqlContext.getConf("spark.sql.shuffle.partitions"))
  }

  @Test
  def unsupportedColumnsAndTooBigDecimalsComeBackAsRaltatoSparkException(): Unit = {
    val array = assertThrows(classOf[RaltatoSparkException], () => service.executeSqlBinary(sqlRequest("select array(1, 2) a")))
    assertTrue(array.ExceptionMessage.contains("A type 'array' is not supported."))
    // 29 integer digits exceed the 28-digit decimal limit, so the row cannot be sent.
    assertThrows(classOf[RaltatoSparkException],
      () => service.executeSqlBinary(sqlRequest("select cast('12345678901234567890123456789' as decimal(38, 0)) big")))
  }

  @Test
  def executeSqlPartialBinaryHandsOutEveryRowOnceInBatches(): Unit = {
    // Ten longs over three partitions with a 20-byte budget cannot fit in one batch.
    val first = service.executeSqlPartialBinary(partialRequest("select id from range(0, 10, 1, 3)", "partial", 20))
    assertEquals("bigint", first.schema.schema.get(0).fieldType)
    var batches = Seq(first)
    // Continues until a batch reports no more rows.
    while (batches.last.hasNext) batches :+= continue("partial")

    assertTrue(batches.size > 2)
    assertEquals((0L until 10L).map(Some(_)), batches.flatMap(batch => TestRows.columns(batch.rows).head.values))
    // After the last batch the query is no longer held under its job group.
    val unknown = assertThrows(classOf[RaltatoSparkException], () => continue("partial"))
    assertTrue(unknown.ExceptionMessage.contains("Query for job partial not found"))
  }

  @Test
  def aCancelledJobGroupGetsNoMoreRows(): Unit = {
    assertTrue(service.executeSqlPartialBinary(partialRequest("select id from range(0, 100)", "cancelled", 8)).hasNext)

    assertEquals("cancelled", service.cancelExecuteSql(new RunSqlCancelRequest(header, "cancelled")).jobGroupId)

    // After cancelling, the continuation has no rows and no next batch.
    val rest = continue("cancelled")
    assertFalse(rest.hasNext)
    assertNull(rest.rows)
    // A new query under the cancelled group still gets its schema but no rows.
    val again = service.executeSqlBinary(sqlRequest("select 1 one", "cancelled"))
    assertEquals("one", again.schema.schema.get(0).fieldName)
    assertNull(again.rows)
  }

  @Test
  def showDatabasesListsSparksDatabases(): Unit = {
    val response = service.showDatabases(new ShowDatabasesRequest(header))
    assertEquals(ResponseCode.OK, response.header.code)
    assertTrue(response.rows.asScala.map(_.dbName).contains("default"))
  }
}
