package com.welvotia.vivo.ui.permission

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvotia.vivo.R
import com.welvotia.vivo.utils.Taggable

/**
 * Shown when a permission was denied with "never ask again": it can then only be granted in the
 * app's settings, which this screen opens. Back removes it and the permissions are checked again.
 */
class SettingsEducationFragment : Fragment(), Taggable {

    companion object {
        fun newInstance() = SettingsEducationFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_permissions_education, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.titleTxtView).setText(R.string.settings_education_title)
        view.findViewById<TextView>(R.id.descriptionTextView).setText(R.string.settings_education_description)

        view.findViewById<Button>(R.id.continueBtn).apply {
            setText(R.string.open_settings)
            setOnClickListener {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", requireContext().packageName, null)
                    )
                )
            }
        }
    }
}
