/*
 * Holds client settings with defaults: 30 s ping timeout, 20 s response timeout, ten reconnection
 * attempts.
 */
package io.evbenor.sockrates.client

data class SockratesConfiguration(
    val pingTimeoutInMillis: Long = 30000,
    val responseTimeoutInMillis: Long = 20000,
    val maxReconnectionAttempts: Int = 10,
    val disconnectOnPingTimeout: Boolean = true,
    val autoReconnect: Boolean = true
)
