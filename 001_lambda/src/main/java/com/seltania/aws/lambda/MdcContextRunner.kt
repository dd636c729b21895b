/*
 * Runs a handler in a scope and, on any throwable, logs it, fills matching MDC values into an
 * MDCException and rethrows it.
 */
package com.seltania.aws.lambda

import com.seltania.awskt.logging.MDCException
import kotlinx.coroutines.CoroutineScope
import org.slf4j.MDC

internal suspend fun runWithMdc(
    scope: CoroutineScope,
    handler: suspend CoroutineScope.() -> Any?
): Any? {
    return try {
        handler.invoke(scope)
    } catch (t: Throwable) {
        logger.error("Handler failed", t)

        if (t is MDCException) {
            // Take the current MDC values for the keys the exception already carries.
            MDC.getCopyOfContextMap()?.let { mdc ->
                t.mdcAttributes.putAll(mdc.filterKeys {
                    // Only keys already present are overwritten: attributes {requestId} with MDC
                    // {requestId=r1, user=u} become {requestId=r1}.
                    t.mdcAttributes.containsKey(it)
                })
            }
        }
        throw t
    }
}
