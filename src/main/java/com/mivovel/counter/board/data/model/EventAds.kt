/*
 * Closed set of ad events, and Finish is its only case.
 */
package com.mivovel.counter.board.data.model

sealed class EventAds {
    object Finish : EventAds()
}
