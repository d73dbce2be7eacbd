package com.alledor.eggsmash.model

/**
 * Wraps a value that should be consumed once, e.g. a one-time toast.
 */
class Event<out T>(private val content: T) {

    private var handled = false

    /**
     * The content on the first read, null on every later one.
     */
    val contentIfNotHandled: T?
        get() = if (handled) null else {
            handled = true
            content
        }
}
