/*
 * Decodes JSON text into the reified input type, runs the handler in the given scope, then logs
 * the encoded result and writes it to the output.
 */
package com.seltania.aws.lambda

import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import net.logstash.logback.marker.Markers

internal suspend inline fun <reified In, reified Out> runJsonLambdaIo(
    text: String,
    handler: suspend CoroutineScope.(In) -> Out,
    context: CoroutineScope,
    output: OutputStream
) {
    val parameter: In = lambdaJson.decodeFromString(text)
    val result = handler.invoke(context, parameter)
    val resultData = lambdaJson.encodeToString(result)
    logger.info(
        Markers.appendRaw("event", resultData),
        "Lambda response sent"
    )
    // Flushed, not closed, so the caller still owns the stream.
    val writer = OutputStreamWriter(output, Charsets.UTF_8)
    writer.write(resultData)
    writer.flush()
}
