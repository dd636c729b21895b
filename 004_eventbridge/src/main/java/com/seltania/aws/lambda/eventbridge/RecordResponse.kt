/*
 * Names one failed record, by identifier, within a serializable batch response.
 */
package com.seltania.aws.lambda.eventbridge

import kotlinx.serialization.Serializable

@Serializable
class RecordResponse(val itemIdentifier: String)
