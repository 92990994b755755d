package com.example.myplayer

/** Startup state of the app. */
sealed interface Boot {
    /**
     * Only Ok carries a DeviceStatus.
     */
    object Loading : Boot
    data class Ok(val st: DeviceStatus) : Boot
    /**
     * msg is the text shown for the failure.
     */
    data class Err(val msg: String) : Boot
}
