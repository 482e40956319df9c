/*
 * Turns a numeric error code into a localized message and wraps it in an Alert with a fixed
 * alert-circle icon. A constructor cannot run code before its superclass call, so the message is
 * computed by the companion function inside the Alert constructor arguments. That function can
 * also be called on its own.
 */
package com.welvotia.vivo.ui.alert

import android.content.res.Resources

import com.welvotia.vivo.R

class ErrorAlert(
        resources: Resources,
        errorCode: Int,
        panelName: String = ""
) : Alert(
        message = mapErrorCodeToMessage(resources, errorCode, panelName),
        iconResId = R.drawable.ic_alert_circle
) {

    companion object {

        /**
         * Each negative code and each listed positive code maps to its own string resource, and
         * only code 5 inserts panelName into its message. Any other code, such as 42, falls
         * through to the unknown-error string, which is formatted with the number itself so the
         * raw value still reaches the user.
         */
        fun mapErrorCodeToMessage(resources: Resources, errorCode: Int, panelName: String = "") = when (errorCode) {
            // network failure
            -2 -> resources.getString(R.string.error_code_network)

            -3 -> resources.getString(R.string.error_code_unknown_authentication_error)
            -4 -> resources.getString(R.string.error_code_json_parse)

            -5 -> resources.getString(R.string.error_suspicious_network)

            // missing network data
            -6 -> resources.getString(R.string.error_no_papi_response)
            -7 -> resources.getString(R.string.error_no_amazon_response)

            -8 -> resources.getString(R.string.error_meter_data_prepare)

            // captcha error
            -9 -> resources.getString(R.string.error_recpatcha_verification_failed)

            6 -> resources.getString(R.string.error_code_device_invalid)
            5 -> resources.getString(R.string.error_code_device_not_recognized, panelName)
            16 -> resources.getString(R.string.error_code_device_already_registered)
            13 -> resources.getString(R.string.error_code_invalid_password)
            10 -> resources.getString(R.string.error_code_invalid_request)
            8 -> resources.getString(R.string.error_code_not_authorized)

            // unknown error
            else -> String.format(resources.getString(R.string.error_code_unknown), errorCode)
        }

    }

}
