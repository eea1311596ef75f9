/*
 * Answers catalog and SQL requests against a shared Spark session. Table listings merge three
 * sources: the Spark catalog, file store folders passed in the request, and file schemas from the
 * metadata provider. Schema lookups try the same sources in reverse order. SQL runs tag their
 * Spark jobs with the request's job group id and scheduler pool, and check the cancelled-jobs
 * store before pulling rows. Partial runs return a first batch and park an ActiveQuery in the
 * active query store, whose later batches are served by continueQueryExecutionBinary. The
 * cancelled-jobs and active-query stores are both keyed by that same job group id.
 */
package com.raltato.spark.driver.sqlexecutor

import java.net.URI
import java.util
import java.util.concurrent.ExecutionException

import com.raltato.spark.driver._
import com.raltato.spark.driver.configuration.FileStoreService
import com.raltato.spark.driver.infrastructure.Utils
import com.raltato.spark.driver.metadata._
import com.raltato.spark.driver.types.SparkTypeWrapper
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.LogManager
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.input_file_name
import org.apache.spark.sql.types.{DecimalType, StructType}

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._

class QueryExecutionService(contextHolder: SparkContextHolder,
                            var activeQueryStore: ActiveQueryStore,
                            val cancelledJobsStore: CancelledJobsStore,
                            var backgroundExecutor: BackgroundExecutor,
                            var metadataProvider: MetadataProvider,
                            var fileStoreService: FileStoreService) extends QueryExecutionServiceBase {
  private val logger = LogManager.getLogger(classOf[QueryExecutionService])
  /**
   * Wrapper from the holder that offers sql, table, readCsv and listDatabases; its inner
   * sparkContext field is the Spark context used for job groups and the Hadoop configuration.
   */
  val sparkContext = contextHolder.getSparkContext

  /**
   * Strips one pair of enclosing backticks: "`sales`" becomes "sales", "sales" stays as is, and
   * "``" becomes the empty string. A lone "`" is kept, because the pattern needs two characters.
   */
  private def unquoteObjectName(objectName: String): String = {
    if (objectName.isEmpty) {
      ""
    } else if (objectName.matches("^`.*`$")) {
      objectName.substring(1, objectName.length - 1);
    } else {
      objectName;
    }
  };

  /**
   * With no database filter the list comes back whole. Otherwise the first entry equal to the
   * unquoted filter, ignoring case, is returned in the catalog's spelling. For example, a filter
   * of "`Sales`" over [default, sales] gives ["sales"]; with no match the result is empty.
   */
  private def filterDbList(dbList: Array[String], filter: ShowTablesQuery): Array[String] = {
    if (filter == null || filter.dbName == null) {
      dbList
    } else {
      val pureDbName = unquoteObjectName(filter.dbName)
      for (currentDb <- dbList) {
        if (currentDb.equalsIgnoreCase(pureDbName)) {
          return Array(currentDb)
        }
      }
      Array.empty
    }
  }

  /**
   * Runs DESCRIBE on the name exactly as given and collects each col_name after the header row.
   * Returns null rather than an empty configuration when no partition columns are found, and the
   * caller checks for that null.
   */
  private def getColumnPartitioningForTable(fullTableName: String): ColumnsPartitioningConfiguration = {
    val describeResult = sparkContext.sql(s"describe $fullTableName").collectAsList()

    val cols = scala.collection.mutable.ListBuffer[String]()
    var sectionFound = false

    // partition columns follow the "# col_name" header row
    for (r: Row <- describeResult) {
      val currentCol = r.getAs[String]("col_name")

      if(sectionFound) {
        cols += currentCol
      } else {
        if(currentCol == "# col_name") {
          sectionFound = true
        }
      }
    }

    if(cols.nonEmpty) {
      new ColumnsPartitioningConfiguration(cols.asJava)
    } else {
      null
    }

  }

  /**
   * The Spark catalog is skipped only when listOnlyFileStores is both set and true. File store
   * folders and metadata-provider schemas are appended after it on every call, so one database
   * name may appear more than once in the response.
   */
  def showTables(request: ShowTablesRequest): ShowTablesResponse = {
    val result = new ShowTablesResponse()
    if(!request.isSetListOnlyFileStores() || !request.isListOnlyFileStores()) {
      var dbList = sparkContext.listDatabases
      dbList = filterDbList(dbList, request.filter)

      for (dbName <- dbList) {

        val sqlDataFrame = sparkContext.sql(s"show tables in `$dbName`")
        // Temporary views are dropped, so only catalog tables are listed.
        var resultDF = sqlDataFrame.select("tableName", "isTemporary").where("isTemporary=false")
        if (request.filter != null && request.filter.tableName != null) {
          val pureTableName = unquoteObjectName(request.filter.tableName)
          // The unquoted name is used as a case-insensitive regular expression anchored to the
          // whole table name, and $$ yields the literal $. For example, a filter of "`Orders`"
          // gives (?i)^Orders$, which matches "orders".
          resultDF = resultDF.where(resultDF("tableName").rlike(s"(?i)^$pureTableName$$"))
        }

        val rows = resultDF.collectAsList()
        val tableRows: util.List[ShowTablesTableRow] = rows
          .map(r => new ShowTablesTableRow {
            // Names are returned wrapped in backticks so they can be passed back as quoted
            // identifiers.
            tableName = "`" + r.getString(0) + "`"
            isTemporary = r.getBoolean(1)
          })
          .asJava
        result.addToDatabases(new ShowTablesDbRow("`" + dbName + "`", tableRows))
      }
    }
    // These folders come with the request, and the database filter is not applied to them.
    if(request.metadata != null && request.metadata.filestoreSchemas != null) {
      for (folderSchema <- request.metadata.filestoreSchemas) {
        val fileSystemSchema = fileStoreService.makeFileStoreSchema(folderSchema)
        val fileSystem = fileSystemSchema.createHadoopFileSystem(sparkContext.sparkContext.hadoopConfiguration)
        val filesOrFolders = fileSystem.listStatus(new Path(fileSystemSchema.getUri()))
        val tableRows: util.List[ShowTablesTableRow] = filesOrFolders
          .filter(f => folderSchema.foldersAsTables && f.isDirectory || !folderSchema.foldersAsTables && f.isFile)
          .map(f => new ShowTablesTableRow {
            tableName = "`" +  f.getPath.getName + "`"
            isTemporary = false
          })
          .toList

        result.addToDatabases(new ShowTablesDbRow("`" + folderSchema.schemaName + "`", tableRows))
      }
    }

    // Metadata-provider schemas pass through the same database filter. Every entry under their
    // path, file or directory, is listed, and the table filter is not applied.
    val virtualSchemas = filterDbList(metadataProvider.getMetadata.getFileSchemas.map(x => x.getSchemaName).toArray, request.filter)
    for (dbName <- virtualSchemas) {
      val fileFolderSchema = metadataProvider.getMetadata.getFileSchema(dbName)
      // The Hadoop file system implementation is chosen from the scheme of the schema's path URI.
      val fileSystem = FileSystem.get(new URI(fileFolderSchema.getFileSystemPath), sparkContext.sparkContext.hadoopConfiguration)
      val filesOrFolders = fileSystem.listStatus(new Path(fileFolderSchema.getFileSystemPath))
      val tableRows: util.List[ShowTablesTableRow] = filesOrFolders
        .map(r => new ShowTablesTableRow {
          tableName = "`" + r.getPath.getName + "`"
          isTemporary = false
        })
        .toList

      result.addToDatabases(new ShowTablesDbRow("`" + dbName + "`", tableRows))
    }

    result
  }

  /**
   * Returns every catalog database unfiltered, with names not wrapped in backticks, unlike
   * showTables.
   */
  def showDatabases(request: ShowDatabasesRequest): ShowDatabasesResponse = {
    val dbList = sparkContext.listDatabases

    val result = new ShowDatabasesResponse()
    for (dbName <- dbList) {
      result.addToRows(new ShowDatabasesRow(dbName))
    }
    result
  }

  /**
   * A name with a dot after its first character is split at the first dot: "`db`.`t`" gives db and
   * t, and "db.a.b" gives db and "a.b". The database part is matched first against request
   * folders, then against metadata-provider schemas. When neither matches, or the name has no such
   * dot, the full name is looked up in the Spark catalog.
   */
  def loadTableSchema(request: LoadTableSchemaRequest): LoadTableSchemaResponse = {

    val databaseTableSplitDotIndex = request.fullTableName.indexOf('.')
    if(databaseTableSplitDotIndex > 0) {
      var databaseName = request.fullTableName.substring(0, databaseTableSplitDotIndex)
      var tableName = request.fullTableName.substring(databaseTableSplitDotIndex + 1)

      if(databaseName.startsWith("`") && databaseName.endsWith("`")) {
        databaseName = databaseName.substring(1, databaseName.length - 1)
      }
      if(tableName.startsWith("`") && tableName.endsWith("`")) {
        tableName = tableName.substring(1, tableName.length - 1)
      }


      // The request's folder named by the database part, if any.
      val folderSchema = if (request.metadata != null && request.metadata.filestoreSchemas != null)
        request.metadata.filestoreSchemas.find(folder => databaseName.equalsIgnoreCase(folder.schemaName)).orNull else null
      if(folderSchema != null) {
        val fileStoreSchema = fileStoreService.makeFileStoreSchema(folderSchema)

        var tablePath = fileStoreSchema.uri
        if(!tablePath.endsWith("/")) {
          tablePath += "/"
        }
        tablePath += tableName
        if(folderSchema.foldersAsTables) {
          if(!tablePath.endsWith("/")) {
            tablePath += "/"
          }
          tablePath += "*"
        }

        try {
          // Folder parameters are written into the session-wide Hadoop configuration before the
          // read needs them.
          fileStoreSchema.addHadoopParameters(sparkContext.sparkContext.hadoopConfiguration)
          val fileDataSet = sparkContext.readCsv(tablePath, folderSchema.hasHeader, inferSchema = true, fieldSeparator = folderSchema.fieldSeparator, fileFormat = folderSchema.fileFormat)
          // The input_file_name column is added before the schema is taken, so the reported
          // columns end with that extra field.
          val fileDataSetFinal = fileDataSet.withColumn("input_file_name", input_file_name())
          val dataSetSchema = fileDataSetFinal.schema
          val tableSchema = new SparkTableSchema
          val sparkTableTypeUnion = new SparkTableType()
          val tableTypeFilestore = new TableTypeFileOrDirectory()
          tableTypeFilestore.filePath = tablePath
          tableTypeFilestore.folder = new VirtualFolderSchema()
          tableTypeFilestore.folder.fileFormat = folderSchema.fileFormat
          sparkTableTypeUnion.setFileTable(tableTypeFilestore)
          tableSchema.setTableType(sparkTableTypeUnion)
          tableSchema.setSparkRegisteredTableName(request.getFullTableName)
          tableSchema.setCached(false)

          val columnSchemas = dataSetSchema.fields

          for (field <- columnSchemas) {
            val fieldSchema = new SparkFieldSchema
            val colName = field.name
            val dataTypeText = field.dataType.simpleString
            val isNullable = field.nullable

            // Length is always 0. Precision and scale are filled only for decimals, so
            // decimal(10,2) yields 10 and 2, and every other type yields 0 and 0.
            var length: Int = 0
            var precision: Int = 0
            var scale: Int = 0
            field.dataType match {
              case dec: DecimalType =>
                precision = dec.precision
                scale = dec.scale
              case _ =>
            }

            fieldSchema.setFieldName(colName)
            fieldSchema.setFieldType(dataTypeText)
            fieldSchema.setIsNullable(isNullable)
            fieldSchema.setPrecision(precision)
            fieldSchema.setScale(scale)
            fieldSchema.setLength(length)

            tableSchema.addToColumns(fieldSchema)
          }

          val result = new LoadTableSchemaResponse()
          result.setTableSchema(tableSchema)
          return result
        } catch {
          // In this branch a failed read is logged and rethrown. The metadata and catalog branches
          // instead return an empty response.
          case ex: Throwable =>
            QueryExecutionService.logger.warn("Table not found.", ex)
            throw ex
        }
      } else {
        // A metadata-provider schema with this name is read as comma-separated CSV with a header
        // row, whatever its files hold.
        val virtualFolderSchema = metadataProvider.getMetadata.getFileSchema(databaseName)
        if(virtualFolderSchema != null) { // found virtual folder schema, databaseName is the actual schema
          var tablePath = virtualFolderSchema.getFileSystemPath
          if(!tablePath.endsWith("/")) {
            tablePath += "/"
          }
          tablePath += tableName

          try {
            val fileDataSet = sparkContext.readCsv(tablePath, header = true, inferSchema = true, fieldSeparator = ",")
            val fileDataSetFinal = fileDataSet.withColumn("input_file_name", input_file_name())
            val dataSetSchema = fileDataSetFinal.schema
            val tableSchema = new SparkTableSchema
            val sparkTableTypeUnion = new SparkTableType()
            val tableTypeFilestore = new TableTypeFileOrDirectory()
            tableTypeFilestore.filePath = tablePath
            tableTypeFilestore.folder = new VirtualFolderSchema()
            tableTypeFilestore.folder.fileFormat = "csv"
            sparkTableTypeUnion.setFileTable(tableTypeFilestore)
            tableSchema.setTableType(sparkTableTypeUnion)
            tableSchema.setSparkRegisteredTableName(request.getFullTableName)
            tableSchema.setCached(false)

            val columnSchemas = dataSetSchema.fields

            for (field <- columnSchemas) {
              val fieldSchema = new SparkFieldSchema
              val colName = field.name
              val dataTypeText = field.dataType.simpleString
              val isNullable = field.nullable

              var length: Int = 0
              var precision: Int = 0
              var scale: Int = 0
              field.dataType match {
                case dec: DecimalType =>
                  precision = dec.precision
                  scale = dec.scale
                case _ =>
              }

              fieldSchema.setFieldName(colName)
              fieldSchema.setFieldType(dataTypeText)
              fieldSchema.setIsNullable(isNullable)
              fieldSchema.setPrecision(precision)
              fieldSchema.setScale(scale)
              fieldSchema.setLength(length)

              tableSchema.addToColumns(fieldSchema)
            }
            val result = new LoadTableSchemaResponse()
            result.setTableSchema(tableSchema)
            return result
          } catch {
            case ex: Throwable =>
              QueryExecutionService.logger.warn("Table not found.", ex)
              // On failure the response carries no table schema, and the catalog lookup is not
              // attempted.
              return new LoadTableSchemaResponse()
          }
        }
      }
    }

    // Catalog branch: reached for undotted names and for dotted names whose database part matched
    // no folder schema.
    var table: org.apache.spark.sql.DataFrame = null
    try
      table = sparkContext.table(request.getFullTableName)
    catch {
      case ex: Throwable =>
        QueryExecutionService.logger.warn("Table not found.", ex)
        return new LoadTableSchemaResponse()
    }
    if (table == null) return new LoadTableSchemaResponse()

    val tableSchema = new SparkTableSchema
    val sparkTableTypeUnion = new SparkTableType()
    sparkTableTypeUnion.setSparkTable(new TableTypeSparkTable())
    tableSchema.setTableType(sparkTableTypeUnion)
    tableSchema.setSparkRegisteredTableName(request.getFullTableName)
    tableSchema.setCached(false)
    // Catalog tables are reported as uncached with size 0, whatever their actual state.
    tableSchema.setTableSizeBytes(0)

    // A second query fetches partition columns. The partitioning configuration is set only when at
    // least one column comes back.
    val partitioningConf = getColumnPartitioningForTable(request.getFullTableName)
    if(partitioningConf != null) {
      tableSchema.setPartitioningConfiguration(new PartitioningConfiguration())
      tableSchema.partitioningConfiguration.setColumns(partitioningConf)
    }

    val schema = table.schema
    val columnSchemas = schema.fields

    for (field <- columnSchemas) {
      val fieldSchema = new SparkFieldSchema
      val colName = field.name
      // simpleString yields Spark's short type text, for example "string", "int" or
      // "decimal(10,2)".
      val dataTypeText = field.dataType.simpleString
      val isNullable = field.nullable

      var length: Int = 0
      var precision: Int = 0
      var scale: Int = 0
      field.dataType match {
          case dec: DecimalType =>
            precision = dec.precision
            scale = dec.scale
          case _ =>
        }

      fieldSchema.setFieldName(colName)
      fieldSchema.setFieldType(dataTypeText)
      fieldSchema.setIsNullable(isNullable)
      fieldSchema.setPrecision(precision)
      fieldSchema.setScale(scale)
      fieldSchema.setLength(length)

      tableSchema.addToColumns(fieldSchema)
    }

    val result = new LoadTableSchemaResponse()
    result.setTableSchema(tableSchema)

    return result
  }

  /**
   * setJobGroup sets a thread-local property, so jobs started later on this thread fall under the
   * request's id, which cancelJobGroup in cancelQueryExecution relies on. Analysis yields the
   * schema before any rows are read. A cancel that is already registered therefore gets a response
   * with a schema and no rows. Otherwise every row is collected to the driver at once.
   */
  def executeSqlBinary(request: RunSqlRequest): RunSqlResponseBinary = {
    val jobGroupId = request.getJobGroupId
    val sc = sparkContext.sparkContext
    val sql = request.getSql
    sc.setJobGroup(jobGroupId, sql, interruptOnCancel = false)
    sc.setLocalProperty("spark.scheduler.pool", request.schedulerPoolName)

    // Runs before the query is planned so the partition count applies to this query and not a
    // stale one.
    setShufflePartitionsIfNecessary(request.isSetShufflingPartitions, request.shufflingPartitions)

    val sqlDataFrame = sparkContext.sql(sql)
    val schema = sqlDataFrame.schema
    logger.trace(s"executeSqlBinary for:${Utils.newLine}$sql")
    if(!schema.isEmpty) {
      logger.trace(s"...with schema: ${schema.fields.map(x => x.dataType.typeName).mkString(", ")}")
    }

    val typeWrappers = getTypeWrappers(schema)
    val outputRowMapper = new OutputRowMapper(typeWrappers)

    val resultSetSchema = createResultSetSchema(typeWrappers, schema)

    val result = new RunSqlResponseBinary()
    result.setSchema(resultSetSchema)

    if(cancelledJobsStore.isJobCancelled(jobGroupId)) {
      return result
    }
    val rows = sqlDataFrame.collectAsList()

    // The overflow flag from the request controls how the mapper handles values that do not fit
    // their output type.
    val resultRows = outputRowMapper.mapRowsBinary(rows, request.throwOverflowException)
    result.setRows(resultRows)

    result
  }

  /**
   * Returns the first batch synchronously and leaves the rest to an ActiveQuery. The shared
   * wrappers keep each batch's columns in the same order as the schema.
   */
  def executeSqlPartialBinary(request: RunSqlPartialRequest): RunSqlPartialResponseBinary = {
    val jobGroupId = request.getJobGroupId
    val sc = sparkContext.sparkContext
    val sql = request.getSql
    sc.setJobGroup(jobGroupId, sql, interruptOnCancel = false)
    sc.setLocalProperty("spark.scheduler.pool", request.schedulerPoolName)

    setShufflePartitionsIfNecessary(request.isSetShufflingPartitions, request.shufflingPartitions)

    val sqlDataFrame = sparkContext.sql(sql)
    val schema  = sqlDataFrame.schema

    val typeWrappers = getTypeWrappers(schema)
    val outputRowMapper = new OutputRowMapper(typeWrappers)
    // Row iterator over the frame; the ActiveQuery draws its batches from it.
    val rowIterator = getRowIteratorForFrame(sqlDataFrame)

    val resultSetSchema = createResultSetSchema(typeWrappers, schema)

    val response = new RunSqlPartialResponseBinary()
    response.setJobGroupId(jobGroupId)
    response.setSchema(resultSetSchema)
    if(cancelledJobsStore.isJobCancelled(jobGroupId)) {
      response.setHasNext(false)
      return response
    }
    // Batch size is given in bytes, so the number of rows per batch depends on row width.
    val activeQuery = new ActiveQuery(jobGroupId, outputRowMapper, rowIterator, request.throwOverflowException, request.getBatchSizeBytes)
    val rows = activeQuery.getRowsBinary
    val hasNext = activeQuery.getHasNext
    response.setRows(rows)
    response.setHasNext(hasNext)

    // The query is parked before background loading starts, so a continue request that follows can
    // find it. Once the rows are exhausted nothing is parked.
    if(hasNext) {
      activeQueryStore.parkQuery(activeQuery)
      activeQuery.startBackgroundLoadBinary(backgroundExecutor)
    }

    response
  }

  /**
   * Called before every query because the setting persists on the shared session. The result of
   * the SET or RESET statement is returned as Any and callers ignore it.
   */
  def setShufflePartitionsIfNecessary(isSetShufflingPartitions: Boolean, shufflingPartitions: Int): Any = isSetShufflingPartitions match {
    case true =>
      sparkContext.sql("set spark.sql.shuffle.partitions=" + shufflingPartitions)
    // The session is shared, so a request that sets none goes back to the configured value.
    case _ =>
      sparkContext.sql("reset spark.sql.shuffle.partitions")

  }

  /**
   * Serves the next batch of a parked query. A cancelled id gets its parked query dropped and an
   * empty response with hasNext false. Any failure while fetching also drops the parked query
   * before rethrowing, so a broken query is not left in the store.
   */
  @throws(classOf[ExecutionException])
  @throws(classOf[InterruptedException])
  def continueQueryExecutionBinary(request: RunSqlContinueRequest): RunSqlPartialResponseBinary = {
    val jobGroupId = request.getJobGroupId

    try {
      if(cancelledJobsStore.isJobCancelled(jobGroupId)) {
        activeQueryStore.removeQuery(jobGroupId)

        val emptyResponse = new RunSqlPartialResponseBinary
        emptyResponse.setJobGroupId(jobGroupId)
        emptyResponse.setHasNext(false)

        return emptyResponse
      }
      activeQueryStore.getNextBatchBinary(jobGroupId)
    } catch {
      case ee: Throwable => {
        activeQueryStore.removeQuery(jobGroupId)
        throw ee
      }
    }
  }

  /**
   * The id is registered as cancelled before the Spark jobs are cancelled, so checks in the
   * execute and continue methods see it even if a job group has not started yet. Running tasks are
   * not interrupted, because the job group was set with interruptOnCancel false. A parked query,
   * if any, is removed, and the same response is returned either way.
   */
  def cancelQueryExecution(request: RunSqlCancelRequest) : RunSqlCancelResponse = {
    val jobGroupId = request.getJobGroupId

    cancelledJobsStore.registerCancelledJob(jobGroupId)
    sparkContext.sparkContext.cancelJobGroup(jobGroupId)
    val activeQuery = activeQueryStore.getQuery(jobGroupId)
    if (activeQuery == null) {
      return new RunSqlCancelResponse(null, jobGroupId)
    }
    activeQueryStore.removeQuery(jobGroupId)

    return new RunSqlCancelResponse(null, jobGroupId)
  }

  /**
   * Pairs each field with the wrapper at the same index, so the list must match the schema's order
   * and length, as getTypeWrappers produces. The column count equals the number of fields; an
   * empty schema gives 0.
   */
  def createResultSetSchema(typeWrappers: util.List[SparkTypeWrapper], dataFrameSchema: StructType): SparkResultSetSchema = {
    val resultSetSchema = new SparkResultSetSchema()

    val fields = dataFrameSchema.fields
    for (i <- fields.indices) {
      val field = fields(i)
      val sparkTypeWrapper = typeWrappers.get(i)

      val fieldSchema = sparkTypeWrapper.createFieldSchema(field)

      resultSetSchema.addToSchema(fieldSchema)
    }
    resultSetSchema.setColumnCount(fields.length)
    resultSetSchema
  }

  /**
   * One wrapper per field, in schema order. The same list feeds both createResultSetSchema and
   * OutputRowMapper.
   */
  def getTypeWrappers(dataFrameSchema: StructType): util.ArrayList[SparkTypeWrapper] = {
    val sparkTypeWrappers = new util.ArrayList[SparkTypeWrapper]

    for (field <- dataFrameSchema.fields) {
      val sparkTypeWrapper: SparkTypeWrapper = SparkTypeWrapper.fromDataType(field.dataType)

      sparkTypeWrappers.add(sparkTypeWrapper)
    }
    sparkTypeWrappers
  }
}

/**
 * Logger used by the static calls in loadTableSchema. It shares its name with the instance logger,
 * so both write to the same category.
 */
object QueryExecutionService {
  private val logger = LogManager.getLogger(classOf[QueryExecutionService])
}
