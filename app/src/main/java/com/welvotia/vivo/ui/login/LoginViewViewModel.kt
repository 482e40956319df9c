/*
 * Runs email and password sign-in. login stores the credentials, then either starts verification
 * at once or first asks for the required permissions and starts it from the grant callback.
 * Verification gets a token from reCAPTCHA, or builds one from a raw properties resource, and
 * hands it with the stored credentials to meterService.login. The result arrives later as a
 * broadcast, which the receiver registered at construction and unregistered in onCleared turns
 * into navigation or an error call. isLoginInProgress is true from the start of verification until
 * a result or a reCAPTCHA failure comes back.
 */
package com.welvotia.vivo.ui.login

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Patterns
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.welvotia.vertosdk.android.utils.RecaptchaVerifier
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.permission.base.PermissionsBaseViewModel
import com.welvotia.vivo.ui.permission.base.PermissionsEducation
import com.welvotia.vivo.utils.Logger
import com.welvotia.vivo.utils.PermissionsProvider
import com.welvotia.vivo.utils.extension.registerBroadcastReceiver
import java.util.Properties

class LoginViewViewModel(application: Application) : PermissionsBaseViewModel(application) {

    companion object {
        @VisibleForTesting
        const val VALUE_CID_NOT_LOGGED_IN = -1L
    }

    /**
     * Both are set only by login, so the listeners and verifyWithRecaptcha must not run before it,
     * or reading them throws UninitializedPropertyAccessException.
     */
    private lateinit var password: String
    private lateinit var userEmail: String

    val isLoginInProgress = MutableLiveData<Boolean>()

    /**
     * Each listener is built once, so every verification request gets the same instances.
     */
    @VisibleForTesting
    val recaptchaSuccessListener: OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse> =
        recaptchaSuccessListener()

    @VisibleForTesting
    val recaptchaFailureListener: OnFailureListener = recaptchaFailureListener()

    /**
     * Property initializers and init blocks run in source order, so this receiver exists before
     * the init block below registers it; moving the init block above this line would register
     * null.
     */
    private val loginResponseReceiver: BroadcastReceiver = getLoginResponseReceiver()

    init {
        vertoMeterApp.registerBroadcastReceiver(
            loginResponseReceiver,
            "com.welvotia.sign.in.response"
        )
    }

    override fun onCleared() {
        super.onCleared()

        // Pairs with the registration in init so the receiver does not outlive this ViewModel.
        vertoMeterApp.unregisterReceiver(loginResponseReceiver)
    }

    fun login(userEmail: String, password: String) {
        this.userEmail = userEmail
        this.password = password

        // If the permissions are missing, verification still happens after a grant, because the
        // credentials stay stored in the fields above.
        if (PermissionsProvider.arePermissionsGranted(
                vertoMeterApp,
                meterService.requiredLoginPermissions
            )
        ) {
            verifyWithRecaptcha()
        } else {
            requestLoginPermissions()
        }
    }

    fun validateUserEmail(userEmail: String) = Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()

    fun validateUserPassword(password: String) = !TextUtils.isEmpty(password)

    private fun getPanelName(): String = meterService.brand

    private fun handleLoginResult(didSucceed: Boolean, errorCode: Int) {
        Logger.i("login succeed: $didSucceed")

        // Cleared before branching so the progress indication stops on both success and failure.
        isLoginInProgress.value = false

        if (didSucceed) {
            goToNextActivity()
            // finishActivity may be unset, in which case only the navigation happens.
            finishActivity?.invoke()
        } else {
            error(errorCode, getPanelName())
        }
    }

    private fun getLoginResponseReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "com.welvotia.sign.in.response") {
                    // A missing success extra counts as a failure, and a missing error code
                    // arrives as Int.MAX_VALUE.
                    val didSucceed = intent.getBooleanExtra("com.welvotia.sign.in.response.success", false)
                    val errorCode = intent.getIntExtra(
                        "com.welvotia.extra.error_code",
                        Int.MAX_VALUE
                    )

                    handleLoginResult(didSucceed, errorCode)
                }
            }
        }
    }

    private fun recaptchaSuccessListener(): OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse> {
        return object : OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse> {
            override fun onSuccess(response: SafetyNetApi.RecaptchaTokenResponse) {
                // The token from reCAPTCHA goes to the service unchanged, next to the credentials
                // stored by login.
                meterService.login(
                    userEmail,
                    password,
                    response.tokenResult
                )
            }
        }
    }

    private fun recaptchaFailureListener(): OnFailureListener {
        return object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                isLoginInProgress.value = false

                // Try to extract a specific error code
                if (exception is ApiException && exception.statusCode == CommonStatusCodes.NETWORK_ERROR) {
                    // Only an ApiException with NETWORK_ERROR status maps to -2, and any other
                    // exception maps to -9.
                    error(-2)
                } else {
                    error(-9)
                }
            }
        }
    }

    /**
     * Performs reCAPTCHA verification and initiates the login process upon a successful request.
     */
    private fun verifyWithRecaptcha() {
        isLoginInProgress.value = true

        // A non-null value skips reCAPTCHA entirely, so whether the properties resource has the
        // key decides which path runs.
        val skipToken = getSkipRecaptchaToken()

        if (skipToken != null) {
            // The service gets the fixed prefix joined directly to the resource value, with no
            // separator.
            meterService.login(
                userEmail,
                password,
                "vertoBypass" + skipToken
            )
        } else {
            RecaptchaVerifier.verifyWithRecaptcha(
                vertoMeterApp,
                recaptchaSuccessListener,
                recaptchaFailureListener
            )
        }
    }

    private fun requestLoginPermissions() {
        val loginPermissionsEducation = PermissionsEducation(
            getString(R.string.msg_login_permissions_education_title),
            getString(R.string.msg_login_permissions_education_short_description),
            getString(R.string.msg_login_permissions_education_description)
        )

        requestPermissions(
            permissionsEducation = loginPermissionsEducation,
            permissions = meterService.requiredLoginPermissions
        ) {
            // Runs only from the permission request callback, and so only after the grant.
            verifyWithRecaptcha()
        }
    }

    private fun getSkipRecaptchaToken(): String? {
        var result: String? = null
        // Try to get the token from the secrets file
        Properties().apply {
            // use closes the raw resource stream even if load throws.
            vertoMeterApp.resources.openRawResource(R.raw.verto).use { load(it) }
            // getProperty returns null when the key is absent, which sends login down the
            // reCAPTCHA path.
            result = getProperty("skip_recaptcha_token")
        }

        return result
    }
}
