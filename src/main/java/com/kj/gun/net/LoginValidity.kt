/*
 * True only while loginGeneration and baseUrl still match the values captured at creation.
 */
package com.kj.gun.net

internal class LoginValidity(private val generation: Int, private val server: String) : () -> Boolean {
    override fun invoke() = generation == ApiClient.loginGeneration && server == ApiClient.baseUrl
}
