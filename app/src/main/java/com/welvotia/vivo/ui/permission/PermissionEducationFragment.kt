/*
 * Shows a title and an HTML-formatted description, then goes back when the continue button is
 * tapped. newInstance packs both strings into the fragment arguments, onCreate reads them into
 * lateinit fields, and onViewCreated binds them to the inflated layout.
 */
package com.welvotia.vivo.ui.permission

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvotia.vivo.R
import com.welvotia.vivo.utils.Taggable

class PermissionEducationFragment : Fragment(), Taggable {

    private lateinit var title: String
    private lateinit var description: String

    companion object {
        private const val KEY_EXTRA_TITLE = "key_extra_title"
        private const val KEY_EXTRA_DESCRIPTION = "key_extra_description"

        /**
         * Passing the strings as arguments lets them survive the system recreating the fragment.
         */
        fun newInstance(title: String, description: String): PermissionEducationFragment {
            val fragment = PermissionEducationFragment()
            val bundle = Bundle().also {
                it.putString(KEY_EXTRA_TITLE, title)
                it.putString(KEY_EXTRA_DESCRIPTION, description)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the fragment was built without newInstance, so both keys are required.
        title = arguments?.getString(KEY_EXTRA_TITLE)!!
        description = arguments?.getString(KEY_EXTRA_DESCRIPTION)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_permissions_education, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.titleTxtView).also {
            it.text = title
        }

        requireView().findViewById<TextView>(R.id.descriptionTextView).also {
            // Tags in the description, such as bold or line breaks, are rendered as styled text.
            it.text = Html.fromHtml(description)
        }

        requireView().findViewById<Button>(R.id.continueBtn).setOnClickListener {
            // Pops the top back stack entry at once; does nothing without a host activity.
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }
}
