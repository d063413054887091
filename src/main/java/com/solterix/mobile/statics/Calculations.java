package com.solterix.mobile.statics;

/**
 * Class used for equations that require a fair amount of math
 */
class Calculations {
	/**
	 * Calculates the horsepower from mass, speed, and rpm
	 *
	 * @param weight         weight of vehicle in lbs
	 * @param speed          Speed at the <b>END</b> of the pull in mph
	 * @param previousSpeed  Speed <b>PRIOR</b> to the pull in mph
	 * @param currentTime    Time at the <b>END</b> of the pull in milliseconds
	 * @param lastTime       Time <b>PRIOR</b> to the start of the pull in milliseconds
	 * @param tireDiameter   Diameter of the tire in inches
	 * @param gearRatio      Transmission gear ratio
	 * @param finalDriveRatio Final drive ratio for the vehicle
	 * @return horsepower in horsepwer
	 */
	static double Horsepower(double weight, double speed, double previousSpeed, long currentTime, long lastTime, double tireDiameter, double gearRatio, double finalDriveRatio) {
		// 60 mph equals 88 ft/s, so 88/60 converts mph to ft/s. It is squared because both
		// acceleration and speed are in mph, giving about 2.151.
		double fpsSquared = Math.pow((88.0 / 60.0), 2);

		// Pounds divided by g in ft/s² gives slugs: 3000 lb gives about 93.3.
		double mass = (weight / 32.17);

		// force=mass*accel 
		double acceleration = ((speed) - previousSpeed) / (((double) currentTime - lastTime) / 1000.0);

		// get average
		double averageSpeed = (speed + previousSpeed) / 2.0;

		//get wheel rpm
		double wheelRPM = (tireDiameter / 2) * 3000.0 / ((gearRatio * finalDriveRatio) * 168);

		//hp required to accelerate the flywheel/clutch
		double rotationFactor = (Math.pow((3000.0 / wheelRPM), 2));

		// get the horsepower from it
		return ((fpsSquared * (mass / rotationFactor)) * acceleration) * (averageSpeed / 550.0);
	}

	/**
	 * Calculates the drag losss in the system at any given speed
	 *
	 * @param speed                Average speed through the measurement
	 * @param coefficientOfDrag    Coefficient of drag for the vehicle
	 * @param frontalAreaInSquareFeet Frontal Area of the vehicle in square feet
	 * @return Horsepower lost to drag
	 */
	static double DragHorsepower(double speed, double coefficientOfDrag, double frontalAreaInSquareFeet) {
		// Example: Cd 0.3, 20 sq ft and 60 mph give 6 * 216000 / 150000 = 8.64 hp.
		return (coefficientOfDrag * frontalAreaInSquareFeet) * (Math.pow(speed, 3) / 150000.0);
	}

	static double MPH(double rpm, double gearRatio, double finalDriveRatio, double tireDiameter) {
		// 336 is about 63360 / (60 * pi), turning tire diameter times rpm into mph. 3000 rpm, 26
		// in, 1 and 3.73 give about 62.2 mph.
		return rpm * tireDiameter / (gearRatio * finalDriveRatio * 336.0);
	}
}
