package com.welvotia.vivo.ui.vpn

import android.app.Application
import com.welvotia.vivo.ui.base.MeterServiceViewModel

class VpnSetupViewModel(application: Application) : MeterServiceViewModel(application)
