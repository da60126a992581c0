/*
 * NONE is what getStoreType returns when no store was handed in.
 */
package io.fenteno.ext

/**
 * The store a PLYStore sells through.
 */
enum class StoreType {
    NONE,
    GOOGLE_PLAY_STORE,
    AMAZON_STORE
}
