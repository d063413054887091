package com.solterix.mobile.models;

import com.solterix.mobile.statics.Convert;

import java.io.Serializable;

/**
 * Represents a single RPM position on a graph, or data point on a dyno record
 *
 */
public class DynoPoint implements Serializable {

    /**
     * Keep this value unchanged while the field layout stays compatible, or saved points will no
     * longer deserialize.
     */
    private static final long serialVersionUID = 8324840185243765764L;
	//data members
    /** The RPM reading for this point */
	private final double rpm;
	/** The HP reading for this point */
	private double hp;
	/** The throttle position for this point */
	private final double tps;
	/** The time this point was recorded */
	private final long recordTime;
	
	/**
	 * Represents an HP/Torque point on a graph
	 * @param RPM rpm reading
	 * @param throttlePosition the throttle position reading
	 * @param time the time this point was recorded
	 */
	public DynoPoint(float RPM, float throttlePosition, long time) {
		// The float inputs are widened to double. hp stays 0 until setHP is called.
		this.rpm = RPM;
		this.tps = throttlePosition;
		this.recordTime = time;
	}
    public long getRecordTime(){return this.recordTime;}
    public double getTps(){return this.tps;}
    public double getRpm(){return  this.rpm;}

	/**
	 * Returns horsepower, or kilowatts when metric, rounded to 2 places. Returns 0 if the
	 * conversion throws NumberFormatException.
	 */
	public double getHp(boolean isMetric){
        double tempHp = 0;

        try {
            tempHp = Convert.round((isMetric) ? Convert.horsePowerToKilowatt(this.hp) : this.hp, 2);
        } catch (NumberFormatException e) {
        }

        return tempHp;
	}

	/**
	 * Sets the HP at this point
	 * @param horsePower the horse power reading
	 */
	public void setHP(double horsePower) {
		this.hp = horsePower;
	}

    /**  Returns the torque at this particular point */
    public double getTq(boolean isMetric){

        double torque = 0;

        // At zero RPM torque is not computed and 0 is returned, the same as after a
        // NumberFormatException.
        if (this.rpm != 0){
            double tq = Convert.horsePowerToTorque(this.hp, this.rpm);

            try {
                tq = (isMetric) ? Convert.footPoundsToNewtonMeters(tq) : tq;
                torque = Convert.round(tq,2);
            } catch (NumberFormatException e){}
        }

        return torque;
    }

}
