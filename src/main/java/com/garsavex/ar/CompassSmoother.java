/*
 * Smooths successive compass headings in degrees. The first sample is kept as is, and each later
 * one pulls the stored heading toward it by a weighted average. The difference is taken along the
 * shorter arc, so readings on either side of ±180 blend correctly.
 */
package com.garsavex.ar;

import at.velrelia.ar.Smoother;

public final class CompassSmoother implements Smoother {
    private static final double RASTER = 1.;
    private static final double WEIGHT_OLD_VALUE = 95.;
    private static final double WEIGHT_NEW_VALUE = 5.;
    private static final double MOTION_THRESHOLD = 8.;

    /**
     * Double.MAX_VALUE marks that no sample has arrived yet.
     */
    private double currValue = Double.MAX_VALUE;

    @Override
    public double average(double value) {
        if (currValue == Double.MAX_VALUE) {
            currValue = value;
        } else {
            double diff = Math.abs(currValue - value);
            if (diff > 180) {
                diff = 360 - diff;
                // Example: with current 170 and new -170, diff becomes 20 and the new value 190,
                // so the blend stays near 176 instead of swinging through 0.
                double unwrapped = value < currValue ? value + 360 : value - 360;
                currValue = adapt(diff, currValue, unwrapped);
                if (currValue > 180) {
                    currValue -= 360;
                } else if (currValue < -180) {
                    currValue += 360;
                }
            } else {
                currValue = adapt(diff, currValue, value);
            }
            value = currValue;
        }
        return value;
    }

    private double adapt(double diff, double oldValue, double value) {
        // Above 8 degrees the new value weighs 40 against 95 (10 toward 30 gives about 15.9).
        // Above 1 degree it weighs 5 against 95. At 1 or less the value is left unchanged.
        if (diff > MOTION_THRESHOLD) {
            oldValue = (WEIGHT_OLD_VALUE * oldValue + WEIGHT_NEW_VALUE * value * MOTION_THRESHOLD) / (WEIGHT_OLD_VALUE + WEIGHT_NEW_VALUE * MOTION_THRESHOLD);
        } else if (diff > RASTER){
            oldValue = (WEIGHT_OLD_VALUE * oldValue + WEIGHT_NEW_VALUE * value) / (WEIGHT_OLD_VALUE + WEIGHT_NEW_VALUE);
        }
        return oldValue;
    }
}
