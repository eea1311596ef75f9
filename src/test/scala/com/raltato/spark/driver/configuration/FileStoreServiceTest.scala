/*
 * Checks how FileStoreService.makeFileStoreSchema turns a folder description into a URI and a
 * patch of Hadoop settings for each source platform. s3 gets an s3a URI with settings keyed by
 * bucket, azure gets a wasbs URI with an account key, and file gets a local URI. Any other
 * platform is refused with IllegalStateException.
 */
package com.raltato.spark.driver.configuration

import com.raltato.spark.driver.VirtualFolderSchema
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileStoreServiceTest {
  private val service = new FileStoreService

  /**
   * Every credential field is filled, so the assertions show which fields each platform actually
   * copies.
   */
  private def folder(platform: String, path: String): VirtualFolderSchema = {
    val folder = new VirtualFolderSchema()
    folder.setSourcePlatform(platform)
    folder.setPath(path)
    folder.setContainerName("bucket")
    folder.setAccountName("account")
    folder.setAccessKey("access")
    folder.setSecretKey("secret")
    folder.setRegionEndpoint("s3.example")
    folder
  }

  @Test
  def s3FoldersGetPerBucketSettings(): Unit = {
    val plain = service.makeFileStoreSchema(folder("s3", "data"))
    assertEquals("s3a://bucket/data", plain.getUri())
    val settings = plain.getHadoopConfigurationPatch()
    assertEquals("access", settings.get("fs.s3a.bucket.bucket.access.key"))
    assertEquals("secret", settings.get("fs.s3a.bucket.bucket.secret.key"))
    assertEquals("s3.example", settings.get("fs.s3a.bucket.bucket.endpoint"))
    // No encryption algorithm was set, so none appears under the bucket's keys.
    assertNull(settings.get("fs.s3a.bucket.bucket.server-side-encryption-algorithm"))

    val encrypted = folder("s3", "/data")
    encrypted.setEncryptionAlgorithm("SSE-KMS")
    encrypted.setEncryptionKey("key")
    val schema = service.makeFileStoreSchema(encrypted)
    assertEquals("s3a://bucket/data", schema.getUri())
    assertEquals("SSE-KMS", schema.getHadoopConfigurationPatch().get("fs.s3a.bucket.bucket.server-side-encryption-algorithm"))
    assertEquals("key", schema.getHadoopConfigurationPatch().get("fs.s3a.bucket.bucket.server-side-encryption.key"))
  }

  @Test
  def azureAndLocalFoldersGetTheirUris(): Unit = {
    val azure = service.makeFileStoreSchema(folder("azure", "/data"))
    assertEquals("wasbs://bucket@account.blob.core.windows.net/data", azure.getUri())
    assertEquals("secret", azure.getHadoopConfigurationPatch().get("fs.azure.account.key.bucket.blob.core.windows.net"))

    assertEquals("file:///tmp/x", service.makeFileStoreSchema(folder("file", "/tmp/x")).getUri())
    val unknown = assertThrows(classOf[IllegalStateException], () => service.makeFileStoreSchema(folder("ftp", "/x")))
    assertEquals("Unknown source platform: ftp", unknown.getMessage)
  }
}
