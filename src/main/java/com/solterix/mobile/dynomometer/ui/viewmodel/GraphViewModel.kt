/*
 * Keeps the graph screen's state in a ViewModel: the profile, the recorded points, the mode flags
 * and the overlay chart files.
 */
package com.solterix.mobile.dynomometer.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.solterix.mobile.dynomometer.model.DynoPoint
import com.solterix.mobile.dynomometer.model.ProfileModel
import java.io.File
import java.util.ArrayList
import java.util.TreeMap

//Stores data for graph view
class GraphViewModel : ViewModel() {
    lateinit var profile: ProfileModel
    /**
     * The TreeMap keeps points in ascending key order.
     */
    val recordedData = TreeMap<Long, DynoPoint>()
    var hasData = false
    var historyMode = false
    val overlayCharts = ArrayList<File>()

}
