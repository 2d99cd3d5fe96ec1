/*
 * Holds the server endpoints: the language JSON file, and REST and WebSocket bases on one host.
 */
package com.mivovel.counter.board

object BaseUrl {

        const val DOC = "http://static.board-service.example/lang/cs/board/cs_board_language.json"

        const val DOMAIN_NAME = "https://api8.board-service.example/"
        const val WWS_DOMAIN_NAME = "wss://api8.board-service.example/"
}
