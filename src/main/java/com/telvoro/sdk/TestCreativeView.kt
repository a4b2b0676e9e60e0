/*
 * A self-contained ad creative: a brand block (logo mark plus wordmark) and a text block
 * (headlines, optional reward note, CTA pill, optional credit). The constructor builds both blocks
 * once. onMeasure switches between a stacked portrait layout and a side-by-side landscape layout
 * whenever the aspect changes. It does this by changing padding, mark size, CTA margin and the
 * children's weights. The compact flag shrinks spacing, mark and headline sizes throughout.
 */
package com.telvoro.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.telvoro.sdk.core.SdkText

/**
 * Test creative built from plain Android views — no image assets required.
 */
internal class TestCreativeView(
    context: Context,
    text: SdkText,
    rewarded: Boolean,
    private val compact: Boolean = false,
    onCta: () -> Unit,
) : LinearLayout(context) {
    /**
     * Starts as null, so the first measure pass always applies a layout, whatever the orientation.
     */
    private var lastLandscape: Boolean? = null
    private val d = context.resources.displayMetrics.density
    private val mark: TelvoRoMarkView
    private val brand: LinearLayout
    private val words: LinearLayout
    private val cta: TextView

    init {
        // Three colour stops with the last two equal, so the fade happens in the upper half only.
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Brand.NIGHT_TOP, Brand.NIGHT, Brand.NIGHT))
        gravity = Gravity.CENTER
        // Only a starting value. onMeasure replaces this padding on its first pass, and compact
        // side padding becomes 16 dp there.
        setPadding(px(24), px(if (compact) 30 else 64), px(24), px(if (compact) 8 else 40))

        // Brand block: logo mark plus two-colour "TelvoRo" wordmark.
        mark = TelvoRoMarkView(context)
        brand = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            addView(mark, LayoutParams(px(if (compact) 44 else 84), px(if (compact) 44 else 84)))
            addView(TextView(context).apply {
                val s = SpannableString("TelvoRo")
                // Indices 0–5 colour "Telvo" and 5–7 colour "Ro". The ranges must match the
                // seven-character text.
                s.setSpan(ForegroundColorSpan(Brand.GOLD), 0, 5, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.setSpan(ForegroundColorSpan(Color.WHITE), 5, 7, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                this.text = s
                typeface = Typeface.DEFAULT_BOLD
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 22f else 34f)
                gravity = Gravity.CENTER
                setPadding(0, px(6), 0, 0)
            }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }

        // Copy + CTA — below the brand in portrait, beside it in landscape.
        words = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            addView(line(text.testHeadline1, Color.WHITE, sz(28f), bold = true))
            addView(line(text.testHeadline2, Brand.GOLD, sz(32f), bold = true))
            // Headlines scale with sz. In compact mode 28sp becomes 18.48sp, while the reward note
            // and credit keep fixed sizes.
            addView(line(text.testSubline, Brand.SOFT_TEXT, sz(17f), bold = false).apply {
                setPadding(0, px(if (compact) 4 else 10), 0, 0)
            })
            if (rewarded) {
                addView(line(text.rewardWatch, Brand.MUTED_TEXT, 14f, bold = false).apply {
                    setPadding(0, px(6), 0, 0)
                })
            }
        }
        // Kept in a field so that onMeasure can change its top margin later.
        cta = ctaButton(context, text.testCta, Brand.GOLD, 0xFF0F1F17.toInt(), compact, onCta).also {
            words.addView(it, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = px(if (compact) 10 else 28) })
        }
        if (!compact) {
            words.addView(line(text.adsBy, Brand.MUTED_TEXT, 13f, bold = false).apply {
                setPadding(0, px(18), 0, 0)
            })
        }

        // Brand is added first, so it sits above the text in portrait and to the left in
        // landscape.
        addView(brand, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(words, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Responsive landscape: brand LEFT, copy + CTA RIGHT.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Width greater than height counts as landscape, so a square view is laid out as portrait.
        val landscape = w > h
        // Layout params are rewritten only when the orientation flips, not on every measure.
        // Because the changes come before super.onMeasure, they apply to this same pass.
        if (landscape != lastLandscape) {
            lastLandscape = landscape
            orientation = if (landscape) HORIZONTAL else VERTICAL
            setPadding(px(if (compact) 16 else 24), px(if (compact) 30 else if (landscape) 52 else 64),
                px(if (compact) 16 else 24), px(if (compact) 8 else if (landscape) 16 else 40))
            (cta.layoutParams as LayoutParams).topMargin = px(if (compact) 10 else if (landscape) 18 else 28)
            // Gives 44 dp compact portrait, 64 dp compact landscape, 84 dp full portrait and 112
            // dp full landscape.
            val markPx = px(if (compact) { if (landscape) 64 else 44 } else if (landscape) 112 else 84)
            mark.layoutParams.let { it.width = markPx; it.height = markPx }
            (brand.layoutParams as LayoutParams).apply {
                // In landscape, zero widths with weights 1 and 1.3 split the width. The brand gets
                // 1/2.3 ≈ 43% and the text ≈ 57%.
                width = if (landscape) 0 else MATCH_PARENT
                weight = if (landscape) 1f else 0f
                bottomMargin = if (landscape) 0 else px(if (compact) 8 else 36)
            }
            (words.layoutParams as LayoutParams).apply {
                width = if (landscape) 0 else MATCH_PARENT
                weight = if (landscape) 1.3f else 0f
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun line(text: String, color: Int, sp: Float, bold: Boolean) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setLineSpacing(0f, 1.1f)
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 24 dp gives 66.5, which truncates to 66.
     */
    private fun px(dp: Int) = (dp * d + 0.5f).toInt()
    /**
     * Scales only the values passed through it, which are the headline and subline text sizes.
     */
    private fun sz(sp: Float) = if (compact) sp * 0.66f else sp
}
