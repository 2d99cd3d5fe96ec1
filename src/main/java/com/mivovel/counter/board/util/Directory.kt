/*
 * Folder-name strings, one for downloaded files and one for unzipped output.
 */
package com.mivovel.counter.board.util

object Directory {
    const val DOWNLOAD_FILE = "Download_File"
    const val EXTRACT_FILE = "Unzip_File"
}
