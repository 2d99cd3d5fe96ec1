/*
 * Shared constants: ticker delays in milliseconds, item counts for the display layouts, and the
 * socket ping interval in seconds.
 */
package com.mivovel.counter.board.util

/*Delay*/
const val TICKER_DELAY = 10000L
const val TICKER_DELAY_FULL_SCREEN = 20000L

/*Display*/
const val DISPLAY_SHOW_ITEM_COUNT = 6
const val DISPLAY_SHOW_ITEM_COUNT4 = 4
const val DISPLAY_SHOW_ITEM_COUNT14 = 14
const val DISPLAY_SHOW_ITEM_COUNT2 = 2


/*Socket*/
const val PING_SOCKET_SECONDS = 10L
