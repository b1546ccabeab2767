/*
 * Suspends for the given time and runs onTimeout only if that time passes before the calling
 * coroutine is cancelled.
 */
package io.evbenor.sockrates.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withTimeout

internal suspend fun setTimeout(timeoutInMillis: Long, onTimeout: () -> Unit) {
    try {
        // Suspends until the timeout fires or the surrounding job is cancelled
        withTimeout(timeoutInMillis) {
            awaitCancellation()
        }
    } catch (e: TimeoutCancellationException) {
        println("Sockrates: Timeout in setTimeout()")
        onTimeout()
    } catch (e: CancellationException) {
        // Reached for cancellation other than the timeout, because TimeoutCancellationException is
        // a subtype and is caught first; onTimeout does not run here.
        println("Sockrates: Timeout cancelled!")
    } catch (e: Exception) {
        println("Sockrates: setTimeout exception -> $e")
    }
}
