/*
 * Sends info and error lines to android.util.Log under the caller's tag.
 */
package com.welberen.callsdk.utils

import android.util.Log

/**
 * SDK 日志工具
 */
object Loger {
    fun iTag(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun eTag(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
