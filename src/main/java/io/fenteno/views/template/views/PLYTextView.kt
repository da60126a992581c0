package io.fenteno.views.template.views

import android.content.Context
import android.widget.TextView

/**
 * The text view of a label.
 */
class PLYTextView(context: Context) : TextView(context)
