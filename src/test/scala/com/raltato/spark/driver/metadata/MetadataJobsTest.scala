/*
 * Drives the driver's metadata operations end to end through the RunSqlService implementation of
 * one shared app context, checking results with SQL, the Spark catalog and the metadata provider.
 * Spark is initialized once before all tests and released after them, and the H2 ORDERS table is
 * rebuilt first, so every test shares one Spark session and uses table names of its own. The
 * helpers send update requests and change actions, run SQL and keep only its first column, and
 * look tables up by compound key. The tests cover each table kind, version checks, reset, action
 * order, metadata sent with a request, table listing and schema loading.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.TestClients._
import com.raltato.spark.driver.TestTables._
import com.raltato.spark.driver._
import com.raltato.spark.driver.actions.AddFilestoreTableCommand
import com.raltato.spark.driver.configuration.FileStoreService
import com.raltato.spark.driver.types.CompoundTableKey
import org.apache.spark.sql.AnalysisException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.JavaConverters._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MetadataJobsTest {
  private val ctx = appContext()
  private val service = ctx.runSqlServiceImpl
  /**
   * Lazy, so it is first read inside a test, after start has initialized Spark.
   */
  private lazy val spark = ctx.sparkContextWrapperDef

  @BeforeAll
  def start(): Unit = {
    // Dropping first lets a rerun start from the same four rows; row 3 has a null CUSTOMER, and
    // the amounts are what the view filter below splits on.
    h2Sql("drop table if exists ORDERS", "create table ORDERS(ID int primary key, CUSTOMER varchar(20), AMOUNT decimal(10, 2))",
      "insert into ORDERS values (1, 'ann', 10.50), (2, 'bob', 20.00), (3, null, 7.25), (4, 'dan', 1.00)")
    // Every test needs a running Spark, so a failed start fails the whole class here.
    assertEquals(ResponseCode.OK, service.initializeSpark(initializeRequest()).header.code)
  }

  @AfterAll
  def stop(): Unit = ctx.appConductor.releaseSpark()

  private def update(tables: SparkTableSchema*) =
    // Gives one response per registration step, which can be more than the tables passed, as the
    // cached table shows.
    service.updateMetadata(new UpdateMetadataRequest(header, connectionDetails, tables.asJava)).actionResponses.asScala

  private def column(sql: String): Seq[Any] =
    // Decodes the binary rows and keeps only the first column, turning each Option into its value
    // or null.
    TestRows.columns(service.executeSqlBinary(sqlRequest(sql)).rows).head.values.map(_.orNull)

  /**
   * Gives null for a table the provider does not know, which the tests use to prove a registration
   * was dropped.
   */
  private def known(id: Int, name: String) = ctx.metadataProvider.getMetadata.getTable(new CompoundTableKey(id, name))

  private def actions(actions: MetadataChangeAction*) =
    service.executeMetadataChangeActions(new ExecuteMetadataActionsRequest(header, actions.asJava)).actionResponses.asScala

  /** A `parquet` folder holding the sub-folder pq of parquet files with the columns k and v. */
  private def parquetFolder(schemaName: String): VirtualFolderSchema = {
    // Starts from a CSV folder and switches it to parquet, then writes a one-row file set into pq
    // through Spark.
    val folder = csvFolder(schemaName)
    folder.setFileFormat("parquet")
    folder.setHasHeader(false)
    spark.sql("select 1 k, 'x' v").write.parquet(folder.path + "/pq")
    folder
  }

  @Test
  def updateMetadataRegistersEveryTableType(): Unit = {
    val all = jdbc(1, "orders_all", "ORDERS")
    all.setCached(true)
    val linear = jdbc(2, "orders_linear", "ORDERS")
    // A partitioned JDBC read must still yield all four IDs, as checked below.
    linear.setPartitioningConfiguration(new PartitioningConfiguration()
      .setLinear(new LinearPartitioning("ID", 1, 4, 2)).setRandomRepartitioning(new RandomRepartitioning(3)))
    val predicates = jdbc(3, "orders_predicates", "ORDERS")
    predicates.setPartitioningConfiguration(new PartitioningConfiguration()
      .setPredicates(new PredicatesPartitioning(Seq("ID < 3", "ID >= 3").asJava)))
    val csv = file(4, "csv_table", csvFolder("csv", "t1.csv" -> "a;b\n1;x\n2;y\n"), "t1.csv", "a", "b")
    spark.sql("create table if not exists registered_spark_table(k int) using parquet")

    // NOPE is no H2 table, so that registration is the only one expected to fail, and its error
    // names the table.
    val responses = update(all, linear, predicates, csv, sparkTable(5, "default.registered_spark_table"), jdbc(6, "missing", "NOPE"))

    val failed = responses.filterNot(_.success)
    assertEquals(1, failed.size)
    assertTrue(failed.head.error.error.contains("NOPE"))
    // Six registrations and the cache of orders_all.
    assertEquals(7, responses.size)
    assertEquals(Seq(1, 2, 3, 4), column("select ID from orders_all order by ID"))
    assertEquals(Seq(1, 2, 3, 4), column("select ID from orders_linear order by ID"))
    // count(*) comes back as a long, hence 4L.
    assertEquals(Seq(4L), column("select count(*) from orders_predicates"))
    assertEquals(Seq("x", "y"), column("select b from csv_table order by a"))
    assertTrue(spark.sqlContext.isCached("orders_all"))
    assertNotNull(known(5, "default.registered_spark_table"))

    // A view registers once what it reads from is there.
    assertTrue(update(view(7, "big_orders", "select ID from orders_all where AMOUNT > 8")).forall(_.success))
    // AMOUNT > 8 keeps 10.50 and 20.00 (IDs 1 and 2) and drops 7.25 and 1.00.
    assertEquals(Seq(1, 2), column("select ID from big_orders order by ID"))

    // A CSV file without a header is read by position, a parquet folder as parquet.
    val headerless = csvFolder("headerless", "h.csv" -> "1;x\n2;y\n")
    headerless.setHasHeader(false)
    assertTrue(update(file(8, "headerless_table", headerless, "h.csv", "n", "s"),
      file(9, "parquet_table", parquetFolder("parquet_files"), "pq", "v")).forall(_.success))
    // The columns n and s are assigned in file order, so sorting by n gives x then y.
    assertEquals(Seq("x", "y"), column("select s from headerless_table order by n"))
    assertEquals(Seq("x"), column("select v from parquet_table"))
    // A failed read is kept on the table as its import error.
    val missing = new ManagedTableSchema(file(10, "missing_file", headerless, "nope.csv", "n"))
    // The command is run directly so the exception reaches the test; the schema object it was
    // given then records the failure.
    assertThrows(classOf[AnalysisException],
      () => new AddFilestoreTableCommand(missing, new FileStoreService).execute(spark, ctx.metadataProvider.getMetadata))
    assertNotNull(missing.getImportError)
  }

  @Test
  def onlyANewerVersionReplacesARegisteredTable(): Unit = {
    update(view(20, "versioned", "select 1 x"))

    // Same id, name and version as before, so the registered view is kept and still returns 1.
    update(view(20, "versioned", "select 2 x"))
    assertEquals(Seq(1), column("select x from versioned"))
    val newer = view(20, "versioned", "select 3 x, 4 y", version = 2)
    // The column list is extended to match the new select, which adds y.
    newer.addToColumns(new SparkFieldSchema("y", "string", true, 0, 0, 0))
    update(newer)
    assertEquals(Seq(3), column("select x from versioned"))
  }

  @Test
  def resetMetadataDropsTheOldTablesAndRegistersTheNewOnes(): Unit = {
    update(view(30, "before_reset", "select 1 x"))

    // Reset takes the same request type as update, but first drops everything registered before.
    val responses = service.resetMetadata(new UpdateMetadataRequest(header, connectionDetails, Seq(view(31, "after_reset", "select 2 x")).asJava))

    assertTrue(responses.actionResponses.asScala.forall(_.success))
    assertFalse(spark.tableExists("before_reset"))
    assertNull(known(30, "before_reset"))
    assertEquals(Seq(2), column("select x from after_reset"))
  }

  @Test
  def executeMetadataChangeActionsRunsEachActionInOrder(): Unit = {
    val folder = csvFolder("action_folder")
    val responses = actions(
      MetadataChangeAction.addJdbcTableAction(new AddJdbcTableAction(jdbc(40, "action_orders", "ORDERS"), connectionDetails)),
      MetadataChangeAction.addSqlViewAction(new AddSqlViewAction(view(41, "action_view", "select ID from action_orders"))),
      MetadataChangeAction.cacheTableAction(new CacheTableAction(41, "action_view")),
      MetadataChangeAction.removeTableRegistrationAction(new RemoveTableRegistrationAction(40, "action_orders")),
      MetadataChangeAction.addVirtualFileFolderAction(new AddVirtualFileFolderAction(folder)))

    assertTrue(responses.forall(_.success))
    // The field id of each response's action is in request order, so each response is matched to
    // its action.
    assertEquals(Seq(1, 6, 2, 5, 7), responses.map(_.action.getSetField.getThriftFieldId.toInt))
    assertTrue(spark.sqlContext.isCached("action_view"))
    assertFalse(spark.tableExists("action_orders"))
    assertNotNull(ctx.metadataProvider.getMetadata.getFileSchema("action_folder"))

    actions(MetadataChangeAction.removeVirtualFileFolderAction(new RemoveVirtualFileFolderAction("action_folder")))
    assertNull(ctx.metadataProvider.getMetadata.getFileSchema("action_folder"))

    // Uncaching is not among the actions this service runs; it throws instead of returning a
    // failed response.
    val unknown = assertThrows(classOf[RaltatoSparkException],
      () => actions(MetadataChangeAction.uncacheTableAction(new UncacheTableAction(41, "action_view"))))
    assertTrue(unknown.ExceptionMessage.contains("Unknown metadata change action"))
  }

  @Test
  def aSqlRequestRegistersItsMetadataFirstAndDropsSparkTablesThatAreGone(): Unit = {
    // The table is registered and then dropped behind the driver's back, so only the next SQL
    // request can notice it is gone.
    spark.sql("create table if not exists soon_gone(k int) using parquet")
    update(sparkTable(50, "default.soon_gone"))
    spark.sql("drop table soon_gone")
    val small = jdbc(51, "small_cached", "ORDERS")
    small.setCached(true)
    val big = jdbc(52, "big_cached", "ORDERS")
    big.setCached(true)
    // Both tables are cached; only this size separates them in the cache check below.
    big.setTableSizeBytes(Long.MaxValue)

    // The tables and folder carried in the request are registered before its SQL runs.
    val response = service.executeSqlBinary(sqlRequest("select count(*) from small_cached",
      metadata = requestMetadata(Seq(small, big), csvFolder("request_folder"))))

    assertEquals(Seq(Some(4L)), TestRows.columns(response.rows).head.values)
    assertNotNull(ctx.metadataProvider.getMetadata.getFileSchema("request_folder"))
    // Only the table below the broadcast threshold was counted, which filled its cache.
    val cachedRdds = spark.sparkContext.getRDDStorageInfo.filter(_.numCachedPartitions > 0).map(_.name)
    assertTrue(cachedRdds.exists(_.contains("small_cached")), cachedRdds.mkString(", "))
    assertFalse(cachedRdds.exists(_.contains("big_cached")), cachedRdds.mkString(", "))
    assertNull(known(50, "default.soon_gone"))
  }

  @Test
  def showTablesListsSparkTablesRequestFoldersAndRegisteredFolders(): Unit = {
    spark.sql("create table if not exists listed_one(k int) using parquet")
    spark.sql("create table if not exists listed_two(k int) using parquet")
    val requestFolder = csvFolder("listed_files", "a.csv" -> "a\n1\n", "b.csv" -> "a\n2\n")
    actions(MetadataChangeAction.addVirtualFileFolderAction(new AddVirtualFileFolderAction(csvFolder("listed_registered", "c.csv" -> "a\n3\n"))))
    // A request's folders are registered by the request too, so they are listed a second time last.
    def show(filter: ShowTablesQuery, folders: VirtualFolderSchema*): Map[String, Set[String]] = {
      val request = new ShowTablesRequest()
      request.setHeader(header)
      request.setFilter(filter)
      if (folders.nonEmpty) request.setMetadata(requestMetadata(Seq(), folders: _*))
      // Reversed before toMap, which keeps the last value for a repeated name, so the first
      // listing of a folder is the one kept.
      service.showTables(request).databases.asScala.reverse.map(db => db.dbName -> db.tables.asScala.map(_.tableName).toSet).toMap
    }

    // The upper-case pattern still finds the lower-case tables, and names come back in backquotes.
    val sparkOnly = show(new ShowTablesQuery("`default`", "LISTED_.*"))
    assertEquals(Map("`default`" -> Set("`listed_one`", "`listed_two`")), sparkOnly)

    val all = show(null, requestFolder)
    assertEquals(Set("`a.csv`", "`b.csv`"), all("`listed_files`"))
    // The folder is listed with its file and its sub folder.
    assertEquals(Set("`c.csv`", "`sub`"), all("`listed_registered`"))
    requestFolder.setFoldersAsTables(true)
    // With folders as tables only the sub folder is listed, and the database filter does not hide
    // the request's own folder.
    assertEquals(Set("`sub`"), show(new ShowTablesQuery("nothing", null), requestFolder)("`listed_files`"))
  }

  @Test
  def loadTableSchemaReadsSparkTablesAndFolderTables(): Unit = {
    spark.sql("create table if not exists partitioned(k int, v string) using parquet partitioned by (v)")
    val folder = csvFolder("schema_files", "t.csv" -> "a;b\n1;x\n")
    actions(MetadataChangeAction.addVirtualFileFolderAction(new AddVirtualFileFolderAction(csvFolder("schema_registered", "r.csv" -> "c,d\n1,x\n"))))
    def load(name: String, folders: VirtualFolderSchema*): SparkTableSchema = {
      // No folders means no request metadata, so only Spark and registered folders can supply the
      // table.
      val request = new LoadTableSchemaRequest(header, name, if (folders.isEmpty) null else requestMetadata(Seq(), folders: _*))
      service.loadTableSchema(request).tableSchema
    }
    def columns(schema: SparkTableSchema) = schema.columns.asScala.map(c => c.fieldName + ":" + c.fieldType)

    val sparkTable = load("default.partitioned")
    assertEquals(Seq("k:int", "v:string"), columns(sparkTable))
    assertEquals(Seq("v"), sparkTable.partitioningConfiguration.columns.columns.asScala)
    // Folder tables gain an input_file_name column after the inferred ones, here int and string.
    assertEquals(Seq("a:int", "b:string", "input_file_name:string"), columns(load("schema_files.t.csv", folder)))
    // This folder was registered by an action, so it is found with no request metadata and its
    // comma-separated file is still read.
    assertEquals(Seq("c:int", "d:string", "input_file_name:string"), columns(load("schema_registered.r.csv")))
    // The folder is the one the database part names; a folder table reads the files right in it.
    val parquetTables = parquetFolder("parquet_tables")
    parquetTables.setFoldersAsTables(true)
    assertEquals(Seq("k:int", "v:string", "input_file_name:string"), columns(load("parquet_tables.pq", folder, parquetTables)))
    // An unknown table gives a null schema rather than an error.
    assertNull(load("default.no_such_table"))
  }
}
