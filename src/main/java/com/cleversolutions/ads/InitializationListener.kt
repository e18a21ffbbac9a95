/*
 * Single-method callback that receives the InitialConfiguration once a manager's initialization
 * ends.
 */
package com.cleversolutions.ads

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}
