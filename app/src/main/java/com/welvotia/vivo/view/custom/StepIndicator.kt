/*
 * Inflates a two-part bar into itself and splits its width between the filled and remaining views,
 * reading the stepPercent attribute as a percentage. The weights are set only at construction,
 * from whichever constructor runs.
 */
package com.welvotia.vivo.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.welvotia.vivo.R

class StepIndicator : LinearLayout {

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val view = View.inflate(context, R.layout.stepper_indicator, this)

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.StepIndicator
        )

        // Get the step value * 100
        val stepsValue = typedArray.getInt(R.styleable.StepIndicator_stepPercent, 0).toFloat()

        // Set the progress linear layout param
        val progressView = view.findViewById<View>(R.id.progressView)
        // This cast holds only when the view's parent is a LinearLayout.
        val progressParams = progressView.layoutParams as LayoutParams
        // With stepPercent 40, the weights become 0.4 here and 0.6 below, so 40% of the bar is
        // filled; an unset attribute gives 0 and 1.
        progressParams.weight = stepsValue.div(100)
        progressView.layoutParams = progressParams

        // Set the remaining linear layout param
        val remainingView = view.findViewById<View>(R.id.remainingView)
        val remainingParams = remainingView.layoutParams as LayoutParams
        remainingParams.weight = (100f - stepsValue).div(100)
        remainingView.layoutParams = remainingParams

        typedArray.recycle()
    }
}
