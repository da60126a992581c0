/*
 * A mutable holder shared through PLYManager.storage. Other managers assign whole new lists to it
 * rather than editing them.
 */
package io.fenteno.managers

import android.os.Build
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYDevice
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import java.util.UUID

/**
 * What the library knows of the API and the user: the configuration, the products with their
 * plans, the user's subscriptions, and this device, which stands for an anonymous user.
 */
class PLYStorage {
    var vendorUserId: String? = null
    /**
     * A fresh random id per instance, so the anonymous device is new each time the process creates
     * storage.
     */
    val device = PLYDevice(id = UUID.randomUUID().toString(), name = Build.MODEL)
    var configuration: PLYConfiguration? = null
    var products: List<PLYProduct> = listOf()
    var subscriptions: List<PLYSubscription> = listOf()
}
