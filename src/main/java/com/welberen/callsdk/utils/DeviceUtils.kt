package com.welberen.callsdk.utils

import android.os.Build

/**
 * 设备信息工具
 */
object DeviceUtils {
    /**
     * 登录设备描述：厂商 型号 Android 版本
     */
    fun getLoginDevice(): String = "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}"
}
