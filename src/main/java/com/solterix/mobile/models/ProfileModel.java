/*
 * Serializable bag of public fields describing a vehicle setup: weights, gear and final-drive
 * ratios, tire diameter, drag coefficient, frontal area and flags for metric units.
 */
package com.solterix.mobile.models;

import java.io.Serializable;

public class ProfileModel implements Serializable
{
    private static final long serialVersionUID = 5561372833238934736L;


    public String   name;
    public double vehicleWeight;
    public double occupantWeight;
    public double gearRatio;
    public double finalDriveRatio;
    public double tireDiameter;
    public double coefficientOfDrag;
    public double frontalArea;
    public boolean isMetricWeight;
    public boolean isMetricLength;
    public boolean isMetricArea;

}
