/*
 * Wraps an event code, message id and optional payload into a SocketMessage, encodes it and sends
 * it through the Sockrates client.
 */
package io.evbenor.sockrates.client

import message.v1.SocketMessage
import okio.ByteString.Companion.toByteString

suspend fun Sockrates.send(event: Int, messageId: String, payload: ByteArray?): SockratesResult<Unit, SendFailureReason.Other> {
    return try {
        val socketMessage = SocketMessage(
            event,
            messageId,
            payload?.toByteString()
        )
        val binaryMessage = encode(socketMessage)
        send(binaryMessage)
        SockratesResult.Success(Unit)
    } catch (e: Exception) {
        println("Sockrates: failed to send {event: $event, messageId: $messageId} -> ${e.message}")
        // An exception from building, encoding or sending becomes a Failure holding the event, id
        // and cause, rather than propagating to the caller.
        SockratesResult.Failure(
            SendFailureReason.Other(event, messageId, e)
        )
    }
}
