package com.garvodex.base.utils

import android.content.Context
import android.util.Log
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Each instance owns its own single-thread executor. Calls on one instance run in submission
 * order, but separate instances have no ordering between them.
 */
class FileLogger {

    /**
     * Gates both the logcat echo and planting Timber's DebugTree.
     */
    private var debugEnabled: Boolean = false
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Logs an error message and its exception under a tag asynchronously
    fun logError(message: String?, tag: String, exception: Exception) {
        try {
            // The catch absorbs any rejection by the executor, so logging never throws to the
            // caller.
            executor.execute {
                if (debugEnabled && (message != null)) {
                    Log.d(AppConfig.accessor.testMarker, "$tag:$message")
                }
                // A null message is logged as an empty string.
                Timber.tag(tag).e(exception, message ?: "")
            }
        } catch (_: Exception) {
        }
    }

    // Logs a plain message (no exception) with a tag asynchronously
    fun logMessage(log: String, tag: String) {
        try {
            executor.execute {
                if (debugEnabled) {
                    Log.d(AppConfig.accessor.testMarker, "$tag:$log")
                }
                Timber.tag(tag).i(log)
            }
        } catch (_: Exception) {
        }
    }

    fun buildLogReport(context: Context): String {
        // Metadata
        val deviceInfoFields = DeviceInfoUtils().buildDeviceInfoPairs(context)

        val logsDir = File(context.filesDir, "logs")
        // listFiles returns null when the directory is missing, and then the report holds only
        // metadata.
        val files = logsDir.listFiles()?.filter { it.isFile }

        return buildString {
            appendLine("=".repeat(10) + " DEVICE METADATA " + "=".repeat(10))
            deviceInfoFields.forEach { (key, value) ->
                appendLine("$key: $value")
            }

            // Logs
            files?.forEach { file ->
                appendLine()
                appendLine("=".repeat(10) + file.name + "=".repeat(10))
                // Whole files are read into memory. With the defaults that is about 10 files of
                // roughly 1 MiB each.
                append(file.readText())
            }
        }
    }

    // Initialize logging trees asynchronously
    fun initializeAsync(applicationContext: Context) {
        executor.execute {
            // Plant the debug tree only when debug output is enabled
            if (debugEnabled) {
                // The file tree is planted on the executor thread, so entries logged before this
                // task runs do not reach the files.
                Timber.plant(Timber.DebugTree())
            }
            // Always add a rolling file tree
            Timber.plant(RollingFileLogTree(applicationContext))
        }
    }

    // Custom Timber Tree that writes logs to rolling files with size limits and pruning
    class RollingFileLogTree(
        private val context: Context,
        private val maxFileSize: Long = DEFAULT_MAX_FILE_SIZE,
        private val maxFileCount: Int = DEFAULT_MAX_FILE_COUNT
    ) : Timber.Tree() {

        // Directory for log files
        private val logDirectory: File = File(context.filesDir, LOG_DIR).apply {
            if (!exists()) {
                mkdirs()
            }
        }

        // Base file name for logs
        private val baseFileName = DEFAULT_BASE_FILE_NAME

        // Date formatter for log timestamps
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

        // Current active log file
        private var currentFile = File(logDirectory, baseFileName)

        // Rotates the current log file if it has exceeded the maximum size
        private fun rotateIfNeeded() {
            // Size is checked before each write, so a file can exceed the limit by one entry. For
            // example, 1,048,575 bytes plus a 500-byte entry gives 1,049,075.
            if (currentFile.exists() && currentFile.length() >= maxFileSize) {
                val currentTimestamp = System.currentTimeMillis()
                // Rotated names look like app.log.<millis>, which isRotatedLogFile matches.
                val fileName = baseFileName + "." + currentTimestamp
                val rotated = File(logDirectory, fileName)
                currentFile.renameTo(rotated)
                currentFile = File(logDirectory, baseFileName)
                pruneOldFiles()
            }
        }

        // Removes old log files keeping only the most recent maxFileCount files
        private fun pruneOldFiles() {
            val logFiles = logDirectory.listFiles { file -> isRotatedLogFile(file) }
            // Sorted oldest first, so the lowest indexes are deleted.
            logFiles?.apply { if (size > 1) sortWith(LastModifiedComparator()) }
            if (logFiles != null && logFiles.size >= maxFileCount) {
                // Delete extra oldest files beyond the allowed count
                val excessCount = logFiles.size - maxFileCount + 1
                for (index in 0 until excessCount) {
                    logFiles[index].delete()
                }
            }
        }

        // Checks if the given file is a rotated log file
        private fun isRotatedLogFile(file: File): Boolean {
            // Excludes the active file so that pruning never deletes it.
            return file.isFile && file.name.startsWith(baseFileName) && file.name != baseFileName
        }

        // Converts Android log priority integer to readable log level name
        private fun levelName(priority: Int): String {
            return when (priority) {
                Log.DEBUG -> "DEBUG"
                Log.INFO -> "INFO"
                Log.WARN -> "WARN"
                Log.ERROR -> "ERROR"
                Log.ASSERT -> "ASSERT"
                Log.VERBOSE -> "VERBOSE"
                else -> "UNKNOWN"
            }
        }

        // Writes a log entry to the current log file
        override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
            // Write failures are swallowed, so a log call never throws to its caller.
            try {
                rotateIfNeeded()
                val timestamp = dateFormat.format(Date(System.currentTimeMillis()))
                val level = levelName(priority)
                val exceptionInfo = if (throwable == null) {
                    ""
                } else {
                    "\n" + throwable.stackTraceToString()
                }
                val line = "$timestamp [$level] $tag: $message$exceptionInfo"
                currentFile.appendText(line + "\n")
            } catch (_: Exception) {
            }
        }

        // Companion object holding default settings for log file size and count
        companion object {
            private const val LOG_DIR = "logs"
            private const val DEFAULT_BASE_FILE_NAME = "app.log"
            /**
             * 1 MiB, which is 1,048,576 bytes.
             */
            private const val DEFAULT_MAX_FILE_SIZE = 1024L * 1024L
            private const val DEFAULT_MAX_FILE_COUNT = 10
        }

        // Comparator to sort files by last modified timestamp ascending
        private class LastModifiedComparator : Comparator<File> {
            override fun compare(a: File, b: File): Int {
                return compareValues(a.lastModified(), b.lastModified())
            }
        }
    }
}
