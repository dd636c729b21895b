package com.seltania.aws.lambda.eventbridge

import kotlinx.serialization.Serializable

/**
 * Batch response listing the records that failed processing.
 */
@Serializable
class BatchResponse(val batchItemFailures: List<RecordResponse>)
