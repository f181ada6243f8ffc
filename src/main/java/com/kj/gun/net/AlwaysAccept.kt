/*
 * Accept predicate that returns true on every call.
 */
package com.kj.gun.net

internal object AlwaysAccept : () -> Boolean {
    override fun invoke(): Boolean = true
}
