/*
 * Extends Throwable rather than Exception, so catch (e: Exception) blocks do not catch it.
 */
package com.mivovel.counter.board.util

class UnknownSHA256Exception(message: String) : Throwable(message)
