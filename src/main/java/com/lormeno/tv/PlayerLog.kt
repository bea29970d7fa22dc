package com.lormeno.tv

/**
 * Writes one line to standard error per call, as "D/Tag: message".
 */
object PlayerLog {
    fun d(tag: String, message: String) = System.err.println("D/$tag: $message")

    fun w(tag: String, message: String) = System.err.println("W/$tag: $message")

    fun e(tag: String, message: String, throwable: Throwable) {
        System.err.println("E/$tag: $message")
        throwable.printStackTrace()
    }
}
