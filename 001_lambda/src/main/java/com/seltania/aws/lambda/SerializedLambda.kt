package com.seltania.aws.lambda

import com.amazonaws.services.lambda.runtime.Context
import com.amazonaws.services.lambda.runtime.RequestStreamHandler
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

// Events carry keys that the models leave out.
internal val lambdaJson = Json { ignoreUnknownKeys = true }

internal val logger = LoggerFactory.getLogger("com.seltania.aws.lambda")

/**
 * Decodes the event, runs handle with the request ID in the MDC and writes its encoded result.
 */
abstract class SerializedLambda<In, Out>(
    private val inSerializer: KSerializer<In>,
    private val outSerializer: KSerializer<Out>
) : RequestStreamHandler {
    abstract suspend fun handle(input: In): Out

    override fun handleRequest(input: InputStream, output: OutputStream, context: Context) = runBlocking<Unit> {
        runWithRequestContext(context, this) {
            runSerializedLambdaIo(input.reader().readText(), inSerializer, { handle(it) }, this, outSerializer, output)
        }
    }
}

abstract class InputLambda<In>(serializer: KSerializer<In>) : SerializedLambda<In, Unit>(serializer, Unit.serializer())
