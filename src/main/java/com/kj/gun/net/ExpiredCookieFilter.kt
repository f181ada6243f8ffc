/*
 * Matches cookies whose expiry time is at or before now.
 */
package com.kj.gun.net

import okhttp3.Cookie

internal class ExpiredCookieFilter(private val now: Long) : (Cookie) -> Boolean {
    override fun invoke(cookie: Cookie): Boolean = cookie.expiresAt() <= now
}
