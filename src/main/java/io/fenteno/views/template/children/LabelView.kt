/*
 * Renders a Label component into a PLYTextView, turning its template text and style into text,
 * spans, typeface, padding and gravity. `setup` triggers `updateText`, which in a coroutine picks
 * the intro or regular text for the component's plan, fills the plan placeholders and decodes
 * entities. It then adds whole-text strike and underline spans plus per-highlight spans, and
 * finally assigns the text. `draw` applies colour, size, font, weight, padding and gravity, and
 * recomputes the text only when the state changed. `applyFont` loads its typeface asynchronously
 * and re-applies the weight afterwards, and `setSpan` is the shared helper that tolerates ranges
 * outside the text.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import io.fenteno.R
import io.fenteno.common.getDeviceType
import io.fenteno.common.plyPaywallString
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan
import io.fenteno.views.px
import io.fenteno.views.parseColor
import io.fenteno.views.template.models.Font
import io.fenteno.views.template.models.Highlight
import io.fenteno.views.template.models.HighlightRange
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYTextView

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Child view for a Label; `launch` and `startAction` come from ChildView and run in its coroutine
 * scope.
 */
class LabelView(override val context: Context, override val component: Label): ChildView<Label>(context, component) {

    /**
     * Single text view that both `draw` (style) and `updateText` (content) write to.
     */
    override val view = PLYTextView(context)

    /**
     * Called on every `updateText` run that has a plan, so repeated updates register the same plan
     * again with PLYEvent.
     */
    private fun addPlanToEvents(plan: PLYPlan) {
        PLYEvent.addPlan(plan)
    }

    /**
     * Tries a font resource of that name in the app package first. `getIdentifier` gives 0 when
     * none exists, and `ResourcesCompat.getFont` then throws, which sends control to the asset
     * search.
     */
    private fun applyFont(fontName: String) = launch {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val res: Int = context.resources.getIdentifier(fontName, "font", packageInfo.packageName)

        val typeface = try {
            ResourcesCompat.getFont(context, res)
        } catch (ignored: Exception) {
            // Fall back to a font file bundled in the assets
            try {
                // The recursive asset listing runs on the IO dispatcher. If no matching file is
                // found, `return@launch` ends the coroutine and leaves the current typeface as it
                // is.
                val path = withContext(Dispatchers.IO) {
                    findFontInAssets(folder = "", filename = fontName)
                }

                Typeface.createFromAsset(context.assets, path ?: return@launch)
            } catch (ignored: Exception) { null }
        }

        typeface?.let {
            view.typeface = it
            // Font padding is turned off only when a typeface was actually loaded, by either
            // route.
            view.includeFontPadding = false
            // A font loaded after draw set the weight gets that weight again.
            component.style().font?.weight?.let { weight ->
                view.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getTypeFace(weight, view) else getTypeFaceBeforeAndroidP(weight, view)
            }
        }
    }

    /**
     * For each highlight that has a range, adds a clickable span, then font, colour, strike,
     * underline and alignment spans over the same range. Alignment maps right to ALIGN_OPPOSITE,
     * and left or any unknown value to ALIGN_NORMAL.
     */
    private fun applyHighlights(label: Label, spannable: Spannable) {

        label.highlights?.forEach { highlight ->

            highlight.range?.let { range ->
                // Handle links
                setClickableSpan(spannable, highlight, range)
                // Fully transparent selection colour, so pressing a clickable range shows no
                // highlight box.
                view.highlightColor = Color.parseColor("#00FFFFFF")

                // highlight font
                highlight.style().font?.let {
                    setHighlightFont(it, spannable, range)
                }

                // highlight color
                highlight.style().color?.let {
                    setSpan(spannable, ForegroundColorSpan(parseColor(it, Color.BLACK)), range.start, range.end)
                }

                // highlight strike
                highlight.style().strike?.let {
                    setSpan(spannable, StrikethroughSpan(), range.start, range.end)
                }

                // highlight underline
                highlight.style().underline?.let {
                    setSpan(spannable, UnderlineSpan(), range.start, range.end)
                }

                highlight.style().alignment?.let {
                    when(it) {
                        "center" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                        "right" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
                        "left" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                        else -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                    }.also { alignment ->
                        setSpan(spannable, alignment, range.start, range.end)
                    }
                }
            }

            // A highlight with an action needs LinkMovementMethod, or ClickableSpan.onClick never
            // fires. On TV the label is focusable unless its alpha is 0 or `focusable` is
            // explicitly false, so a null `focusable` counts as true.
            if (highlight.action != null) {
                view.movementMethod = LinkMovementMethod.getInstance()
                if (context.getDeviceType() == "TV") {
                    handleFocusForTv(label)
                    componentView.isFocusable = label.style().alpha != 0f && label.focusable != false
                    componentView.isFocusableInTouchMode = label.style().alpha != 0f && label.focusable != false
                }
            }
        }
    }

    private suspend fun computeText(text: String, plan: PLYPlan?): Spannable {
        // Without a plan, placeholders become "-" before HTML entities are decoded, e.g.
        // "{{PRICE}} &amp; more" gives "- & more"; with a plan they are filled in first.
        plan ?: return SpannableString(handleCharactersEncoding(removeTags(text)))
        // Both branches return a Spannable, so `updateText` can add spans to either result.
        val builder = SpannableStringBuilder()
        builder.append(handleCharactersEncoding(fillProductInfo(text, plan)))
        return builder
    }

    /**
     * A null text gives an empty string. The intro values prefer a free trial over an intro price
     * over the regular price. For example, a plan with both a trial and an intro price puts the
     * localized free string into {{INTRO_PRICE}}.
     */
    private suspend fun fillProductInfo(text: String?, plan: PLYPlan): String {
        text ?: return ""
        var resultText = text

        val introDuration: String = when {
            plan.hasFreeTrial() -> plan.localizedTrialDuration()
            plan.hasIntroductoryPrice() -> plan.localizedIntroductoryDuration()
            else -> plan.localizedPeriod()
        }

        val introPrice: String = when {
            plan.hasFreeTrial() -> context.plyPaywallString(R.string.ply_price_free)
            plan.hasIntroductoryPrice() -> plan.localizedFullIntroductoryPrice()
            else -> plan.localizedFullPrice()
        }

        // Captures the plan id between the parentheses, e.g. "{{PRICE_COMPARISON(annual)}}" yields
        // "annual". Only the first match is looked up, and every occurrence is replaced using that
        // one plan.
        val priceComparison = "\\{\\{PRICE_COMPARISON\\(([^}]+)\\)\\}\\}".toRegex()

        val planToCompare = try {
            // Without such a token the id is empty. Any exception from the lookup turns the plan
            // into null, which is then passed on to `priceDifference`.
            val planId = priceComparison.find(text)?.groupValues?.getOrNull(1).orEmpty()
            Fenteno.plan( planId )
        } catch ( e: Exception) { null }

        val percentComparison = "\\{\\{PERCENTAGE_COMPARISON\\(([^}]+)\\)\\}\\}".toRegex()

        val percentageToCompare = try {
            // The three percentage tokens below resolve their plan the same way: first match only,
            // and null on any exception.
            val planId = percentComparison.find(text)?.groupValues?.getOrNull(1) ?: ""
            Fenteno.plan( planId )
        } catch ( e: Exception) { null }

        val percentDiscount = "\\{\\{DISCOUNT_PERCENTAGE\\(([^}]+)\\)\\}\\}".toRegex()

        val percentageDiscount = try {
            val planId = percentDiscount.find(text)?.groupValues?.getOrNull(1) ?: ""
            Fenteno.plan( planId )
        } catch ( e: Exception) { null }

        val percentRaise = "\\{\\{RAISE_PERCENTAGE\\(([^}]+)\\)\\}\\}".toRegex()

        val percentageRaise = try {
            val planId = percentRaise.find(text)?.groupValues?.getOrNull(1) ?: ""
            Fenteno.plan( planId )
        } catch ( e: Exception) { null }

        // The fixed tokens are replaced before the regex tokens. Duration values are rounded to
        // the nearest whole number, e.g. 30.4 days gives "30", and a null duration gives an empty
        // string.
        resultText = resultText
            .replace("{{INTRO_DURATION}}",introDuration)
            .replace("{{INTRO_PRICE}}",introPrice)
            .replace("{{INTRO_AMOUNT}}",plan.localizedIntroductoryPrice())
            .replace("{{INTRO_PERIOD}}",plan.localizedIntroductoryPeriod())
            .replace("{{PRICE}}",plan.localizedFullPrice())
            .replace("{{AMOUNT}}",plan.localizedPrice())
            .replace("{{PERIOD}}",plan.localizedPeriod())
            .replace("{{DURATION}}",plan.localizedDuration())
            .replace("{{DAILY_AMOUNT}}",plan.dailyEquivalentPrice())
            .replace("{{WEEKLY_AMOUNT}}",plan.weeklyEquivalentPrice())
            .replace("{{MONTHLY_AMOUNT}}",plan.monthlyEquivalentPrice())
            .replace("{{YEARLY_AMOUNT}}",plan.yearlyEquivalentPrice())
            .replace("{{DAYS_DURATION}}", plan.durationInDays()?.roundToLong()?.let { "$it" } ?: "")
            .replace("{{WEEKS_DURATION}}", plan.durationInWeeks()?.roundToLong()?.let { "$it" } ?: "")
            .replace("{{MONTHS_DURATION}}", plan.durationInMonths()?.roundToLong()?.let { "$it" } ?: "")
            .replace("{{QUARTERS_DURATION}}", plan.durationInQuarters()?.roundToLong()?.let { "$it" } ?: "")
            .replace("{{YEARS_DURATION}}", plan.durationInYears()?.roundToLong()?.let { "$it" } ?: "")
            .replace(priceComparison, plan.priceDifference(planToCompare))
            .replace(percentComparison, plan.priceDifferencePercentage(percentageToCompare))
            .replace(percentDiscount, plan.discountPercentage(percentageDiscount))
            .replace(percentRaise, plan.raisePercentage(percentageRaise))

        // Runs last, so any placeholder not handled above, e.g. "{{FOO}}", becomes "-".
        return removeTags(resultText)
    }

    // Recursively looks through the assets for a file whose name without extension matches
    internal fun findFontInAssets(folder: String, filename: String): String? {
        // A folder that cannot be listed is treated as empty, so the search moves on instead of
        // failing.
        val files = try {
            context.assets.list(folder)
        } catch (e: IOException) {
            emptyArray()
        }
        files?.forEach { file ->
            val path = if (folder.isBlank()) file else "$folder${File.separator}$file"
            // Compares only the part before the first dot, so both "Roboto.ttf" and
            // "Roboto.Bold.ttf" match "Roboto".
            if (file.split(".").getOrNull(0) == filename) {
                return path
            }

            // Entries without a dot are treated as folders and searched depth-first before the
            // later entries of this folder.
            if (!file.contains(".")) {
                val foundInSubFolder = findFontInAssets(path, filename)
                // A subfolder that found nothing lets the loop continue with the next entries.
                if (foundInSubFolder != null) {
                    return foundInSubFolder
                }
            }
        }

        return null
    }

    /**
     * On API 28 and later, derives a typeface from the current one with a numeric weight
     * (100–900), so a custom family loaded by `applyFont` keeps its family. "italic" is weight 400
     * italic, and an unknown value keeps the current typeface.
     */
    private fun getTypeFace(format: String, view: TextView): Typeface = when(format) {
        "heavy" -> {
            Typeface.create(view.typeface, 800, false)
        }
        "black" -> {
            Typeface.create(view.typeface, 900, false)
        }
        "bold" -> {
            Typeface.create(view.typeface, 700, false)
        }
        "semibold" -> {
            Typeface.create(view.typeface, 600, false)
        }
        "medium" -> {
            Typeface.create(view.typeface, 500, false)
        }
        "regular" -> {
            Typeface.create(view.typeface, 400, false)
        }
        "light" -> {
            Typeface.create(view.typeface, 300, false)
        }
        "thin" -> {
            Typeface.create(view.typeface, 200, false)
        }
        "ultralight" -> {
            Typeface.create(view.typeface, 100, false)
        }
        "italic" -> {
            Typeface.create(view.typeface, 400, true)
        }
        else -> {
            view.typeface
        }
    }

    /**
     * Before API 28 only named system families and styles exist. "bold" and "italic" derive from
     * the current typeface, while every other known weight switches to a system sans-serif family;
     * "heavy" and "black" both use sans-serif-black.
     */
    private fun getTypeFaceBeforeAndroidP(format: String, view: TextView): Typeface? = when(format) {
        "heavy" -> {
            Typeface.create("sans-serif-black", Typeface.NORMAL)
        }
        "black" -> {
            Typeface.create("sans-serif-black", Typeface.BOLD)
        }
        "bold" -> {
            Typeface.create(view.typeface, Typeface.BOLD)
        }
        "semibold" -> {
            Typeface.create("sans-serif-medium", Typeface.BOLD)
        }
        "medium" -> {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        "regular" -> {
            Typeface.create("sans-serif", Typeface.NORMAL)
        }
        "light" -> {
            Typeface.create("sans-serif-light", Typeface.NORMAL)
        }
        "thin" -> {
            Typeface.create("sans-serif-thin", Typeface.NORMAL)
        }
        "ultralight" -> {
            Typeface.create("sans-serif-thin", Typeface.NORMAL)
        }
        "italic" -> {
            Typeface.create(view.typeface, Typeface.ITALIC)
        }
        else -> {
            view.typeface
        }
    }

    /**
     * Decodes only these five named entities; any other entity stays literal.
     */
    private fun handleCharactersEncoding(text: String): String {
        return text.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
    }

    private fun removeTags(text: String): String {
        // Each "{{…}}" token, with no "}" inside, is replaced with a single "-".
        return text.replace("\\{\\{[^}]*}}".toRegex(), "-")
    }

    private fun setClickableSpan(spannable: Spannable, highlight: Highlight, range: HighlightRange) {
        // The span's range is clamped or skipped by `setSpan` like any other. A click launches the
        // highlight's action in the view's coroutine scope.
        return setSpan(spannable, object : ClickableSpan() {
            override fun onClick(widget: View) {
                highlight.action?.let {
                    launch { startAction(it) }
                }
            }

            // The text colour is not touched and underlining is turned off, so the colour and
            // underline spans added by `applyHighlights` decide the look.
            override fun updateDrawState(ds: TextPaint) {
                ds.linkColor = Color.parseColor("#00FFFFFF")
                ds.bgColor = Color.parseColor("#00FFFFFF")
                ds.isUnderlineText = false
            }
        }, range.start, range.end)
    }

    private fun setHighlightFont(font: Font, spannable: Spannable, range: HighlightRange) {
        font.size?.let {
            // The size is read as dp, since the second argument is true, and truncated, e.g. 14.7
            // becomes 14.
            setSpan(spannable, AbsoluteSizeSpan(it.toFloat().toInt(), true), range.start, range.end)
        }

        font.weight?.let {
            // Before API 28 only "bold" and "italic" produce a span; other weights leave the range
            // unstyled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setSpan(spannable, TypefaceSpan(getTypeFace(it, view)), range.start, range.end)
            } else {
                when(font.weight) {
                    "bold" -> Typeface.BOLD
                    "italic" -> Typeface.ITALIC
                    else -> null
                }?.let { style ->
                    setSpan(spannable, StyleSpan(style), range.start, range.end)
                }
            }
        }
    }

    /**
     * By default the span covers the whole text; an end past the text is clamped to its length,
     * a start past it skips the span, and other failures are logged and the span is skipped.
     */
    private fun setSpan(spannable: Spannable, span: Any, start: Int = 0, end: Int = spannable.length) {
        try {
            spannable.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        } catch (e: IndexOutOfBoundsException) {
            // Example: with text length 10, a range of 4..15 is retried as 4..10. A start of 12
            // adds no span, but the message is still logged.
            if (start <= spannable.length) spannable.setSpan(span, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            PLYLogger.e("Unable to apply ${span.javaClass.simpleName} in range $start to $end so we apply until end of text", e)
        } catch (e: Exception) {
            PLYLogger.e("Unable to apply ${span.javaClass.simpleName}", e)
        }
    }

    override fun draw() {
        // The base class draws first; the component's style then overrides its settings.
        super.draw()
        val style = component.style()

        // In the normal state the text is reset to black and centred before the style's colour and
        // alignment are applied.
        if (component.state == ComponentState.normal) {
            view.setTextColor(Color.BLACK)
            view.gravity = Gravity.CENTER
        }

        style.color?.let {
            view.setTextColor(parseColor(it, default = Color.BLACK))
        }

        style.font?.size?.let {
            // The TextView `textSize` setter takes sp units.
            view.textSize = it.toFloat()
        }

        style.font?.name?.let {
            if (it.isNotEmpty()) {
                // applyFont works in a coroutine, so its typeface may be set after the weight
                // below; it then applies the weight again.
                applyFont(it)
            }
        }

        // Runs right after the font load is launched, so it usually applies to the old typeface
        // first; `applyFont` re-applies the weight once its font arrives.
        style.font?.weight?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.typeface = getTypeFace(it, view)
            } else {
                view.typeface = getTypeFaceBeforeAndroidP(it, view)
            }
        }

        // The padding falls back to the default style, and a zero or negative value leaves the
        // existing padding. One value is converted to pixels and used on all four sides.
        val padding = style.padding ?: component.defaultStyle().padding
        if (padding != null && padding > 0) {
            view.setPaddingRelative(
                padding.px.roundToInt(),
                padding.px.roundToInt(),
                padding.px.roundToInt(),
                padding.px.roundToInt()
            )
        }

        // "natural" and "unnatural" map to start and end. Unknown values and a missing alignment
        // both centre the text.
        val alignment = style.alignment ?: component.defaultStyle().alignment
        alignment?.let {
            view.gravity = when(it) {
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
                "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                "start" -> Gravity.START or Gravity.CENTER_VERTICAL
                "end" -> Gravity.END or Gravity.CENTER_VERTICAL
                "natural" -> Gravity.START or Gravity.CENTER_VERTICAL
                "unnatural" -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }
        } ?: kotlin.run {
            view.gravity = Gravity.CENTER
        }

        // Text is recomputed only when `previousState` is set and differs from the current state;
        // the first text comes from `setup`.
        if (previousState != null && previousState != component.state) {
            updateText()
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // Fills the text once the base setup has finished.
        updateText()
    }

    /**
     * Intro text is used only when it is non-blank, a plan exists and that plan has a free trial
     * or an intro price. For example, an introText with a plan that has no offer still shows
     * `text`.
     */
    fun updateText() = launch {
        val plan = component.plan()
        plan?.let { addPlanToEvents(it) }

        val text = if (!component.introText.isNullOrBlank() && plan != null && (plan.hasIntroductoryPrice() || plan.hasFreeTrial()))
            component.introText ?: ""
        else component.text ?: ""

        val spannable = computeText(text, plan)

        // The whole-text strike and underline spans are added before the highlight spans, so
        // highlight spans cover the same text on top of them.
        if (component.style().strike != null) {
            setSpan(spannable, StrikethroughSpan())
        }
        if (component.style().underline != null) {
            setSpan(spannable, UnderlineSpan())
        }
        applyHighlights(component, spannable)
        // The text is assigned only after every span is in place, and multi-line display is then
        // re-enabled.
        view.text = spannable
        view.setSingleLine(false)
    }
}
