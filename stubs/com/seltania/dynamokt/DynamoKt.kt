// Stand-in for the maker's DynamoDB library, which no registry serves.
package com.seltania.dynamokt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class DynamoStreamRecords(@SerialName("Records") val records: List<DynamoStreamEvent>)

@Serializable
class DynamoStreamEvent(val eventName: String? = null, val dynamodb: StreamImages)

@Serializable
class StreamImages(val OldImage: JsonObject? = null, val NewImage: JsonObject? = null)

data class Item(val attributes: Map<String, Any?>)

/** Turns images in DynamoDB's attribute-value JSON into items; types other than S, N and M stay JSON. */
class DynamoKtSession {
    fun item(image: JsonObject) = Item(image.mapValues { value(it.value.jsonObject) })

    private fun value(attribute: JsonObject): Any? {
        val (type, value) = attribute.entries.single()
        return when (type) {
            "S" -> value.jsonPrimitive.content
            "N" -> value.jsonPrimitive.content.toBigDecimal()
            "M" -> item(value.jsonObject).attributes
            else -> value
        }
    }
}

fun DynamoStreamEvent.oldAndNew(session: DynamoKtSession) =
    dynamodb.OldImage?.let(session::item) to dynamodb.NewImage?.let(session::item)
