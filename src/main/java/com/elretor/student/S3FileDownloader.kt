/*
 * Downloads an S3 object to a local file while reporting percentage progress, and shows a
 * downloaded PDF while saving the reader's position. downloadFileWithProgress builds an S3 client
 * with Cognito credentials in AP_SOUTH_1 and reads the bucket and key from the URL. It then
 * streams the object to filePath in 4 KB chunks, emitting a percentage after each chunk on the IO
 * dispatcher. showPDF opens the file in a PDFView at a given page and offset. On each scroll it
 * stores the page and offset in DataStoreManager, keyed by a segment of the object key.
 */
package com.elretor.student

import android.content.Context
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.AmazonS3URI
import com.amazonaws.services.s3.internal.S3HttpUtils
import com.amazonaws.services.s3.model.GetObjectRequest
import com.amazonaws.services.s3.model.S3Object
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class S3FileDownloader {

    /**
     * Holds the percentage written so far, from 0 to 100, or -1 after a failed download.
     */
    data class DownloadProgress(val progress: Int)

    /**
     * The flow is cold, so nothing downloads until it is collected, and each collection sends a
     * new request and rewrites filePath.
     */
    suspend fun downloadFileWithProgress(
        context: Context,
        s3Url: String,
        filePath: File
    ): Flow<DownloadProgress> = flow {

        val IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";

        // Initialize the Amazon Cognito credentials provider
        val credentialsProvider = CognitoCachingCredentialsProvider(
            context,
            IDENTITY_POOL_ID,
            Regions.AP_SOUTH_1// Region
        )

        // Extract bucket name and key from S3 URL
        val s3URI = AmazonS3URI(s3Url)
        val bucketName = s3URI.bucket
        /**
         * The key is URL-decoded before use, so a percent-escaped URL maps back to the raw object
         * key.
         */
        val objectKey = S3HttpUtils.urlDecode(s3URI.key)

        // Create an S3 client with authenticated credentials
        val s3Client = AmazonS3Client(credentialsProvider)
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1))

        val getObjectRequest = GetObjectRequest(bucketName, objectKey)
        var s3Object: S3Object? = null

        try {
            s3Object = s3Client.getObject(getObjectRequest)
            // The size reported by the object's metadata is the denominator for every percentage
            // below.
            val contentLength = s3Object.objectMetadata.contentLength
            val buffer = ByteArray(4 * 1024) // 4KB buffer
            var bytesRead: Int
            var totalBytesRead = 0L

            FileOutputStream(filePath).use { outputStream ->
                while (s3Object.objectContent.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    // Multiplying before dividing keeps integer precision. For example, 250,000 of
                    // 1,000,000 bytes gives 250000*100/1000000 = 25, and Long arithmetic keeps the
                    // product from overflowing Int.
                    val progress = (totalBytesRead * 100 / contentLength).toInt()
                    // A value is emitted per chunk, so collectors can see the same percentage
                    // several times in a row.
                    emit(DownloadProgress(progress)) // Emit the progress
                }
                outputStream.flush()
            }
        } catch (e: Exception) {
            // A progress of -1 signals failure to collectors. A partly written file is deleted so
            // the next open downloads it again.
            filePath.delete()
            emit(DownloadProgress(-1)) // Indicate download failure
        } finally {
            // Closing the content stream runs on both success and failure; the null-safe call
            // covers a getObject that threw before assignment.
            s3Object?.objectContent?.close()
        }
    }.flowOn(Dispatchers.IO)

    fun showPDF(
        applicationContext: Context,
        filePath: String,
        dataStore: DataStoreManager,
        pageNumber: String?,
        pageOffSet: String?,
        s3bucketKeyName: String,
        pdfView: PDFView?
    ) {
        // Every step is null-safe, so a null pdfView makes the whole call do nothing.
        pdfView?.fromFile(File(filePath))
            ?.enableSwipe(true)
            ?.defaultPage(pageNumber?.toIntOrNull() ?: 0)
            ?.onPageScroll { page, positionOffset ->
                GlobalScope.launch {
                    // The key is the third slash-separated segment, e.g. "a/b/c.pdf" gives "c.pdf"
                    // for the page and "c.pdfoffset" for the offset.
                    dataStore.saveToDataStore(
                        s3bucketKeyName.split("/")[2],
                        page.toString())
                    dataStore.saveToDataStore(
                        s3bucketKeyName.split("/")[2]+"offset",
                        positionOffset.toString())
                }

            }
            ?.enableDoubletap(true)
            ?.onRender { _ ->
                pdfView.setPositionOffset(pageOffSet?.toFloatOrNull() ?: 0F)
            }
            ?.onPageError { _, _ ->
            }
            ?.onError { _ ->
            }
                ?.scrollHandle(DefaultScrollHandle(applicationContext))
            ?.load()
    }

    }
