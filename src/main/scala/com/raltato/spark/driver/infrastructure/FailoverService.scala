/*
 * Joins driver failover through Hadoop's ActiveStandbyElector. When HA is enabled, start builds
 * the elector in initZK from the ZooKeeper quorum, ACL, auth, session timeout and parent znode
 * settings, then joins the election with this node's host-ip:port as its data. The elector calls
 * back into this object, which hands active and standby transitions to the AppConductor taken from
 * the bean context and only logs the other callbacks. The elector is created only by start, so
 * stop and the HA-enabled leader lookup need start to have run first.
 */
package com.raltato.spark.driver.infrastructure

import java.util
import java.util.Collections

import com.raltato.spark.driver.{AppBeanContext, AppConductor, RaltatoDriverConfiguration}
import org.apache.hadoop.ha.ActiveStandbyElector
import org.apache.hadoop.ha.ActiveStandbyElector.{ActiveNotFoundException, ActiveStandbyElectorCallback}
import org.apache.hadoop.util.ZKUtil
import org.apache.hadoop.util.ZKUtil.ZKAuthInfo
import org.apache.log4j.{LogManager, Logger}
import org.apache.zookeeper.ZooDefs
import org.apache.zookeeper.data.ACL

/**
 * Takes part in ZooKeeper leader election when raltato.ha.enable is true and forwards active and
 * standby transitions to the AppConductor.
 */
class FailoverService(val configuration: RaltatoDriverConfiguration, val applicationContext: AppBeanContext) extends ActiveStandbyElectorCallback {
  private val logger: Logger = LogManager.getLogger(classOf[FailoverService])

  /**
   * Stays null until initZK runs from start.
   */
  private var elector: ActiveStandbyElector = null

  val ZK_QUORUM_KEY = "ha.zookeeper.quorum"
  val ZK_SESSION_TIMEOUT_KEY = "ha.zookeeper.session-timeout.ms"
  /**
   * 5000 ms, used when the session timeout key is absent.
   */
  val ZK_SESSION_TIMEOUT_DEFAULT = 5 * 1000
  val ZK_PARENT_ZNODE_KEY = "raltato.ha.zookeeper.parent-znode"
  val ZK_ACL_KEY = "ha.zookeeper.acl"
  val ZK_ACL_DEFAULT = "world:anyone:rwcda"
  val ZK_AUTH_KEY = "ha.zookeeper.auth"
  val ZK_PARENT_ZNODE_DEFAULT = "/raltato-leader-election"
  /**
   * Retry count handed to the elector; no configuration key reads it.
   */
  val ZK_RETRIES_COUNT_DEFAULT = 120

  val RALTATO_HA_ENABLE_KEY = "raltato.ha.enable"

  /**
   * Read again on every call; a missing key logs a warning and counts as false.
   */
  def HAEnabled: Boolean = {
    if (configuration.get(RALTATO_HA_ENABLE_KEY, null) == null)
      logger.warn(s"Raltato HA key $RALTATO_HA_ENABLE_KEY was not found, failover will not be enabled. To prevent this warning, explicitly set the value to false")
    configuration.getBoolean(RALTATO_HA_ENABLE_KEY, false)
  }

  def start(): Any = {
    if (HAEnabled) {
      initZK()
      val data = getCurrentNode
      logger.info("Joining election, my data: " + data)
      elector.joinElection(data.getBytes)
    }
    else {
      logger.warn("start called, but HA is not enabled")
    }
  }

  def stop(): Unit = {
    // false tells the elector that no fencing is needed on leaving.
    elector.quitElection(false)
  }

  /**
   * Returns the active node's election data as text, "NO DATA" when no node is active, or this
   * node's own address when HA is off.
   */
  def getCurrentLeaderNode: String = {
    if (HAEnabled) {
      try {
        new String(elector.getActiveData)
      } catch {
        case anf: ActiveNotFoundException => "NO DATA"
      }
    }
    else
      getCurrentNode
  }

  private def getCurrentNode: String = configuration.getHostIp + ":" + configuration.getServerPort

  private def getAppConductor: AppConductor = {
    applicationContext.appConductor
  }

  override def becomeActive(): Unit = getAppConductor.becomeActive()

  override def becomeStandby(): Unit = getAppConductor.becomeStandby()

  /**
   * Neutral mode, fencing and fatal errors are only logged; no state changes here.
   */
  override def enterNeutralMode(): Unit = logger.info("enterNeutralMode called")

  override def fenceOldActive(oldActiveData: Array[Byte]): Unit = logger.info("fenceOldActive called")

  override def notifyFatalError(errorMessage: String): Unit = logger.error("notifyFatalError: " + errorMessage)

  private def initZK(): Unit = {
    val zkQuorum = configuration.get(ZK_QUORUM_KEY, null)
    if(zkQuorum == null) {
      val msg = s"Zookeeper Quorum key $ZK_QUORUM_KEY was not found"
      logger.error(msg)
      throw new RuntimeException(msg)
    }
    // ZKUtil resolves an "@path" value to the contents of that file before parsing the ACL list.
    var zkAclConf = configuration.get(ZK_ACL_KEY, ZK_ACL_DEFAULT)
    zkAclConf = ZKUtil.resolveConfIndirection(zkAclConf)
    var zkAcls: util.List[ACL] = ZKUtil.parseACLs(zkAclConf)
    // An empty ACL list falls back to full access for the znode's creator.
    if (zkAcls.isEmpty) zkAcls = ZooDefs.Ids.CREATOR_ALL_ACL

    // parse authentication from configuration
    var zkAuths: util.List[ZKAuthInfo] = Collections.emptyList[ZKAuthInfo]
    var zkAuthConf = configuration.get(ZK_AUTH_KEY, null)
    if(zkAclConf != null) {
      zkAuthConf = ZKUtil.resolveConfIndirection(zkAuthConf)
      zkAuths = ZKUtil.parseAuth(zkAuthConf)
    }

    // Session timeout in milliseconds, which the elector also uses between retries.
    val timeout = configuration.getInt(ZK_SESSION_TIMEOUT_KEY, ZK_SESSION_TIMEOUT_DEFAULT)
    val retries = ZK_RETRIES_COUNT_DEFAULT
    val path = configuration.get(ZK_PARENT_ZNODE_KEY, ZK_PARENT_ZNODE_DEFAULT)
    logger.info(s"Starting failover monitoring - path: $path timeout(ms): $timeout, retries: $retries, nodes: $zkQuorum")
    elector = new ActiveStandbyElector(zkQuorum, timeout, path, zkAcls, zkAuths, this, retries)
    // Creates the parent znode path if absent, so that joinElection has a place for its lock node.
    elector.ensureParentZNode()
  }

}
