/*
 * Consumes frames from the client WebSocket session while the scope is active, routing binary and
 * text frames to their handlers. A decoding IOException is logged and passed to the listener, and
 * reading goes on; any other exception, including a failed receive, ends the loop and goes to
 * onExceptionWhileReadingSocket.
 */
package io.evbenor.sockrates.client

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Reads incoming data on the socket and handles it based on the data type.
 * Stops reading once a close frame has been handled.
 */
internal suspend fun Sockrates.readIncomingMessages(scope: CoroutineScope, wsSession: DefaultClientWebSocketSession, wsListener: SockratesWSListener?) {
    try {
        while (scope.isActive) {
            // Suspends until a frame arrives; if the incoming channel is closed this throws, and
            // the outer catch handles it.
            val frame = wsSession.incoming.receive()
            println("Sockrates: Received $frame")
            try {
                when (frame) {
                    is Frame.Binary -> handleBinaryFrame(frame, wsListener)
                    is Frame.Text -> handleTextFrame(frame, wsListener)
                    is Frame.Close -> {
                        handleCloseFrame(frame, wsListener)
                        return
                    }
                    else -> println("Sockrates: other frame received -> $frame")
                }
            } catch (e: IOException) {
                println("Sockrates: error while decoding message -> ${e.message}")
                wsListener?.onError(this, e)
            }
        }
    } catch (e: Exception) {
        println("Sockrates: error while reading socket -> ${e.message}")
        onExceptionWhileReadingSocket(e, wsListener)
    }
}
