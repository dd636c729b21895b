package com.seltania.aws.sns

import kotlinx.serialization.Serializable

/**
 * Actual SNS message.
 */
@Serializable
class SnsRecord(
    val Sns:SnsData,
    val EventVersion:String,
    val EventSubscriptionArn:String? = null,
    val EventSource:String
)
