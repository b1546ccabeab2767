/*
 * Starts an embedded Ktor WebSocket server that greets each client with "hello" and then echoes
 * every frame. It checks the ordered listener events of one client through messaging, ping
 * timeout, reconnection, explicit disconnect and server shutdown.
 */
package io.evbenor.sockrates.client

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.*
import io.ktor.websocket.CloseReason.Codes.NORMAL
import io.ktor.websocket.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import message.v1.SocketMessage
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.*
import org.junit.Test

class SockratesTest {
    /**
     * Every listener callback appends here, so the queue keeps events in the order they fired.
     */
    private val events = LinkedBlockingQueue<Any>()

    /**
     * Each expected value is polled with a 3-second limit, so an expected null asserts that no
     * event arrived in that time.
     */
    private fun expect(vararg expected: Any?) = expected.forEach { assertEquals(it, events.poll(3, SECONDS)) }

    @Test
    fun exchangesMessagesAndReconnectsAfterPingTimeoutButNotAfterDisconnect() = runBlocking {
        // Port 0 lets the system pick a free port, which is read back through resolvedConnectors.
        val server = embeddedServer(CIO, 0) {
            install(WebSockets)
            routing { webSocket { send("hello"); for (frame in incoming) outgoing.send(frame) } }
        }.start()
        val sockrates = Sockrates(
            "ws://localhost:${server.engine.resolvedConnectors()[0].port}/",
            SockratesConfiguration(pingTimeoutInMillis = 1000, maxReconnectionAttempts = 1),
            object : SockratesWSListener {
                override fun onConnected(sockrates: Sockrates) { events.add("connected") }
                override fun onMessage(sockrates: Sockrates, message: SocketMessage) { events.add(message) }
                override fun onTextMessage(sockrates: Sockrates, text: String) { events.add(text) }
                override fun onDisconnected(sockrates: Sockrates, reason: CloseReason?) { events.add(reason!!.knownReason!!) }
                override fun onError(sockrates: Sockrates, e: Exception) { events.add(e::class.simpleName!!) }
            }
        )
        assertTrue(sockrates.send(1, "early", null) is SockratesResult.Failure)
        sockrates.connect()
        sockrates.send(byteArrayOf(0))
        sockrates.send(7, "id", "data".toByteArray())
        // The lone byte is echoed as a binary frame that fails to decode, giving
        // ProtocolException. After 1000 ms without frames the ping timeout fires, the session
        // closes with NORMAL, and the single allowed reconnect succeeds and is greeted again.
        expect("connected", "hello", "ProtocolException", SocketMessage(7, "id", "data".encodeUtf8()), "TimeoutException", NORMAL, "connected", "hello")
        sockrates.disconnect()
        // After disconnect no reconnection follows, so nothing comes after the NORMAL close within
        // 3 seconds.
        expect(NORMAL, null)
        sockrates.connect()
        server.stop()
        // With the server stopped, the ping timeout closes the session and the one reconnect
        // attempt fails with ConnectException, after which no event arrives.
        expect("connected", "hello", "TimeoutException", NORMAL, "ConnectException", null)
    }
}
