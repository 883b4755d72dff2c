/*
 * Encrypts a password with the platform's RSA public key for the login request.
 */
package com.welberen.callsdk.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * 登录辅助工具
 */
object LoginHelper {
    /**
     * 使用平台公钥（Base64 X.509）RSA 加密密码，返回 Base64 密文
     */
    fun encryptPassword(pk: String, password: String): String {
        val keySpec = X509EncodedKeySpec(Base64.decode(pk, Base64.DEFAULT))
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // NO_WRAP keeps the ciphertext on one line; with PKCS#1 v1.5 padding, a 2048-bit key
        // accepts at most 245 bytes of UTF-8 password.
        return Base64.encodeToString(cipher.doFinal(password.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
