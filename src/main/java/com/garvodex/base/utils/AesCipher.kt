/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key and IV built from two device
 * identifiers that `DeviceIds` returns for the given context. `encrypt` turns UTF-8 text into
 * Base64 ciphertext, and `decrypt` reverses each step in the opposite order. Both methods rebuild
 * the key and IV on every call and keep no state, so text round-trips only while both identifiers
 * stay the same.
 */
package com.garvodex.base.utils

import android.content.Context
import android.util.Base64
import app.database.DeviceIds
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCipher {
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Base64-decodes the input, then decrypts and unpads it with the same device-derived key and
     * IV that `encrypt` uses. Different identifiers usually fail the padding check with
     * BadPaddingException, and input that is not a whole number of 16-byte blocks raises
     * IllegalBlockSizeException.
     */
    fun decrypt(encryptedText: String, context: Context): String {
        // The UTF-8 bytes of the device ID become the raw AES key, so they must total 16, 24 or 32
        // bytes or `init` throws InvalidKeyException.
        val key: ByteArray = DeviceIds().getDeviceId(context).toByteArray(Charsets.UTF_8)
        // CBC needs a 16-byte IV, so any other byte length of the Android ID makes `init` throw
        // InvalidAlgorithmParameterException.
        val ivParameterSpec = IvParameterSpec(DeviceIds().getAndroidId(context).toByteArray(Charsets.UTF_8))
        val secretKeySpec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)

        val encrypted: ByteArray = Base64.decode(encryptedText, Base64.DEFAULT)
        val original: ByteArray = cipher.doFinal(encrypted)

        return String(original, Charsets.UTF_8)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(plainText: String, context: Context): String {
        val key: ByteArray = DeviceIds().getDeviceId(context).toByteArray(Charsets.UTF_8)
        val ivParameterSpec = IvParameterSpec(DeviceIds().getAndroidId(context).toByteArray(Charsets.UTF_8))
        val secretKeySpec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)

        val encrypted: ByteArray = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

        // Base64.DEFAULT wraps output every 76 characters and adds a trailing newline, which
        // `decrypt` accepts on the way back.
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }
}
