/*
 * Compresses one file into a new zip archive holding a single entry named after the last segment
 * of the source path. zipFile streams the source through a 2048-byte buffer into a ZipOutputStream
 * layered over a buffered FileOutputStream. Any exception is printed rather than thrown, so
 * callers get no signal that the zip failed.
 */
package com.garvodex.base.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipHelper {

    private val bufferSize = 2048

    fun zipFile(file: String, outputPath: String?) {
        var inputStream: BufferedInputStream? = null
        var fileOutputStream: FileOutputStream? = null
        var zipOutputStream: ZipOutputStream? = null

         try
        {
            // Output stream for the zip file
            fileOutputStream = FileOutputStream(outputPath)
            zipOutputStream = ZipOutputStream(BufferedOutputStream(fileOutputStream))

            // Buffer to read file data
            val data = ByteArray(bufferSize)

            // Open the file to be zipped
            val fi = FileInputStream(file)
            inputStream = BufferedInputStream(fi, bufferSize)

             // Create an entry in the zip file
            val zipEntry = ZipEntry(file.substring(file.lastIndexOf("/")+1))
            // The entry name is the text after the last "/". For example, "/data/logs/app.txt"
            // gives "app.txt"; a path without "/" is used whole, because lastIndexOf returns -1
            // and substring(0) keeps everything.
            zipOutputStream.putNextEntry(zipEntry)

            var count: Int
             // read returns -1 at end of file, and each pass writes exactly the count bytes just
             // read.
             while (inputStream.read(data, 0, bufferSize).also { count = it } != -1)
            {
                zipOutputStream.write(data, 0, count)
            }

            // Close the streams
            inputStream.close()
            fi.close()
            zipOutputStream.close()
        } catch (e: Exception)
        {
             e.printStackTrace()
        } finally
        {
            // These closes matter when an exception skipped the ones in the try; runCatching stops
            // a failing close from throwing out of finally.
            runCatching { inputStream?.close() }
            runCatching { zipOutputStream?.close() }
            runCatching { fileOutputStream?.close() }
        }
    }
}
