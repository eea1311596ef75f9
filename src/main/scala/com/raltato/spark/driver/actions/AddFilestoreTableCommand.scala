package com.raltato.spark.driver.actions

import com.raltato.spark.driver.configuration.FileStoreService
import com.raltato.spark.driver.SparkContextWrapperDef
import com.raltato.spark.driver.metadata.{ManagedDatabaseMetadata, ManagedTableSchema}
import org.apache.spark.sql.functions._

import scala.collection.JavaConverters._

class AddFilestoreTableCommand(var newTable: ManagedTableSchema,
                               val fileStoreService : FileStoreService)
  extends MetadataChangeActionCommand {

  def getNewTable: ManagedTableSchema = newTable

  /**
    * Apply this MetadataChangeActionCommand onto the Raltato Spark State.
    */
  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit = {
    try {
      val filestoreTable = newTable.thriftTableSchema.tableType.getFileTable;
      logger.debug(s"Start adding temporary table: ${newTable.introduceTableByString} as a filestore URI: '${filestoreTable.filePath}'")
      val fileStoreSchema = fileStoreService.makeFileStoreSchema(filestoreTable.folder);
      // The file store parameters go into the shared Hadoop configuration before the CSV read
      // below, so that read sees them.
      fileStoreSchema.addHadoopParameters(sparkContext.sparkContext.hadoopConfiguration);

      var df = sparkContext.readCsv(filestoreTable.filePath, filestoreTable.folder.hasHeader, true, filestoreTable.folder.fieldSeparator, filestoreTable.folder.fileFormat);
      // This adds one column beyond the file's own fields, and the count check below counts it.
      // For example, a 3-field file for a 3-column table gives 4 against 3, so the select runs and
      // drops input_file_name unless it is one of the table's columns.
      df = df.withColumn("input_file_name", input_file_name)

      // check to see if the number of columns and the expected schema is the same and if not, reselect using only the expected column names
      if (df.schema.fields.size != newTable.getColumns.size()) {
        val sourceDf = df

        // Every expected field name must exist in the frame. A missing name makes col fail. A CSV
        // file without a header has positional names (_c0, _c1, ...), so its columns are taken in order.
        val folder = filestoreTable.folder
        val byPosition = !folder.hasHeader && (folder.fileFormat == null || folder.fileFormat.isEmpty || folder.fileFormat.equalsIgnoreCase("csv"))
        val columns = newTable.getColumns.asScala.map(column => column.getFieldName).zipWithIndex.map { case (name, i) =>
          if (byPosition) sourceDf.col(sourceDf.columns(i)).as(name) else sourceDf.col(name) }

        df = sourceDf.select(columns:_*)
      }

      df.registerTempTable(newTable.getSparkRegisteredTableName)

      // The previous import error is cleared only after the table is registered.
      newTable.setImportError(null);

      managedDatabaseMetadata.addOrUpdateTable(newTable)

      logger.debug(s"Finished adding temporary table ${newTable.introduceTableByString}")
    } catch {
      case ex: Exception =>
        logger.error(s"Failed to add temporary table: ${newTable.introduceTableByString}", ex)
        // The failure is stored on the table before rethrowing, so the schema keeps the error as
        // the exception propagates.
        newTable.setImportError(ex)
        throw ex
    }
  }
}
