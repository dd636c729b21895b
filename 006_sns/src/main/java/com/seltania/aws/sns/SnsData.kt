package com.seltania.aws.sns

import kotlinx.serialization.Serializable

/**
 * The SNS message in a record.
 */
@Serializable
class SnsData(
    val Type:String? = null,
    val MessageId:String? = null,
    val TopicArn:String? = null,
    val Subject:String? = null,
    val Message:String? = null,
    val Timestamp:String? = null
)
