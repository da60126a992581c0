/*
 * Bounds a ConstraintLayout by a component's optional minimum and maximum sizes.
 */
package io.fenteno.views.template.views

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The layout of a carousel, bounded by its component's minimum and maximum sizes.
 */
class PLYFrameLayout(context: Context) : ConstraintLayout(context) {

    /**
     * A null argument leaves that bound as it was. ConstraintLayout applies the bounds that are
     * set when it measures.
     */
    fun setParams(minWidth: Int?, maxWidth: Int?, minHeight: Int?, maxHeight: Int?) {
        minWidth?.let { this.minWidth = it }
        maxWidth?.let { this.maxWidth = it }
        minHeight?.let { this.minHeight = it }
        maxHeight?.let { this.maxHeight = it }
    }
}
