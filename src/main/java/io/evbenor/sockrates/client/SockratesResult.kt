/*
 * Generic success-or-failure result, plus a send-failure reason holding the event, message id and
 * cause.
 */
package io.evbenor.sockrates.client

sealed class SockratesResult<out T, out E> {
    data class Success<out T>(val value: T) : SockratesResult<T, Nothing>()
    data class Failure<out E>(val reason: E) : SockratesResult<Nothing, E>()
}

sealed class SendFailureReason {
    data class Other(val event: Int, val messageId: String, val cause: Exception) : SendFailureReason()
}
