package com.garvodex.base.utils

import android.content.Context
import net.zetetic.database.sqlcipher.SQLiteDatabase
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
     * Rewrites an encrypted file as plain SQLite with the given key through SQLCipher: its tables
     * are exported into a plain copy, which keeps the file's version and takes its place.
     */
    fun decrypt(context: Context, databaseFile: File, key: ByteArray) {
        System.loadLibrary("sqlcipher")
        val plain = File.createTempFile("sqlcipherutils", "tmp", context.cacheDir)
        val encrypted = try {
            SQLiteDatabase.openDatabase(databaseFile.absolutePath, key, null, SQLiteDatabase.OPEN_READWRITE, null)
        } catch (e: Exception) {
            plain.delete()
            throw e
        }
        val version = try {
            encrypted.version.also {
                encrypted.rawExecSQL("ATTACH DATABASE ? AS plaintext KEY ''", plain.absolutePath)
                encrypted.rawExecSQL("SELECT sqlcipher_export('plaintext')")
                encrypted.rawExecSQL("DETACH DATABASE plaintext")
            }
        } catch (e: Exception) {
            encrypted.close()
            plain.delete()
            throw e
        }
        encrypted.close()
        android.database.sqlite.SQLiteDatabase.openDatabase(plain.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE).use { it.version = version }
        if (!databaseFile.delete() || !plain.renameTo(databaseFile)) {
            throw IOException("Could not replace " + databaseFile.name)
        }
    }
}
