package com.raltato.stubs

import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLFeatureNotSupportedException}
import java.util.Properties
import java.util.logging.Logger

/**
 * Stand-in for the Raltato host's SQL endpoint that JDBC tables read from. No SQL Server can be
 * had here, so this driver takes the `jdbc:sqlserver://host:port;` URLs with the databaseName,
 * user and password properties that MsSqlJdbcConnectionProperties builds, and hands them on to an
 * H2 TCP server at that host and port, in the database the properties name.
 */
class SqlServerOverH2Driver extends Driver {
  SqlServerOverH2Driver.register()

  private val prefix = "jdbc:sqlserver://"

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith(prefix)

  override def connect(url: String, info: Properties): Connection = {
    if (!acceptsURL(url)) return null
    val hostAndPort = url.substring(prefix.length).takeWhile(_ != ';')
    val h2Properties = new Properties()
    for (key <- Seq("user", "password") if info.getProperty(key) != null)
      h2Properties.setProperty(key, info.getProperty(key))
    DriverManager.getConnection(s"jdbc:h2:tcp://$hostAndPort/${info.getProperty("databaseName")}", h2Properties)
  }

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty

  override def getMajorVersion: Int = 1

  override def getMinorVersion: Int = 0

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: Logger = throw new SQLFeatureNotSupportedException()
}

object SqlServerOverH2Driver {
  // DriverManager hands URLs only to registered drivers; the class is loaded through
  // META-INF/services, and registers one instance here, as JDBC drivers do when they load.
  private val registered = {
    DriverManager.registerDriver(new SqlServerOverH2Driver)
    true
  }

  def register(): Unit = registered
}
