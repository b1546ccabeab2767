/*
 * Callbacks Sockrates invokes on connect, received messages, disconnect and errors; all default to
 * no-ops.
 */
package io.evbenor.sockrates.client

import io.ktor.websocket.CloseReason
import message.v1.SocketMessage

interface SockratesWSListener {
    fun onConnected(sockrates: Sockrates) {}
    fun onMessage(sockrates: Sockrates, message: SocketMessage) {}
    fun onTextMessage(sockrates: Sockrates, text: String) {}
    fun onDisconnected(sockrates: Sockrates, reason: CloseReason?) {}
    fun onError(sockrates: Sockrates, e: Exception) {}
}
