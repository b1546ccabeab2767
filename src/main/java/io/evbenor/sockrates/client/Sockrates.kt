/*
 * Wraps a Ktor CIO WebSocket client. connect opens a session within the response timeout, notifies
 * the listener, arms a ping watchdog and starts a reader coroutine on a shared IO scope. Each
 * incoming binary or text frame rearms the watchdog and goes to the listener, with binary frames
 * decoded as SocketMessage. A close frame or read failure leads to onClosed, which cancels the
 * watchdog, reports the disconnect and, unless disconnect was called, retries connect. The
 * session, ping timer and disconnecting flag are mutable state shared by these coroutines, and
 * send needs a prior successful connect.
 */
package io.evbenor.sockrates.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.*
import io.ktor.websocket.*
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.*
import message.v1.SocketMessage

class Sockrates(
    private val url: String,
    private val configuration: SockratesConfiguration = SockratesConfiguration(),
    private val listener: SockratesWSListener? = null
) {
    private val client = HttpClient(CIO) { install(WebSockets) }
    /**
     * SupervisorJob keeps one failing child, such as a reader or ping timer, from cancelling the
     * others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var session: DefaultClientWebSocketSession? = null
    private var pingTimer: Job? = null
    /**
     * disconnect sets this and a successful connect clears it; onClosed checks it so that a
     * requested close does not start reconnection.
     */
    private var disconnecting = false

    suspend fun connect() {
        // If the handshake exceeds the timeout, withTimeout throws before session or any other
        // state is touched.
        val newSession = withTimeout(configuration.responseTimeoutInMillis) { client.webSocketSession(url) }
        session = newSession
        disconnecting = false
        listener?.onConnected(this)
        restartPingTimer()
        scope.launch { readIncomingMessages(this, newSession, listener) }
    }

    suspend fun disconnect() {
        disconnecting = true
        session?.close()
    }

    internal fun encode(message: SocketMessage) = SocketMessage.ADAPTER.encode(message)

    /**
     * Throws NullPointerException if connect has never succeeded.
     */
    internal suspend fun send(bytes: ByteArray) = session!!.send(Frame.Binary(true, bytes))

    internal fun handleBinaryFrame(frame: Frame.Binary, wsListener: SockratesWSListener?) {
        restartPingTimer()
        wsListener?.onMessage(this, SocketMessage.ADAPTER.decode(frame.data))
    }

    internal fun handleTextFrame(frame: Frame.Text, wsListener: SockratesWSListener?) {
        restartPingTimer()
        wsListener?.onTextMessage(this, frame.readText())
    }

    internal suspend fun handleCloseFrame(frame: Frame.Close, wsListener: SockratesWSListener?) = onClosed(frame.readReason(), wsListener)

    /**
     * The exception itself is not reported; the close reason is awaited from the session instead.
     */
    internal suspend fun onExceptionWhileReadingSocket(e: Exception, wsListener: SockratesWSListener?) = onClosed(session?.closeReason?.await(), wsListener)

    private suspend fun onClosed(reason: CloseReason?, wsListener: SockratesWSListener?) {
        pingTimer?.cancel()
        wsListener?.onDisconnected(this, reason)
        var attempts = 0
        // The postfix increment caps the tries: with a maximum of 1, the check 0 < 1 passes and
        // then 1 < 1 stops. A successful connect returns, while a failed one is reported through
        // onError before the next try.
        while (configuration.autoReconnect && !disconnecting && attempts++ < configuration.maxReconnectionAttempts) {
            try {
                return connect()
            } catch (e: Exception) {
                wsListener?.onError(this, e)
            }
        }
    }

    private fun restartPingTimer() {
        pingTimer?.cancel()
        pingTimer = scope.launch {
            setTimeout(configuration.pingTimeoutInMillis) {
                listener?.onError(this@Sockrates, TimeoutException("Ping timeout"))
                // The close runs in its own job, so cancelling this timer job cannot interrupt it.
                if (configuration.disconnectOnPingTimeout) scope.launch { session?.close() }
            }
        }
    }
}
