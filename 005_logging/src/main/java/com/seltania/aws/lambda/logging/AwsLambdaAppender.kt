/*
 * Forwards each Logback event to the Lambda runtime logger as the bytes the configured encoder
 * produces. Building an instance turns on the runtime's log4j appender flag and fetches that
 * logger once.
 */
package com.seltania.aws.lambda.logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.UnsynchronizedAppenderBase
import ch.qos.logback.core.encoder.Encoder
import com.amazonaws.services.lambda.runtime.LambdaLogger
import com.amazonaws.services.lambda.runtime.LambdaRuntime
import com.amazonaws.services.lambda.runtime.LambdaRuntimeInternal

class AwsLambdaAppender : UnsynchronizedAppenderBase<ILoggingEvent>() {

    // logger obtained from the lambda runtime
    private val logger: LambdaLogger = LambdaRuntime.getLogger()

    // switches the lambda runtime into log4j appender mode
    init {
        LambdaRuntimeInternal.setUseLog4jAppender(true)
    }

    /**
     * While this is null, append drops every event silently.
     */
    var encoder: Encoder<ILoggingEvent>? = null

    override fun append(event: ILoggingEvent?) {
        val encoded = encoder?.encode(event)
        // A null encoder result also skips logging.
        encoded?.run { logger.log(this) }
    }
}
