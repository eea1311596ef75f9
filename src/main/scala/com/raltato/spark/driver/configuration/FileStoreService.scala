/*
 * Turns a VirtualFolderSchema into a FileStoreFolderSchema that pairs a Hadoop filesystem URL with
 * a Configuration carrying the settings that URL needs. makeFileStoreSchema picks one private
 * builder by sourcePlatform. Each builder starts from a fresh Configuration, sets the filesystem
 * class and any credential keys, and then assembles the URL from the container, account and path
 * fields. No state is kept between calls, so each result has its own Configuration.
 */
package com.raltato.spark.driver.configuration

import com.raltato.spark.driver.VirtualFolderSchema
import org.apache.hadoop.conf.Configuration
import org.apache.log4j.LogManager

object FileStoreService {
  private val Logger = LogManager.getLogger(classOf[FileStoreService])
}

class FileStoreService {
  /**
   * The match is exact and case-sensitive; any other platform, null included, throws
   * IllegalStateException.
   */
  def makeFileStoreSchema(virtualFolderSchema: VirtualFolderSchema): FileStoreFolderSchema = {
    virtualFolderSchema.sourcePlatform match {
      case "s3" => createS3FileSystem(virtualFolderSchema)
      case "azure" => createAzureFileSystem(virtualFolderSchema)
      case "file" => createLocalFileSystem(virtualFolderSchema)
      case _ => throw new IllegalStateException(s"Unknown source platform: ${virtualFolderSchema.sourcePlatform}")
    }
  }

  private def createS3FileSystem(virtualFolderSchema: VirtualFolderSchema): FileStoreFolderSchema = {
    val alteredConfiguration = new Configuration
    // Binds the s3a scheme to the S3A implementation explicitly rather than relying on scheme
    // lookup.
    alteredConfiguration.set("fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem")
    // Per-bucket keys limit these credentials to this one bucket, and they only apply where the
    // full configuration lacks the same key.
    alteredConfiguration.set(s"fs.s3a.bucket.${virtualFolderSchema.containerName}.access.key", virtualFolderSchema.accessKey)
    alteredConfiguration.set(s"fs.s3a.bucket.${virtualFolderSchema.containerName}.secret.key", virtualFolderSchema.secretKey)
    alteredConfiguration.set(s"fs.s3a.bucket.${virtualFolderSchema.containerName}.endpoint", virtualFolderSchema.regionEndpoint)

    // Encryption settings are left out when null or empty, so S3A falls back to its own defaults.
    if (virtualFolderSchema.encryptionAlgorithm != null && !virtualFolderSchema.encryptionAlgorithm.isEmpty)
      alteredConfiguration.set(s"fs.s3a.bucket.${virtualFolderSchema.containerName}.server-side-encryption-algorithm", virtualFolderSchema.encryptionAlgorithm)
    if (virtualFolderSchema.encryptionKey != null && !virtualFolderSchema.encryptionKey.isEmpty)
      alteredConfiguration.set(s"fs.s3a.bucket.${virtualFolderSchema.containerName}.server-side-encryption.key", virtualFolderSchema.encryptionKey)

    val urlBuilder = new StringBuilder
    urlBuilder.append("s3a://")
    urlBuilder.append(virtualFolderSchema.containerName)
    // Adds a separator only when the path lacks one, so exactly one slash follows the bucket
    // unless the path itself starts with several.
    if (virtualFolderSchema.path == null || !virtualFolderSchema.path.startsWith("/")) urlBuilder.append("/")
    if (virtualFolderSchema.path != null) urlBuilder.append(virtualFolderSchema.path)

    new FileStoreFolderSchema(urlBuilder.toString, alteredConfiguration)
  }

  private def createAzureFileSystem(virtualFolderSchema: VirtualFolderSchema): FileStoreFolderSchema = {
    val alteredConfiguration = new Configuration
    alteredConfiguration.set("fs.wasbs.impl", "org.apache.hadoop.fs.azure.NativeAzureFileSystem")
    alteredConfiguration.set(s"fs.azure.account.key.${virtualFolderSchema.containerName}.blob.core.windows.net", virtualFolderSchema.secretKey)

    val urlBuilder = new StringBuilder
    urlBuilder.append("wasbs://")
    urlBuilder.append(virtualFolderSchema.containerName)
    urlBuilder.append("@")
    urlBuilder.append(virtualFolderSchema.accountName)
    urlBuilder.append(".blob.core.windows.net/")
    if (virtualFolderSchema.path != null){
      // The base already ends in "/", so one leading slash is dropped to avoid "//"; a path such
      // as "//a" still keeps one extra slash.
      if (virtualFolderSchema.path.startsWith("/"))
        urlBuilder.append(virtualFolderSchema.path.substring(1))
      else
        urlBuilder.append(virtualFolderSchema.path)
    }

    new FileStoreFolderSchema(urlBuilder.toString, alteredConfiguration)
  }

  private def createLocalFileSystem(virtualFolderSchema: VirtualFolderSchema): FileStoreFolderSchema = {
    // Local files need no credentials, so the patch configuration stays empty.
    val config = new Configuration()

    val urlBuilder = new StringBuilder
    urlBuilder.append("file:///")

    if (virtualFolderSchema.path != null){
      if (virtualFolderSchema.path.startsWith("/"))
        urlBuilder.append(virtualFolderSchema.path.substring(1))
      else
        urlBuilder.append(virtualFolderSchema.path)
    }

    new FileStoreFolderSchema(urlBuilder.toString, config)
  }
}
