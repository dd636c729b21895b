/*
 * Holds one event-bus event as a kotlinx.serialization model, keeping the detail payload as
 * untyped JSON.
 */
package com.seltania.aws.lambda.eventbridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only detail lacks a default, so decoding fails when it is absent; detailType reads the
 * hyphenated "detail-type" key.
 */
@Serializable
class EventBusEvent(
    val version: String? = null,
    val account: String? = null,
    val region: String? = null,
    val detail: JsonElement,
    @SerialName("detail-type")
    val detailType: String? = null,
    val otherType: String? = null,
    val source: String? = null,
    val id: String? = null,
    val resources: List<String>? = null
)
