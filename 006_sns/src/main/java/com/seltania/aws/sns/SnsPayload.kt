package com.seltania.aws.sns

import kotlinx.serialization.Serializable

/**
 * An SNS event
 */
@Serializable
class SnsPayload(
    val Records:List<SnsRecord> = listOf()
)
