/*
 * Tests drive each handler through handleRequest, the way the Lambda runtime does: `invoke` feeds
 * the event text in as bytes with a Context that reports a request ID, and returns what the
 * handler wrote. `stdout` captures log lines printed during a call. The cases cover the request ID
 * in the MDC and in the log, rethrown failures, EventBridge batch failures, DynamoDB stream
 * records, Ktor routes answering API Gateway events, and SNS messages.
 */
package com.seltania.aws.lambda

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.LoggingEvent
import com.seltania.aws.lambda.apigateway.ApiGatewayProxyResponse
import com.seltania.aws.lambda.logging.AwsLambdaAppender
import com.seltania.awskt.logging.MDCException
import example.*
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.MDC

/**
 * Both sides are JSON strings, so the event "\"x\"" reaches block as x, and its result comes back
 * quoted.
 */
class StringLambda(val block: (String) -> String) : SerializedLambda<String, String>(String.serializer(), String.serializer()) {
    override suspend fun handle(input: String) = block(input)
}

/**
 * A null requestId gives a Context whose getAwsRequestId returns null.
 */
fun SerializedLambda<*, *>.invoke(event: String, requestId: String? = "id") =
    ByteArrayOutputStream().also { handleRequest(event.byteInputStream(), it, lambdaContext(requestId)) }.toString()

/**
 * The finally restores System.out even when block throws, so later tests do not print into a stale
 * buffer.
 */
fun stdout(block: () -> Unit) = ByteArrayOutputStream().also {
    val out = System.out
    System.setOut(PrintStream(it))
    try { block() } finally { System.setOut(out) }
}.toString()

class LambdaTest {
    @Test
    fun typedLambdaAnswersWithRequestIdInMdcAndLog() {
        lateinit var response: String
        // The handler reads both MDC keys, and the test expects the request ID under each of them
        // in the response and in the logged JSON line.
        val log = stdout { response = StringLambda { "$it ${MDC.get("requestId")} ${MDC.get("@requestId")}" }.invoke("\"x\"") }
        assertEquals("\"x id id\"", response)
        assertTrue(log.contains("Lambda response sent") && log.contains("\"requestId\":\"id\",\"@requestId\":\"id\",\"event\":\"x id id\"}"), log)
        // With no request ID, the test expects no requestId in the MDC, so block returns "true".
        assertEquals("\"true\"", StringLambda { "${MDC.get("requestId") == null}" }.invoke("\"x\"", null))
        // A started appender fed an empty LoggingEvent is expected to print nothing.
        val appender = AwsLambdaAppender().apply { context = LoggerContext(); start() }
        assertEquals("", stdout { appender.doAppend(LoggingEvent()) })
    }

    @Test
    fun failuresAreRethrown() {
        // The MDC map starts with an empty requestId, and the test expects it to be set to "id"
        // while "other" is left as it is.
        val failure = MDCException("failed", mutableMapOf("requestId" to "", "other" to "kept"))
        assertSame(failure, assertThrows<MDCException> { StringLambda { throw failure }.invoke("\"x\"") })
        assertEquals(mapOf("requestId" to "id", "other" to "kept"), failure.mdcAttributes)
        var ran = false
        // "{" is not valid JSON, so decoding fails before handle runs and ran stays false.
        assertThrows<SerializationException> { StringLambda { ran = true; it }.invoke("{") }
        assertFalse(ran)
    }

    @Test
    fun eventBridgeBatchAnswersFailedIds() {
        // Event 1 is an "Order Placed" event with an orderId, so it passes. Event 2 has no
        // detail-type, so only id "2" is reported.
        val events = """[{"id":"1","detail-type":"Order Placed","detail":{"orderId":"a"},"time":"t"},{"id":"2","detail":{}}]"""
        assertEquals("""{"batchItemFailures":[{"itemIdentifier":"2"}]}""", EventBridgeLambda().invoke(events))
        // This event has no detail, and decoding it is expected to fail.
        assertThrows<SerializationException> { EventBridgeLambda().invoke("""[{"id":"3"}]""") }
    }

    @Test
    fun dynamoStreamUpdatesOncePerRecord() {
        val stream = """{"Records":[{"eventName":"INSERT","dynamodb":{"NewImage":{"id":{"S":"a"}}}},
            {"eventName":"MODIFY","dynamodb":{"OldImage":{"id":{"S":"a"}},"NewImage":{"n":{"N":"1"}}}},
            {"eventName":"REMOVE","dynamodb":{"OldImage":{"n":{"N":"1"}}}}]}"""
        // Each entry reads "eventName old -> new". N values become BigDecimal, so "1" prints as 1.
        val updates = listOf("INSERT null -> {id=a}", "MODIFY {id=a} -> {n=1}", "REMOVE {n=1} -> null")
        val lambda = DynamoLambda()
        lambda.invoke(stream)
        assertEquals(updates, lambda.updates.toList())
        // Async handling may finish records in any order, so only the set of updates is compared.
        val async = object : DynamoLambda() { init { async = true } }
        async.invoke(stream)
        assertEquals(updates.toSet(), async.updates.toSet())
        val noSession = object : DynamoLambda() { override fun dynamoKtSession() = null }
        noSession.invoke(stream)
        assertTrue(noSession.updates.isEmpty())
        // This turns the last record's OldImage N value into "x", so toBigDecimal throws, and the
        // exception is expected to reach the caller.
        assertThrows<NumberFormatException> { lambda.invoke(stream.replace("\"1\"}}}}]", "\"x\"}}}}]")) }
    }

    @Test
    fun ktorRoutesAnswerApiGatewayEvents() {
        val server = ApiServer()
        // The handler's output is decoded back into the proxy response so that status, body and
        // headers can be checked.
        fun call(event: String) = lambdaJson.decodeFromString(ApiGatewayProxyResponse.serializer(), server.invoke(event))
        val hello = call("""{"httpMethod":"GET","path":"/hello","queryStringParameters":{"name":"Ann"}}""")
        assertEquals(200, hello.statusCode)
        assertEquals("Hello Ann", hello.body)
        assertEquals("text/plain; charset=UTF-8", hello.headers["Content-Type"])
        // A path with no route is expected to answer 404.
        assertEquals(404, call("""{"httpMethod":"GET","path":"/nope"}""").statusCode)
    }

    @Test
    fun snsMessagesReachTheHandler() {
        val lambda = SnsLambda()
        val record = """{"EventSource":"aws:sns","EventVersion":"1.0","Sns":{"Subject":"s","Message":"m"}}"""
        // The second record has its Message changed to n, and both records are expected to be
        // handled in order.
        lambda.invoke("""{"Records":[$record,${record.replace("\"m\"", "\"n\"")}]}""")
        assertEquals(listOf("s: m", "s: n"), lambda.messages)
    }
}
