package com.valvinor.finances.nativeapp.data

/** A read result; [fromCache] tells whether [data] came from the cache. */
data class CachedResult<T>(val data: T, val fromCache: Boolean)
