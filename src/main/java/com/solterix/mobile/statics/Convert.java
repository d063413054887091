package com.solterix.mobile.statics;

import java.math.BigDecimal;

public class Convert {
  public static double kilogramsToPounds(double kilograms) {
    // Example: 100 kg gives 220.462 lb.
    double kgtopound = 2.20462262;
    return kilograms * kgtopound;
  }

  public static double centimetersToInches(double centimeters) {
    double cmtoinc = 2.54;
    return centimeters / cmtoinc;
  }

  public static double horsePowerToKilowatt(double horsepower) {
    double hptokw = 0.745699872;
    return horsepower * hptokw;
  }

  public static double footPoundsToNewtonMeters(double footpounds) {
    double ftlbtonm = 1.35581795;
    return footpounds * ftlbtonm;
  }

  public static double round(double value, int places) {
    // The exact binary value is rounded, so 2.675 with 2 places gives 2.67. NaN or infinity throws
    // NumberFormatException.
    BigDecimal bd = new BigDecimal(value);
    bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
    return bd.doubleValue();
  }

  public static double horsePowerToTorque(double horsepower, double rpm) {
    // 5252 is about 33000 / (2 * pi), so 300 hp at 5252 rpm gives 300 lb-ft. An rpm of 0 gives
    // infinity or NaN.
    return ((horsepower * 5252.0) / rpm);
  }

  /**
   * Convert the square value in meters to square feet.
   *
   * @param squaremeters area in square meters
   * @return area in square feet
   */
  public static double squareMetersToSquareFeet(double squaremeters) {
    double squarefeet = 10.7639104;
    return squaremeters * squarefeet;
  }
}
