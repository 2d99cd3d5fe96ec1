/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived from a password and
 * passing ciphertext around as Base64 text. Each public method derives the key through generateKey
 * and then hands raw bytes to a private overload that builds and initialises a fresh Cipher. Both
 * directions pass the same ivBytes, so a string round-trips only when the same password is given
 * to encrypt and decrypt.
 */
package com.mivovel.counter.board.util

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESCrypt {

    private val AES_MODE = "AES/CBC/PKCS7Padding"
    private val CHARSET = "UTF-8"
    private val HASH_ALGORITHM = "SHA-256"
    private val ivBytes = byteArrayOf(
        0x07,
        0x02,
        0x05,
        0x00,
        0x08,
        0x09,
        0x01,
        0x09,
        0x08,
        0x00,
        0x03,
        0x06,
        0x01,
        0x02,
        0x02,
        0x01
    )

    // Key is the SHA-256 digest of the UTF-8 password
    private fun generateKey(password: String): SecretKeySpec {
        val digester = MessageDigest.getInstance(HASH_ALGORITHM)
        val bytes = password.toByteArray(charset(CHARSET))
        digester.update(bytes, 0, bytes.size)
        // SHA-256 always yields 32 bytes, so the key is always an AES-256 key whatever the
        // password's length.
        val key = digester.digest()
        return SecretKeySpec(key, "AES")
    }


    @Throws(GeneralSecurityException::class)
    fun encrypt(password: String, message: String): String {
        try {
            val key = generateKey(password)
            val cipherText = encrypt(key, ivBytes, message.toByteArray(charset(CHARSET)))
            // NO_WRAP keeps the Base64 output on one line with no newline characters, and decrypt
            // decodes with the same flag.
            return Base64.encodeToString(cipherText, Base64.NO_WRAP)
        } catch (e: UnsupportedEncodingException) {
            // The charset failure is wrapped so that callers only ever have to handle
            // GeneralSecurityException.
            throw GeneralSecurityException(e)
        }
    }

    @Throws(GeneralSecurityException::class)
    private fun encrypt(key: SecretKeySpec, iv: ByteArray, message: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_MODE)
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
        // PKCS7 padding rounds the output up to whole 16-byte blocks and always adds at least one
        // byte, so a 5-byte message gives 16 bytes of ciphertext and a 16-byte message gives 32.
        return cipher.doFinal(message)
    }

    @Throws(GeneralSecurityException::class)
    fun decrypt(password: String, base64EncodedCipherText: String): String {
        try {
            val key = generateKey(password)
            // Malformed Base64 raises IllegalArgumentException from Base64.decode rather than a
            // GeneralSecurityException.
            val decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP)
            val decryptedBytes = decrypt(key, ivBytes, decodedCipherText)
            return String(decryptedBytes, Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            throw GeneralSecurityException(e)
        }

    }

    @Throws(GeneralSecurityException::class)
    private fun decrypt(
        key: SecretKeySpec,
        iv: ByteArray,
        decodedCipherText: ByteArray
    ): ByteArray {
        val cipher = Cipher.getInstance(AES_MODE)
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
        // A wrong password typically makes doFinal throw BadPaddingException, a
        // GeneralSecurityException subclass, because the padding check fails.
        return cipher.doFinal(decodedCipherText)
    }

}
