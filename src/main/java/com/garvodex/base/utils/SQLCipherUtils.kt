package com.garvodex.base.utils

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Tells plain SQLite database files from encrypted ones, for the migration of older versions'
 * encrypted databases (LegacyDataMigrator).
 */
class SQLCipherUtils {

    enum class State { DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED }

    /** A plain database file starts with the SQLite header; any other existing file is encrypted. */
    fun getDatabaseState(databaseFile: File): State {
        if (!databaseFile.exists()) return State.DOES_NOT_EXIST
        val header = ByteArray(16)
        val read = FileInputStream(databaseFile).use { it.read(header) }
        return if (read == 16 && String(header, Charsets.US_ASCII) == "SQLite format 3\u0000") {
            State.UNENCRYPTED
        } else {
            State.ENCRYPTED
        }
    }

    /**
     * Rewriting an encrypted file as plain SQLite needs the SQLCipher library, which this build
     * does not have; the migration logs the failure and leaves the file and its flag as they were.
     */
    fun decrypt(context: Context, databaseFile: File, key: ByteArray) {
        throw IOException("SQLCipher is not available to decrypt " + databaseFile.name)
    }
}
