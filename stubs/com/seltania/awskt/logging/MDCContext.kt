// Stand-in for the maker's logging library, which no registry serves.
package com.seltania.awskt.logging

import org.slf4j.MDC
import kotlinx.coroutines.slf4j.MDCContext as Slf4jMdcContext

fun MDCContext(vararg pairs: Pair<String, String>) = Slf4jMdcContext((MDC.getCopyOfContextMap() ?: emptyMap()) + pairs)

open class MDCException(message: String, val mdcAttributes: MutableMap<String, String> = mutableMapOf()) :
    RuntimeException(message)
