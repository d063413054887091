/*
 * Holds one dyno sample, with rpm fixed at construction and horsepower set later. Power and torque
 * are read from it in imperial or metric units, and each result is passed through Convert.round
 * with 2.
 */
package com.solterix.mobile.dynomometer.model

import com.solterix.mobile.statics.Convert
import java.io.Serializable

class DynoPoint : Serializable {
    val rpm : Double

    /**
     * Stays 0.0 until setHP is called, because the constructor takes only rpm.
     */
    private var hp : Double = 0.0

    constructor(rpm : Float, hp : Float, time : Long) {
        this.rpm = rpm.toDouble()
    }

    fun getHp(isMetricPower: Boolean): Double {
        var horsePower = 0.0
        try {
            if (isMetricPower)
                horsePower = Convert.round(Convert.horsePowerToKilowatt(hp), 2)
            else
                horsePower = Convert.round(hp, 2)
        } catch(e: NumberFormatException) {

        }

        return horsePower
    }

    fun setHP(hp: Double) {
        this.hp = hp
    }

    fun getTq(isMetricPower: Boolean) : Double {
        if (rpm == 0.0) { //prevent div by zero
            return 0.0
        }

        var tq = Convert.horsePowerToTorque(hp, rpm)
        var result = 0.0
        try
        {
            if (isMetricPower)
                // horsePowerToTorque gives foot-pounds, so the value is converted only when metric
                // output is asked for.
                tq = Convert.footPoundsToNewtonMeters(tq);

            result = Convert.round(tq, 2)
        } catch(e: NumberFormatException) {

        }

        return result
    }

    companion object
}
