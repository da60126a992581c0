/*
 * Loads paywall presentations, either from the API by id or by parsing a JSON asset with the
 * shared Moshi instance. It also collects the plans a presentation needs by walking its component
 * tree. Read and parse failures all surface as PLYError.Application.
 */
package io.fenteno.managers

import android.content.res.AssetManager
import com.squareup.moshi.JsonDataException
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPresentation
import io.fenteno.network.PLYApi
import io.fenteno.network.PLYMoshiProvider
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import java.io.IOException

/**
 * Gives the presentations: from the API, or from a JSON file of the app's assets.
 */
object PLYPresentationManager {

    /**
     * Reading and parsing run on the caller's thread. A JSON document that is just null counts as
     * empty.
     */
    fun getTestPresentation(assets: AssetManager, name: String): PLYPresentation = try {
        val json = assets.open(name).bufferedReader().use { it.readText() }
        PLYMoshiProvider.moshi.adapter(PLYPresentation::class.java).fromJson(json)
            ?: throw PLYError.Application("The template $name is empty")
    } catch (e: IOException) {
        throw PLYError.Application("The template $name can't be read: ${e.message}")
    } catch (e: JsonDataException) {
        throw PLYError.Application("The template $name can't be read: ${e.message}")
    }

    suspend fun getPresentation(
        presentationVendorId: String?,
        placementVendorId: String?,
        productId: String?,
        planId: String?
    ): PLYPresentation =
        PLYApi.getPresentation(presentationVendorId, placementVendorId, productId, planId).presentation
            ?: throw PLYError.Application("No presentation found")

    /** The plans that the presentation offers: its default plan and those its components name. */
    fun fetchAllPlans(presentation: PLYPresentation): Iterable<PLYPlan> {
        // For example, child buttons naming plans a and b plus default plan c give the plans a, b
        // and c that any product holds. Ids that no product has are dropped.
        val vendorIds = planVendorIds(presentation.root) + listOfNotNull(presentation.defaultPlanVendorId)
        return PLYManager.storage.products.flatMap { it.plans }.filter { it.vendorId in vendorIds }
    }

    private fun planVendorIds(component: Component?): List<String> {
        // Only parents and scrolls are descended into. Any other component ends the walk, and a
        // null component gives nothing.
        val children = when (component) {
            is ParentComponent -> component.components()
            is Scroll -> listOfNotNull(component.child)
            else -> listOf()
        }
        // A component may name a plan both through its action and as a label. Duplicates do no
        // harm because the caller only tests membership.
        return listOfNotNull(component?.action?.planVendorId, (component as? Label)?.planVendorId) +
            children.flatMap { planVendorIds(it) }
    }
}
