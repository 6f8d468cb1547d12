/*
 * Holds fixed four-value coordinate boxes for a set of cities, a helper that finds a box's
 * midpoint, and an enum naming the cities the app knows.
 */
package com.garmeria.common;

public class CityConstants {

	/**
	 * Each array holds two corner points, values 0 and 1 then 2 and 3, with the first value of the
	 * first pair larger than that of the second.
	 */
	public static final double[] MASHHAD = new double[] { 36.53, 59.34, 36.10, 59.80 };
	public static final double[] TEHRAN = new double[] { 35.83, 51.06, 35.52, 51.64 };
	public static final double[] QAZVIN = new double[] { 36.33, 49.97, 36.24, 50.04 };
	public static final double[] ESFAHAN = new double[] { 32.814739, 51.593569, 32.494865, 51.747096 };
	public static final double[] Ramsar = new double[] { 36.9600000, 50.6000000, 36.8800000, 50.7000000 };
	public static final double[] YAZD = new double[] { 31.944739, 54.303569, 31.834865, 54.407096 };
	public static final double[] Qom = new double[] { 34.754739, 50.823569, 34.584865, 51.847096 };
	public static final double[] Shahrood = new double[] { 36.437786, 54.930758, 36.3963010, 55.0199009 };
	public static final double[] Khoramabad = new double[] { 33.56, 48.2, 33.4, 48.5 };
	public static final double[] Yasouj = new double[] { 30.697711, 51.5255355, 30.636435, 51.648273 };
	public static final double[] Kashan = new double[] { 34.022786, 51.379215, 33.9294020, 51.514554 };
	public static final double[] ORUMIYEH = new double[] { 37.589865, 44.478696, 37.509839, 45.778669 };
	public static final double[] AMOL = new double[] { 36.4948560, 52.3161220, 36.4360450, 52.4002360 };
    /**
     * Not every City constant has a box here; Shiraz and Karaj have none.
     */
    public static final double[] Tabriz = new double[]{38.19, 46.1, 38.0, 46.45};

    /**
     * Averages the matching values of both corners into a new two-value array; for TEHRAN this
     * gives (35.83 + 35.52) / 2 = 35.675 and (51.06 + 51.64) / 2 = 51.35. The array needs at least
     * four values, or indexing throws.
     */
    public static double[] getCenter (double[] coordinates) {
		return new double[] {(coordinates[0] + coordinates[2]) / 2
							,(coordinates[1] + coordinates[3]) / 2};
	}

	public enum City {
		Unknown,
		Tehran,
		Mashhad,
		Shiraz,
		Karaj,
		Tabriz,
		Qazvin,
		Amol,
		Yasouj,
		Esfahan,
		Ramsar,
		Kashan,
		Orumiyeh,
		Qom,
		Yazd,
		Shahrood,
		Khoramabad
	}

}
