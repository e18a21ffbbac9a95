package com.velvovik.mediation.core

/** A bag of named values. */
interface MediationParameters {
    fun getParameter(key: String): Any?

    fun setParameter(key: String, value: Any?)
}
