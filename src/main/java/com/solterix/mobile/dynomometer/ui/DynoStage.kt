package com.solterix.mobile.dynomometer.ui

/**
 * Chooses which LiveData in DynamometerViewModel gets retrieved PIDs.
 */
enum class DynoStage {
    NONE,       // No stage active
    RECORDING,  // Recording the selected PIDs
    WOT_SCAN    // Wide open throttle test
}
