package com.fenrovo.gltreelwp;

/**
 * One colour with alpha, 0 to 1 per channel, as a DayFader gives it for a time of day.
 */
public class Interval {
	public float red, green, blue, alpha;
}
