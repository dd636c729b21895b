/*
 * Runs a handler under an MDCContext that holds the request id twice, as requestId and @requestId,
 * and leaves failure logging to runWithMdc.
 */
package com.seltania.aws.lambda

import com.amazonaws.services.lambda.runtime.Context
import com.seltania.awskt.logging.MDCContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun runWithRequestContext(
    context: Context,
    scope: CoroutineScope,
    handler: suspend CoroutineScope.() -> Any?
): Any? {
    // A null awsRequestId drops both pairs, so the context gets no entries.
    return withContext(
        MDCContext(
            *listOf("requestId" to context.awsRequestId, "@requestId" to context.awsRequestId)
                .mapNotNull { (k, v) -> v?.let { k to it } }
                .toTypedArray()
        )
    ) {
        runWithMdc(scope, handler)
    }
}
