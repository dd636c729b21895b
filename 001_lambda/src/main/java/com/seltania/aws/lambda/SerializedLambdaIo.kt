/*
 * Same decode, run, log and write sequence as runJsonLambdaIo, but driven by explicit KSerializers
 * instead of reified types, so callers need not know In and Out at compile time.
 */
package com.seltania.aws.lambda

import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import net.logstash.logback.marker.Markers

internal suspend fun <In, Out> runSerializedLambdaIo(
    text: String,
    inSerializer: KSerializer<In>,
    handler: suspend CoroutineScope.(In) -> Out,
    context: CoroutineScope,
    outSerializer: KSerializer<Out>,
    output: OutputStream
) {
    // If decoding fails, it throws before the handler runs, so nothing is logged or written.
    val parameter: In = lambdaJson.decodeFromString(inSerializer, text)
    val result = handler.invoke(context, parameter)
    val resultData = lambdaJson.encodeToString(outSerializer, result)
    logger.info(
        Markers.appendRaw("event", resultData),
        "Lambda response sent"
    )
    val writer = OutputStreamWriter(output, Charsets.UTF_8)
    writer.write(resultData)
    writer.flush()
}
