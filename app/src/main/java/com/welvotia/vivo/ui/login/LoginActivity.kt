package com.welvotia.vivo.ui.login

import android.graphics.Typeface
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.permission.base.PermissionsBaseActivity
import com.welvotia.vivo.utils.SharedPreferencesUtils
import com.welvotia.vivo.utils.extension.watch
import com.welvotia.vivo.view.custom.PermissionsEducationDialog
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : PermissionsBaseActivity<LoginViewViewModel>() {

    // Updated by the email watcher, and combined with isValidPassword to decide whether loginBtn
    // is enabled.
    private var isValidEmail = false

    private var isValidPassword = false

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this).get(LoginViewViewModel::class.java)
    }

    // Three LiveData sources all write loginBtn state, and whichever emits last decides it.
    override fun bindToViewModelObservables() {
        super.bindToViewModelObservables()

        // Null emissions are ignored; true hides the button and locks the inputs, and false
        // restores them.
        viewModel.isLoginInProgress.observe(this, Observer {
            it?.let { handleLoginInProgressStatus(it) }
        })

        viewModel.educationInProgress.observe(this, Observer {
            // While education runs the button is disabled; when it reports false the button is
            // enabled without rechecking field validity.
            it?.let { inProgress -> loginBtn.isEnabled = !inProgress }
        })

        viewModel.permissionsRequestInProgress.observe(this, Observer {
            it?.let {
                inProgress -> loginBtn.isEnabled = !inProgress
            }
        })
    }

    override fun prepareViews() {
        super.prepareViews()
        prepareLoginBtn()
        prepareEmailView()
        preparePasswordEditText()
    }

    override fun getPermissionsEducationDialog(): PermissionsEducationDialog =
        permissionsEducationDialog

    private fun prepareLoginBtn() {
        loginBtn.setOnClickListener {
            viewModel.login(
                emailAutoCompleteTxtView.text.toString(),
                passwordEditTxt.text.toString()
            )
        }
        // Starts disabled; only the watchers, or the education and permission observers, enable it
        // later.
        loginBtn.isEnabled = false
    }

    private fun prepareEmailView() {
        emailAutoCompleteTxtView.watch {
            // Validation rules live in the view model; the activity keeps only the latest result
            // per field.
            isValidEmail = viewModel.validateUserEmail(it)
            enableLoginButtonIfApplicable()
        }

        // Reads the last username stored under "username" in VA_SHARED_PREFS, giving null when
        // none was saved.
        val savedEmail = SharedPreferencesUtils
                            .getSharedPreferences(this, "VA_SHARED_PREFS")
                            .getString("username", null)

        // Only a saved value is filled in; otherwise the field stays empty and isValidEmail stays
        // false.
        savedEmail?.let { emailAutoCompleteTxtView.setText(it) }
    }

    private fun preparePasswordEditText() {
        // The typeface is set before the transformation, so the masked text shows in the default
        // font.
        passwordEditTxt.typeface = Typeface.DEFAULT
        passwordEditTxt.transformationMethod = PasswordTransformationMethod()
        passwordEditTxt.watch {
            isValidPassword = viewModel.validateUserPassword(it)
            enableLoginButtonIfApplicable()
        }
    }

    // While a login runs, the button is swapped for the indicator and both inputs are disabled so
    // the submitted values cannot be edited; false undoes each step.
    private fun handleLoginInProgressStatus(isLoginInProgress: Boolean) {
        if (isLoginInProgress) {
            loginBtn.visibility = View.GONE
            emailAutoCompleteTxtView.isEnabled = false
            passwordEditTxt.isEnabled = false
            loginInProgressIndicator.visibility = View.VISIBLE
        } else {
            loginBtn.visibility = View.VISIBLE
            emailAutoCompleteTxtView.isEnabled = true
            passwordEditTxt.isEnabled = true
            loginInProgressIndicator.visibility = View.GONE
        }
    }

    private fun enableLoginButtonIfApplicable() {
        // Example: a valid email with an empty password gives true && false = false, so the button
        // stays disabled.
        loginBtn.isEnabled = isValidEmail && isValidPassword
    }

    override fun title(): String = getString(R.string.title_login_view)

    override fun contentLayout(): Int = R.layout.activity_login
}
