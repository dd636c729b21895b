package com.seltania.aws.lambda.apigateway.ktor

import com.seltania.aws.lambda.apigateway.ApiGatewayProxyRequest
import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey

/**
 * Private key, so only this file can store the request; reading it before then throws.
 */
private val ApiGatewayRequest = AttributeKey<ApiGatewayProxyRequest>("ApiGatewayRequest")

/**
 * The API Gateway proxy request stored in the call's attributes.
 */
val ApplicationCall.apiGatewayRequest: ApiGatewayProxyRequest
    get() = attributes[ApiGatewayRequest]
