/*
 * Shows an Alert as a non-cancelable dialog with an optional icon, the message and an OK button.
 * newInstance stores the alert in the fragment arguments, so onCreate reads it back from there,
 * even after the fragment is recreated, and picks the dialog style before the dialog exists. show
 * adds the fragment and keeps an optional callback, which runs when OK is pressed, before the
 * dialog closes.
 */
package com.welvotia.vivo.ui.alert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.welvotia.vivo.R
import com.welvotia.vivo.utils.Taggable
import kotlinx.android.synthetic.main.fragment_alert.view.*

class AlertFragment(): DialogFragment(), Taggable {

    private lateinit var alert: Alert
    private var onDismissCallback: (() -> Unit)? = null

    companion object {

        private const val KEY_EXTRA_ALERT = "key_extra_alert"

        fun newInstance(alert: Alert): AlertFragment {
            val fragment = AlertFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(KEY_EXTRA_ALERT, alert)
            }
            return fragment
        }
    }

   override fun onCreate(savedInstanceState: Bundle?) {
       super.onCreate(savedInstanceState)
       // Requires the fragment to be created through newInstance; without that argument the cast
       // fails.
       alert = arguments?.getSerializable(KEY_EXTRA_ALERT) as Alert
       setStyle(STYLE_NORMAL, alert.getAlertStyle())
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With cancel turned off and outside touches ignored, the OK button is the only way the
        // user can close the dialog.
        isCancelable =  false
        dialog?.setTitle(alert.title)
        dialog?.setCanceledOnTouchOutside(false)
        return inflater.inflate(R.layout.fragment_alert, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (alert.iconResId != null) {
            requireView().iconImgView.setImageResource(alert.iconResId!!)
        } else {
            // GONE rather than INVISIBLE, so an alert without an icon leaves no empty space.
            requireView().iconImgView.visibility = View.GONE
        }

        requireView().messageTxtView.text = alert.message

        requireView().okBtn.setOnClickListener {
            onDismissCallback?.invoke()
            dialog?.dismiss()
        }
    }

    fun show(fragmentManager: FragmentManager, onDismissCallback: (() -> Unit)?  = null) {
        val transaction = fragmentManager.beginTransaction()
        transaction.add(this, TAG)
        // commitAllowingStateLoss lets show run even after the activity has saved its state, at
        // the cost that the fragment may be lost when the state is restored.
        transaction.commitAllowingStateLoss()
        this.onDismissCallback = onDismissCallback
    }
}
