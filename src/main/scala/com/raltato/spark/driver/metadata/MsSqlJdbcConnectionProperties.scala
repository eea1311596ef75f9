/*
 * Holds the settings for a SQL Server JDBC connection. Host and port are kept in fields, while
 * database name, user and password are stored in the inherited connection properties under
 * "databaseName", "user" and "password". Each auxiliary constructor sets all five values, either
 * from arguments or from a RaltatoConnectionDetails. The URL is built from host and port alone, so
 * the other values reach the driver only through the properties.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.RaltatoConnectionDetails

class MsSqlJdbcConnectionProperties extends JdbcConnectionProperties {
  private var host: String = "localhost"
  private var port: Int = 1200

  def getHost: String = host

  def setHost(host: String): Unit = {
    this.host = host
  }

  def getPort: Int = port

  def setPort(port: Int): Unit = {
    this.port = port
  }

  def getDatabaseName: String = getConnectionProperties.getProperty("databaseName")

  def setDatabaseName(databaseName: String): Unit = {
    getConnectionProperties.setProperty("databaseName", databaseName)
  }

  def getUser: String = getConnectionProperties.getProperty("user")

  def setUser(user: String): Unit = {
    getConnectionProperties.setProperty("user", user)
  }

  def getPassword: String = getConnectionProperties.getProperty("password")

  def setPassword(password: String): Unit = {
    getConnectionProperties.setProperty("password", password)
  }

  def this(host: String,
           port: Int,
           databaseName: String,
           user: String,
           password: String) = {
    this()
    setHost(host)
    setPort(port)
    setDatabaseName(databaseName)
    setUser(user)
    setPassword(password)
  }

  def this(connectionDetails : RaltatoConnectionDetails) = {
    this()
    setHost(connectionDetails.getHostName)
    setPort(connectionDetails.getPort)
    // The initial catalog becomes the "databaseName" property.
    setDatabaseName(connectionDetails.getInitialCatalog)
    setUser(connectionDetails.getUsername)
    setPassword(connectionDetails.getPassword)
  }

  override def getUrl: String = {
    s"""jdbc:sqlserver://$host:$port;"""
  }

  override def equals(o: Any): Boolean = o match {
    case that: MsSqlJdbcConnectionProperties =>
      if (this.eq(that)) true else {
        // Equality needs all five values to match, while hashCode uses only host and port, so
        // equal objects still share a hash.
        if (port != that.port) false else if (!getUser.equals(that.getUser)) false else if (!getPassword.equals(that.getPassword)) false else if (!getDatabaseName.equals(that.getDatabaseName)) false else host == that.host
      }
    case _ => false
  }

  override def hashCode(): Int = {
    val state = Seq(host.hashCode, port)
    // The fold gives 31 * host.hashCode + port; for example, a host hash of 2 and port 1200 give
    // 1262.
    state.foldLeft(0)((a, b) => 31 * a + b)
  }

  override def toString(): String = {
    getUrl
  }
}
