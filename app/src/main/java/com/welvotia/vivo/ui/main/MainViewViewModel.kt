/*
 * Exposes the main screen's state as LiveData, built from the bound meter service and from two
 * app-wide broadcasts. refreshMainViewContent acts only once the service is bound: it publishes
 * panelist info, then either shows a starting-up state and asks the service for panelist status,
 * or builds the status at once. The status reply arrives through panelistStatusReceiver, which
 * stores whether other devices are active and then rebuilds the status or shows an error. syncData
 * marks a sync as in progress until the data-sent broadcast clears it. Both receivers are
 * registered at construction and unregistered in onCleared.
 */
package com.welvotia.vivo.ui.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.annotation.ColorInt
import androidx.lifecycle.MutableLiveData
import com.welvotia.vivo.R
import com.welvotia.vivo.VertoMeterApp
import com.welvotia.vivo.ui.alert.ErrorAlert
import com.welvotia.vivo.ui.base.MeterServiceViewModel
import com.welvotia.vivo.utils.Logger
import com.welvotia.vivo.utils.extension.registerBroadcastReceiver

class MainViewViewModel(application: Application) : MeterServiceViewModel(application) {

    // Livedata holding main view state
    val isSyncingData = MutableLiveData<Boolean>()
    val startingUpIndicator = MutableLiveData<LoadingIndicationElement>()
    val statusMessage = MutableLiveData<TextableUIElement>()
    val statusDescription = MutableLiveData<TextableUIElement>()
    val statusImage = MutableLiveData<Int>()

    val panelistInfo = MutableLiveData<PanelistInfo>()

    // Broadcast receivers
    private val dataSyncedReceiver = getDataSyncedReceiver()
    private val panelistStatusReceiver = getPanelistStatusReceiver()

    /**
     * Null until a successful panelist status broadcast arrives; setMainViewStatus treats null as
     * a third case with a generic connected message.
     */
    private var areOtherDevicesActive: Boolean? = null

    /**
     * Paired with unregisterBroadcastReceivers in onCleared; both go through the application, so
     * the registration must be undone there or the receivers outlive the ViewModel.
     */
    init {
        registerBroadcastReceivers()
    }

    fun proceed() {
        meterService.startMeters()
        refreshMainViewContent()
    }

    /**
     * Does nothing unless the bound LiveData holds true, because meterService is used
     * unconditionally afterwards. For a Verto panel the final status is not built here;
     * panelistStatusReceiver sets it when the status broadcast comes in.
     */
    fun refreshMainViewContent() {
        if(isMeterServiceBound().value == true) {
            setPanelistInfo()
            if (meterService.isVertoPanel) {
                setMainViewStartingUpStatus()
                meterService.checkPanelistStatus()
            } else {
                setMainViewStatus()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        unregisterBroadcastReceivers()
    }

    fun getPanelURL(): String {
        return meterService.panelUrl
    }

    /**
     * The flag stays true until dataSyncedReceiver handles the data-sent broadcast, which also
     * keeps the settings item disabled meanwhile.
     */
    fun syncData() {
        isSyncingData.value = true
        meterService.sendData()
    }

    fun getWebPageErrorMessage(): String {
        return getString(R.string.error_could_not_open_link)
    }


    /**
     * Disabled while starting up or syncing; a null value in either LiveData counts as not busy.
     */
    fun isSettingsMenuItemEnabled(): Boolean {
        return startingUpIndicator.value?.isLoading != true && isSyncingData.value != true
    }

    private fun setMainViewStartingUpStatus() {
        startingUpIndicator.value = LoadingIndicationElement(
            isLoading = true,
            color = getColor(R.color.colorAlert)
        )
        statusMessage.value = TextableUIElement(
            text = getString(R.string.msg_starting_up),
            color = getAlertColor()
        )
    }

    /**
     * Chooses message, description and image from isMeterOn and the tri-state
     * areOtherDevicesActive, and always clears the starting-up spinner. The image defaults to the
     * alert icon, which stays when the meter is off or no other devices are active.
     */
    private fun setMainViewStatus() {
        var description: TextableUIElement
        var message: TextableUIElement
        var imageResId = R.drawable.ic_alert

        // Anything other than true takes the not-connected branch, with an empty description.
        if(meterService.isMeterOn == true) {
            if(areOtherDevicesActive == true) {
                message = TextableUIElement(
                    text = getString(R.string.msg_panelist_devices_connected),
                    color = getColor(R.color.colorLightBlack)
                )
                description = TextableUIElement(
                    text = getString(R.string.msg_panelist_devices_connected_details),
                    color =  getColor(R.color.colorLightBlack)
                )

                imageResId = R.drawable.ic_checkbox_marked_circle_outline
            } else if(areOtherDevicesActive == false) {
                message = TextableUIElement(
                    text = getString(R.string.msg_panelist_devices_not_connected),
                    color = getColor(R.color.colorLightBlack)
                )
                description = TextableUIElement(
                    text = getString(R.string.msg_panelist_devices_not_connected_details),
                    color =  getColor(R.color.colorLightBlack)
                )
            } else {
                message = TextableUIElement(
                    text = getString(R.string.msg_panelist_connected),
                    color = getNormalTextColor()
                )
                description = TextableUIElement(
                    text = getString(R.string.title_check_status),
                    color =  getAccentColor()
                )

                imageResId = R.drawable.ic_checkbox_marked_circle_outline
            }
        } else {
            message = TextableUIElement(
                text = getString(R.string.msg_panelist_not_connected),
                color =  getColor(R.color.colorLightBlack)
            )
            description = TextableUIElement()
        }

        startingUpIndicator.value = LoadingIndicationElement(
            isLoading = false,
            color = getColor(R.color.colorAlert)
        )

        statusMessage.value = message
        statusDescription.value = description
        statusImage.value = imageResId
    }

    /**
     * Used when the panelist status request fails: spinner off, message mapped from the error
     * code, description cleared, alert-circle image.
     */
    private fun setMainViewErrorStatus(errorCode: Int) {
        startingUpIndicator.value = LoadingIndicationElement(
            isLoading = false,
            color = getColor(R.color.colorAlert)
        )
        statusMessage.value = TextableUIElement(
            text = ErrorAlert.mapErrorCodeToMessage(vertoMeterApp.resources, errorCode),
            color = getNormalTextColor()
        )
        statusDescription.value = TextableUIElement()
        statusImage.value = R.drawable.ic_alert_circle
    }

    /**
     * cid is rendered as a string; the last send time is kept raw so PanelistInfo can format its
     * age when displayed.
     */
    private fun buildPanelistInfo(): PanelistInfo {
        return PanelistInfo(
            panelistNumber = meterService.cid.toString(),
            panelName = meterService.brand,
            panelWebsite = getPanelURL(),
            lastDataSendTime =  meterService.lastDataSendTime
        )
    }

    private fun setPanelistInfo() {
        panelistInfo.value = buildPanelistInfo()
    }

    // Colors
    @ColorInt private fun getAccentColor(): Int {
        return getColor(R.color.colorAccent)
    }

    @ColorInt private fun getNormalTextColor(): Int {
        return getColor(R.color.colorLightBlack)
    }

    @ColorInt private fun getAlertColor(): Int {
        return getColor(R.color.colorAlert)
    }

    // Broadcast receivers
    private fun getDataSyncedReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.d("received data meter data sent broadcast $intent")
                isSyncingData.value = false

                // A missing success extra defaults to false and is handled as a failure; a missing
                // error code becomes Int.MAX_VALUE. On success only the panelist info is rebuilt,
                // so the shown last send time updates.
                if(!intent.getBooleanExtra("com.welvotia.core.android.data_sent_suc", false)) {
                    val errorCode = intent.getIntExtra("com.welvotia.extra.error_code", Int.MAX_VALUE)
                    error(errorCode)
                } else {
                    setPanelistInfo()
                }
            }
        }
    }

    private fun getPanelistStatusReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.d("received panelist status broadcast $intent")

                // Both extras are read up front, but otherDevicesActive is stored only when the
                // request succeeded, so a failed request keeps the previous tri-state value.
                val otherDevicesActive = intent.getBooleanExtra("com.welvotia.are.other.devices.active", false)
                val errorCode = intent.getIntExtra("com.welvotia.extra.error_code", Int.MAX_VALUE)

                if(intent.getBooleanExtra("com.welvotia.panelist.status.req.suc", false)) {
                    areOtherDevicesActive = otherDevicesActive
                    setMainViewStatus()
                } else {
                    setMainViewErrorStatus(errorCode)
                    error(errorCode)
                }
            }
        }
    }

    private fun registerBroadcastReceivers() {
        getApplication<VertoMeterApp>().registerBroadcastReceiver(dataSyncedReceiver, "com.welvotia.meters.data_sent")
        getApplication<VertoMeterApp>().registerBroadcastReceiver(panelistStatusReceiver, "com.welvotia.action.panelist.status")
    }

    private fun unregisterBroadcastReceivers() {
        getApplication<VertoMeterApp>().unregisterReceiver(dataSyncedReceiver)
        getApplication<VertoMeterApp>().unregisterReceiver(panelistStatusReceiver)
    }
}
