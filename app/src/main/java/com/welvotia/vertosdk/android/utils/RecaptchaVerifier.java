/*
 * Starts a SafetyNet reCAPTCHA check with a fixed site key string and attaches the caller's
 * success and failure listeners to the returned task. The two overloads differ only in how those
 * listeners are tied to a lifecycle.
 */
package com.welvotia.vertosdk.android.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Runs the SafetyNet reCAPTCHA check and reports the result to the given listeners.
 */
public class RecaptchaVerifier {

    public static void verifyWithRecaptcha(
            Activity activity,
            OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse> successListener,
            OnFailureListener failureListener) {

        SafetyNet.getClient(activity)
                .verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(activity, successListener)
                .addOnFailureListener(activity, failureListener);
    }

    /**
     * Unlike the Activity overload, the listeners here are not bound to an activity, so they stay
     * attached and can fire after a screen has stopped.
     */
    public static void verifyWithRecaptcha(
            Context context,
            OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse> successListener,
            OnFailureListener failureListener) {

        SafetyNet.getClient(context)
                .verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(successListener)
                .addOnFailureListener(failureListener);
    }


}
