/*
 * Builds the rounded CTA pill used by the test creative. It sizes the pill from display density,
 * with smaller metrics when compact. A ripple background gives press feedback, and the label
 * doubles as the accessibility description. Every click calls onClick.
 */
package com.telvoro.sdk

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/** Branded pill CTA with press animation. */
internal fun ctaButton(
    context: Context,
    label: String,
    fill: Int,
    textColor: Int,
    compact: Boolean = false,
    onClick: () -> Unit,
): TextView {
    val d = context.resources.displayMetrics.density
    return TextView(context).apply {
        text = label
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 15f else 18f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        maxLines = 1
        // Pixel sizes truncate rather than round. For example, 220 dp at density 2.75 gives 605
        // px.
        minWidth = ((if (compact) 160 else 220) * d).toInt()
        minHeight = ((if (compact) 40 else 52) * d).toInt()
        setPadding(
            ((if (compact) 20 else 28) * d).toInt(), ((if (compact) 8 else 12) * d).toInt(),
            ((if (compact) 20 else 28) * d).toInt(), ((if (compact) 8 else 12) * d).toInt()
        )
        // The translucent white ripple draws over the fill colour. The third argument is a mask
        // with the same corner radius, which keeps the ripple inside the pill shape.
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            GradientDrawable().apply { setColor(fill); cornerRadius = (if (compact) 20 else 26) * d },
            GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = (if (compact) 20 else 26) * d }
        )
        elevation = 4 * d
        isClickable = true
        isFocusable = true
        contentDescription = label
        setOnClickListener { onClick() }
    }
}
