package com.welvotia.vivo.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welvotia.vivo.R

class PermissionsEducationDialog : ConstraintLayout {

    /**
     * Button callbacks; read at click time, so they can be set after construction.
     */
    var allow: (() -> Unit)? = null
    var tellMeMore: (() -> Unit)? = null
    private val animationDuration: Long = 300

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
        // The layout must be inflated before findViewById can locate the message and buttons.
        View.inflate(context, R.layout.dialog_permissions_education, this)

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.PermissionsEducationDialog
        )

        // Get the message
        val message = typedArray.getString(R.styleable.PermissionsEducationDialog_educationMessage)

        // Show the message in the text view
        val messageTxtView = findViewById<TextView>(R.id.messageTxtView)
        messageTxtView.text = message

        findViewById<Button>(R.id.allowBtn).setOnClickListener { allow?.invoke() }
        findViewById<Button>(R.id.tellMeMoreBtn).setOnClickListener { tellMeMore?.invoke() }

        // Recycled only after all attributes have been read.
        typedArray.recycle()
    }

    fun setMessage(message: String) {
        val messageTxtView = findViewById<TextView>(R.id.messageTxtView)
        messageTxtView.text = message
    }

    fun showWithAnimation() {
        visibility = View.VISIBLE
        val slideDown =
            AnimationUtils.loadAnimation(context, R.anim.slide_down)
        slideDown.duration = animationDuration
        startAnimation(slideDown)
    }

    /**
     * Visibility switches to GONE only when the slide-up ends, so the view stays visible while
     * animating.
     */
    fun hideWithAnimation() {
        val slideUp =
            AnimationUtils.loadAnimation(context, R.anim.slide_up)
        slideUp.duration = animationDuration
        slideUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
        startAnimation(slideUp)
    }

    /**
     * Hides at once, without animation.
     */
    fun gone() {
        visibility = View.GONE
    }
}
