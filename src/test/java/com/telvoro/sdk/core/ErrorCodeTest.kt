// ErrorCode mapping and retryability, LoadError.retryable and ContentRating.stricter.
package com.telvoro.sdk.core

import org.junit.Assert.*
import org.junit.Test

class ErrorCodeTest {
    private fun err(code: Int) = ErrorCode.fromResult(AdResult.Error(code, "m"))!!

    @Test
    fun fromResultMapsServerOutcomes() {
        assertEquals(LoadError(ErrorCode.NETWORK, "m", null), err(-1))
        assertEquals(ErrorCode.BAD_RESPONSE, err(-2).code)
        assertEquals(LoadError(ErrorCode.RATE_LIMITED, "m", 60_000L), err(429))
        assertEquals(ErrorCode.SERVER_ERROR, err(500).code)
        assertEquals(ErrorCode.INVALID_REQUEST, err(400).code)
        assertEquals(ErrorCode.INTERNAL, err(302).code)
        assertEquals(LoadError(ErrorCode.NO_FILL, "no fill", null), ErrorCode.fromResult(AdResult.NoFill))
        val paced = ErrorCode.fromResult(AdResult.Paced(1_500))!!
        assertEquals(ErrorCode.PACED, paced.code)
        assertEquals(1_500L, paced.retryAfterMs)
    }

    @Test
    fun fromChainUsesLastErrorOrNoFillAndPaced() {
        assertEquals(ErrorCode.NO_FILL, ErrorCode.fromChain(ChainResult.NoFill(null, true))!!.code)
        assertEquals(
            LoadError(ErrorCode.SERVER_ERROR, "down", null),
            ErrorCode.fromChain(ChainResult.NoFill(AdResult.Error(503, "down"), true)),
        )
        val paced = ErrorCode.fromChain(ChainResult.Paced(2_000))!!
        assertEquals(ErrorCode.PACED, paced.code)
        assertEquals(2_000L, paced.retryAfterMs)
    }

    @Test
    fun onlyTransientCodesAreRetryableAndLoadErrorFollows() {
        val retryable = setOf(
            ErrorCode.INTERNAL, ErrorCode.NETWORK, ErrorCode.NO_FILL, ErrorCode.PACED,
            ErrorCode.RATE_LIMITED, ErrorCode.SERVER_ERROR, ErrorCode.BAD_RESPONSE,
        )
        for (code in -1..12) {
            assertEquals("code $code", code in retryable, ErrorCode.isRetryable(code))
            assertEquals("code $code", code in retryable, LoadError(code, "m", null).retryable)
        }
    }

    @Test
    fun stricterRatingWinsAndNullNeverLoosens() {
        assertNull(ContentRating.stricter(null, null))
        assertEquals(ContentRating.T, ContentRating.stricter(null, ContentRating.T))
        assertEquals(ContentRating.PG, ContentRating.stricter(ContentRating.MA, ContentRating.PG))
        assertEquals(ContentRating.G, ContentRating.stricter(ContentRating.G, ContentRating.T))
    }
}
