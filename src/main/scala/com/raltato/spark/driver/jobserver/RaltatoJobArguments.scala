/*
 * Mutable holder for a job's connection settings: host, reverse port, shared key, cluster and
 * instance ids, and reconnect retry count and pause. The Config constructor fills every field from
 * keys under "raltato." and keeps the Config. The shared key is decoded from Base64 into raw bytes
 * on the way in. Afterwards the fields are read and changed only through the getter and setter
 * pairs.
 */
package com.raltato.spark.driver.jobserver

import com.typesafe.config.Config
import javax.xml.bind.DatatypeConverter

/**
 * With the no-argument constructor the strings, key and Config stay null and the numbers 0 until
 * setters run.
 */
class RaltatoJobArguments {
  private var externalJobId : String = _
  private var raltatoHostname : String = _
  private var raltatoReversePort = 0
  private var sharedKey : Array[Byte] = _
  private var raltatoClusterId: String = _
  private var raltatoInstanceId: String = _
  private var jobConfig : Config = _
  private var reconnectRetryCount = 0
  private var reconnectPauseMiliseconds = 0

  /**
   * getString and getInt throw a ConfigException when a key is missing or has the wrong type, so
   * no half-filled object is returned.
   */
  def this(jobConfig: Config) = {
    this()

    this.jobConfig = jobConfig

    this.setExternalJobId(jobConfig.getString("raltato.external-job-id"))
    this.setRaltatoHostname(jobConfig.getString("raltato.hostname"))
    this.setRaltatoReversePort(jobConfig.getInt("raltato.port"))
    this.setSharedKey(decodeByteArray(jobConfig.getString("raltato.shared-key")))
    this.setRaltatoClusterId(jobConfig.getString("raltato.cluster-id"))
    this.setRaltatoInstanceId(jobConfig.getString("raltato.instance-id"))

    this.setReconnectRetryCount(jobConfig.getInt("raltato.reconnect-retry-count"))
    this.setReconnectPauseMiliseconds(jobConfig.getInt("raltato.reconnect-pause-miliseconds"))
  }

  /**
   * Gives callers the full Config so they can read keys this class does not map.
   */
  def getJobConfig: Config = {
    jobConfig
  }

  private def decodeByteArray(str : String) = {
    DatatypeConverter.parseBase64Binary(str)
  }

  def getExternalJobId: String = {
    externalJobId
  }

  def setExternalJobId(externalJobId: String): Unit = {
    this.externalJobId = externalJobId
  }

  def getRaltatoHostname: String = {
    raltatoHostname
  }

  def setRaltatoHostname(raltatoHostname: String): Unit = {
    this.raltatoHostname = raltatoHostname
  }

  def getRaltatoReversePort: Int = {
    raltatoReversePort
  }

  def setRaltatoReversePort(raltatoReversePort: Int): Unit = {
    this.raltatoReversePort = raltatoReversePort
  }

  /**
   * Returns the stored array itself, so changes to it alter the key held here.
   */
  def getSharedKey: Array[Byte] = {
    sharedKey
  }

  def setSharedKey(sharedKey: Array[Byte]): Unit = {
    this.sharedKey = sharedKey
  }

  def getRaltatoClusterId: String = {
    raltatoClusterId
  }

  def setRaltatoClusterId(raltatoClusterId: String): Unit = {
    this.raltatoClusterId = raltatoClusterId
  }

  def getRaltatoInstanceId: String  = {
    raltatoInstanceId
  }

  def setRaltatoInstanceId(raltatoInstanceId: String): Unit = {
    this.raltatoInstanceId = raltatoInstanceId
  }

  def getReconnectRetryCount: Int = {
    reconnectRetryCount
  }

  def setReconnectRetryCount(reconnectRetryCount: Int) = {
    this.reconnectRetryCount = reconnectRetryCount
  }

  def getReconnectPauseMiliseconds: Int = {
    reconnectPauseMiliseconds
  }

  def setReconnectPauseMiliseconds(reconnectPauseMiliseconds: Int) = {
    this.reconnectPauseMiliseconds = reconnectPauseMiliseconds
  }
}
