/*
 * Builds the whole list in code from PLYManager.storage.subscriptions, once per view creation;
 * later changes to storage do not appear until the view is created again.
 */
package io.fenteno.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.fenteno.R
import io.fenteno.managers.PLYManager

/**
 * The user's subscriptions: each plan's name with its renewal date.
 */
class PLYSubscriptionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp in pixels, used around the list and, halved, between entries.
        val padding = px(16)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            // No subscriptions leave an empty, padded column.
            PLYManager.storage.subscriptions.forEach { subscription ->
                addView(TextView(context).apply {
                    textSize = 18f
                    // The plan's vendorId stands in for a missing name, and the renewal line is
                    // dropped when there is no date, so each entry has one or two lines.
                    text = listOfNotNull(
                        subscription.plan.name ?: subscription.plan.vendorId,
                        subscription.data?.getFormattedRenewalDate(context)
                            ?.let { getString(R.string.ply_subscription_renews, it) }
                    ).joinToString("\n")
                    // 8 dp above and below each entry, so entries sit 16 dp apart.
                    setPadding(0, padding / 2, 0, padding / 2)
                })
            }
        }
    }
}
