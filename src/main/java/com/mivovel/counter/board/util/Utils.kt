package com.mivovel.counter.board.util

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.google.gson.Gson
import com.mivovel.counter.board.data.model.LanguageResponse
import java.io.File
import java.security.MessageDigest

/**
 * Hex SHA-256 of the file's bytes, in lower case.
 */
fun getSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        var read = input.read(buffer)
        while (read != -1) {
            digest.update(buffer, 0, read)
            read = input.read(buffer)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

fun <T> String.jsonToObject(clazz: Class<T>): T? = Gson().fromJson(this, clazz)

@JvmName("jsonToObjectOf")
fun <T> jsonToObject(json: String, clazz: Class<T>): T? = json.jsonToObject(clazz)

/**
 * A colour such as "#FF0000"; a missing or malformed one gives black.
 */
fun String?.parseColor(): Int = try {
    Color.parseColor(this)
} catch (e: Exception) {
    Color.BLACK
}

@JvmName("parseColorOf")
fun parseColor(color: String?): Int = color.parseColor()

/**
 * True when this app is the default home screen.
 */
fun Context.isMyLauncher(): Boolean {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    return packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName == packageName
}

/**
 * The cached language entry of the current language code.
 */
fun getLanguageName(): LanguageResponse? {
    val pref = LocalPreferences()
    return pref.cacheLanguageWrapper.language.find { it.code == pref.languageCode }
}

/**
 * The id of the field [name] in an R class such as R.raw, or null when it has none.
 */
fun getRawId(name: String, clazz: Class<*>): Int? = try {
    clazz.getField(name).getInt(null)
} catch (e: Exception) {
    null
}
