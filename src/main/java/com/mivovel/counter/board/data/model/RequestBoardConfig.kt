/*
 * Holds a single nullable language_code value as an immutable property.
 */
package com.mivovel.counter.board.data.model

class RequestBoardConfig(val language_code: String?)
