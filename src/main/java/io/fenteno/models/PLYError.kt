/*
 * Library errors as exceptions: one fixed not-found case and one carrying any message.
 */
package io.fenteno.models

sealed class PLYError(message: String) : Exception(message) {
    object ProductNotFound : PLYError("Product not found")
    class Application(message: String) : PLYError(message)
}
