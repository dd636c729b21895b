/*
 * Sample handlers, one for each event kind, plus a main that loads a handler class by name and
 * runs it on standard input. lambdaContext answers only getAwsRequestId, and every other Context
 * method returns null. DynamoLambda and SnsLambda record what they handle so tests can read it
 * back.
 */
package example

import com.amazonaws.services.lambda.runtime.Context
import com.seltania.aws.lambda.*
import com.seltania.aws.lambda.apigateway.ktor.*
import com.seltania.aws.lambda.eventbridge.*
import com.seltania.aws.sns.SnsPayload
import com.seltania.dynamokt.*
import io.ktor.server.application.Application
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.*
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/** Plays the Lambda runtime: runs the handler class args[0] on the event from standard input. */
fun main(args: Array<String>) {
    // The class needs a no-argument constructor and must extend SerializedLambda, or the cast
    // throws.
    val handler = Class.forName(args[0]).getDeclaredConstructor().newInstance() as SerializedLambda<*, *>
    handler.handleRequest(System.`in`, System.out, lambdaContext(UUID.randomUUID().toString()))
    println()
}

/** A Context stand-in that carries only a request ID. */
fun lambdaContext(requestId: String?) = Proxy.newProxyInstance(Context::class.java.classLoader, arrayOf(Context::class.java)) { _, method, _ ->
    requestId.takeIf { method.name == "getAwsRequestId" }
} as Context

/** Fails each event but an "Order Placed" one whose detail has an orderId. */
class EventBridgeLambda : SerializedLambda<List<EventBusEvent>, BatchResponse>(
    ListSerializer(EventBusEvent.serializer()), BatchResponse.serializer()
) {
    /**
     * The filter keeps the events that fail: any type other than "Order Placed", or a detail that
     * is not a JSON object holding orderId. A missing id is reported as "".
     */
    override suspend fun handle(input: List<EventBusEvent>) = BatchResponse(input
        .filter { it.detailType != "Order Placed" || (it.detail as? JsonObject)?.containsKey("orderId") != true }
        .map { RecordResponse(it.id.orEmpty()) })
}

/**
 * The class is open so tests can switch on async or remove the session. The queue lets records
 * handled concurrently append to it without locking.
 */
open class DynamoLambda : DynamoStreamHandler() {
    val updates = ConcurrentLinkedQueue<String>()

    /**
     * Each call returns a new session. A subclass returning null is expected to produce no
     * updates.
     */
    override fun dynamoKtSession(): DynamoKtSession? = DynamoKtSession()

    override suspend fun onItemUpdate(old: Item?, item: Item?, record: DynamoStreamEvent) {
        updates += "${record.eventName} ${old?.attributes} -> ${item?.attributes}".also(::println)
    }
}

/**
 * GET /hello reads the name query parameter from the API Gateway event, and POST /echo sends the
 * request body back.
 */
class ApiServer : APIGatewayLambdaServer() {
    override fun Application.module() {
        routing {
            get("/hello") { call.respondText("Hello ${call.apiGatewayRequest.queryStringParameters?.get("name")}") }
            post("/echo") { call.respondText(call.receiveText()) }
        }
    }
}

/**
 * The output type is Unit. messages is a plain list, appended to in record order.
 */
class SnsLambda : InputLambda<SnsPayload>(SnsPayload.serializer()) {
    val messages = mutableListOf<String>()

    override suspend fun handle(input: SnsPayload) = input.Records.forEach {
        messages += "${it.Sns.Subject}: ${it.Sns.Message}".also(::println)
    }
}
