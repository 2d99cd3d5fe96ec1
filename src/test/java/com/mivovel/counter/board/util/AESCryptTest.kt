/*
 * Checks that AESCrypt's encrypt gives a text other than the message, and that decrypt gives it
 * back only with the same password. A wrong password may throw or give other text, and both pass.
 */
package com.mivovel.counter.board.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AESCryptTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun decryptGivesTheMessageBackOnlyWithItsPassword() {
        val crypt = AESCrypt()
        val message = "Queue A012 ช่อง 3"
        val cipherText = crypt.encrypt("board-pass", message)

        assertNotEquals(message, cipherText)
        assertEquals(message, crypt.decrypt("board-pass", cipherText))
        assertNotEquals(message, runCatching { crypt.decrypt("other-pass", cipherText) }.getOrNull())
    }
}
