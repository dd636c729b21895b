/*
 * Bridges API Gateway proxy events to a Ktor application that runs in-process. Each event becomes
 * an HTTP request sent through the test client, and the Ktor response is flattened back into a
 * proxy response. handle stores the event in a field before sending, and a Setup interceptor
 * copies it into the call's attributes so routes can read it through apiGatewayRequest. The
 * application is built on first use and reused for later events.
 */
package com.seltania.aws.lambda.apigateway.ktor

import com.seltania.aws.lambda.SerializedLambda
import com.seltania.aws.lambda.apigateway.ApiGatewayProxyRequest
import com.seltania.aws.lambda.apigateway.ApiGatewayProxyResponse
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.testing.TestApplication
import io.ktor.util.AttributeKey

/**
 * The Setup interceptor writes this key and apiGatewayRequest reads it, so only calls routed
 * through this server carry it.
 */
private val ApiGatewayRequest = AttributeKey<ApiGatewayProxyRequest>("ApiGatewayRequest")

/**
 * The API Gateway proxy request stored in the call's attributes.
 */
val ApplicationCall.apiGatewayRequest: ApiGatewayProxyRequest
    get() = attributes[ApiGatewayRequest]

/**
 * Runs each API Gateway event through an in-process Ktor application with the routes of module.
 */
abstract class APIGatewayLambdaServer : SerializedLambda<ApiGatewayProxyRequest, ApiGatewayProxyResponse>(
    ApiGatewayProxyRequest.serializer(), ApiGatewayProxyResponse.serializer()
) {
    protected abstract fun Application.module()

    // Lambda serves one event at a time per instance.
    private lateinit var request: ApiGatewayProxyRequest

    /**
     * Built on the first handle call, so module runs once per instance.
     */
    private val application by lazy {
        TestApplication {
            application {
                // Setup runs before routing, so handlers see the attribute; it reads the field
                // when each call runs.
                intercept(ApplicationCallPipeline.Setup) { context.attributes.put(ApiGatewayRequest, request) }
                module()
            }
        }
    }

    override suspend fun handle(input: ApiGatewayProxyRequest): ApiGatewayProxyResponse {
        // Must precede the request below, since the interceptor reads this field.
        request = input
        val response = application.client.request(input.path) {
            method = HttpMethod.parse(input.httpMethod)
            input.headers?.forEach { (name, value) -> header(name, value) }
            input.queryStringParameters?.forEach { (name, value) -> parameter(name, value) }
            input.body?.let { setBody(it) }
        }
        // Multi-valued headers are joined, e.g. Set-Cookie values "a=1" and "b=2" become
        // "a=1,b=2".
        val headers = response.headers.entries().associate { (name, values) -> name to values.joinToString(",") }
        return ApiGatewayProxyResponse(response.status.value, headers, response.bodyAsText())
    }
}
