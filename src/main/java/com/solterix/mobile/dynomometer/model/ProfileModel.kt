/*
 * Serializable holder for a vehicle profile's weights, gear ratios, tire diameter, frontal area
 * and drag, with flags for which inputs are metric.
 */
package com.solterix.mobile.dynomometer.model

import java.io.Serializable

class ProfileModel : Serializable {
    var name : String? = null
    var vehicleWeight = 0.0
    var occupantWeight = 0.0
    var gearRatio = 0.0
    var finalDriveRatio = 0.0
    var tireDiameter = 0.0
    var frontalArea = 0.0
    var coefficientOfDrag = 0.0
    var isMetricWeight = false
    var isMetricLength = false
    var isMetricArea = false

    companion object
}
