/*
 * Declares an empty class holding no fields, offering only a do-nothing public constructor.
 */
package com.mivovel.counter.board.data.model;

public class FullScreen_$$ExternalSynthetic0 {
    public FullScreen_$$ExternalSynthetic0() {
    }
}
