package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * A mutable box around a weak reference, so an owner can be swapped or cleared without the holder
 * keeping it alive.
 */
class WeakRefHolder<T>(@JvmField var ref: WeakReference<T>?)
