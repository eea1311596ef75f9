package com.raltato.spark.driver

import java.nio.file.Files
import java.sql.DriverManager

import org.h2.tools.Server

import scala.collection.JavaConverters._

/**
 * Table and folder schemas as the Raltato host sends them, and the sources they read: an H2 TCP
 * server behind the SQL Server stand-in in stubs/, and CSV files in a temporary folder.
 */
object TestTables {
  lazy val h2: Server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir",
    Files.createTempDirectory("h2").toString).start()

  def connectionDetails: RaltatoConnectionDetails = new RaltatoConnectionDetails("localhost", h2.getPort, "sales", "sa", "sa")

  /** Runs statements in the H2 database that JDBC tables read through the stand-in. */
  def h2Sql(statements: String*): Unit = {
    val connection = DriverManager.getConnection(s"jdbc:h2:tcp://localhost:${h2.getPort}/sales", "sa", "sa")
    try statements.foreach(sql => connection.createStatement().execute(sql)) finally connection.close()
  }

  /** A folder of CSV files (name -> content) with a sub-folder, and its `file` schema. */
  def csvFolder(schemaName: String, files: (String, String)*): VirtualFolderSchema = {
    val dir = Files.createTempDirectory("csv")
    Files.createDirectory(dir.resolve("sub"))
    files.foreach { case (name, content) => Files.write(dir.resolve(name), content.getBytes("UTF-8")) }
    val folder = new VirtualFolderSchema()
    folder.setSchemaName(schemaName)
    folder.setPath(dir.toString)
    folder.setSourcePlatform("file")
    folder.setFileFormat("csv")
    folder.setHasHeader(true)
    folder.setFieldSeparator(";")
    folder
  }

  def table(id: Int, version: Int, name: String, tableType: SparkTableType, columns: String*): SparkTableSchema = {
    val table = new SparkTableSchema()
    table.setTableId(id)
    table.setVersion(version)
    table.setSparkRegisteredTableName(name)
    table.setTableSizeBytes(1000)
    table.setTableType(tableType)
    table.setColumns(new java.util.ArrayList(columns.map(c => new SparkFieldSchema(c, "string", true, 0, 0, 0)).asJava))
    table
  }

  def jdbc(id: Int, name: String, source: String, version: Int = 1): SparkTableSchema = {
    val schema = table(id, version, name, SparkTableType.jdbcToRaltato(new TableTypeJdbcToRaltato()), "ID")
    schema.setRaltatoVirtualTableName(source)
    schema
  }

  def view(id: Int, name: String, sql: String, version: Int = 1): SparkTableSchema =
    table(id, version, name, SparkTableType.sparkView(new TableTypeSparkView(sql)), "x")

  def file(id: Int, name: String, folder: VirtualFolderSchema, fileName: String, columns: String*): SparkTableSchema =
    table(id, 1, name, SparkTableType.fileTable(new TableTypeFileOrDirectory(folder.path + "/" + fileName, folder)), columns: _*)

  def sparkTable(id: Int, name: String): SparkTableSchema =
    table(id, 1, name, SparkTableType.sparkTable(new TableTypeSparkTable()))

  def requestMetadata(tables: Seq[SparkTableSchema], folders: VirtualFolderSchema*): SqlRequestMetadata =
    new SqlRequestMetadata(connectionDetails, tables.asJava, folders.asJava)

}
