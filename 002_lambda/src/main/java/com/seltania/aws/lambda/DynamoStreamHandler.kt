/*
 * Processes a batch of DynamoDB stream records, running handleRecord for each one in order or
 * concurrently when async is set. handleRecord uses the session from dynamoKtSession to split a
 * record into its old and new items, then passes both to onItemUpdate for subclasses to act on.
 */
package com.seltania.aws.lambda

import com.seltania.dynamokt.DynamoKtSession
import com.seltania.dynamokt.DynamoStreamEvent
import com.seltania.dynamokt.DynamoStreamRecords
import com.seltania.dynamokt.Item
import com.seltania.dynamokt.oldAndNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

abstract class DynamoStreamHandler : InputLambda<DynamoStreamRecords>(DynamoStreamRecords.serializer()) {
    /**
     * With the default null, handleRecord skips every record.
     */
    protected open fun dynamoKtSession(): DynamoKtSession? = null

    /**
     * Set this to process the records concurrently on the IO dispatcher instead of one after another.
     */
    protected var async = false

    override suspend fun handle(input: DynamoStreamRecords) {
        // coroutineScope makes handle wait until every launched record job finishes, and one
        // failing job cancels the others.
        coroutineScope {
            input.records.forEach { record ->
                if (async) {
                    launch(Dispatchers.IO) {
                        handleRecord(record)
                    }
                } else {
                    handleRecord(record)
                }
            }
        }
    }

    protected open suspend fun handleRecord(record: DynamoStreamEvent) {
        dynamoKtSession()?.let { dynamoKtSession ->
            val (old, item) = record.oldAndNew(dynamoKtSession)
            onItemUpdate(old, item, record)
        }
    }

    /**
     * Does nothing unless overridden; old or item may be null.
     */
    protected open suspend fun onItemUpdate(old: Item?, item: Item?, record: DynamoStreamEvent) {

    }
}
