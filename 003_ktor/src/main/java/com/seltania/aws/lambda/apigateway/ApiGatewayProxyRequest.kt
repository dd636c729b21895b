package com.seltania.aws.lambda.apigateway

import kotlinx.serialization.Serializable

/**
 * An API Gateway REST proxy event, and the proxy response.
 */
@Serializable
class ApiGatewayProxyRequest(
    val httpMethod: String,
    val path: String,
    val headers: Map<String, String>? = null,
    val queryStringParameters: Map<String, String>? = null,
    val body: String? = null
)

@Serializable
class ApiGatewayProxyResponse(val statusCode: Int, val headers: Map<String, String>, val body: String)
