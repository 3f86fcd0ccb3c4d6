package com.fenrovo.gltreelwp;

import java.util.ArrayList;

/**
 * A colour that changes over the day. Keyframes are added in ascending hours up to 24, and a time
 * between two of them gets the colour interpolated linearly between theirs. The day is a circle:
 * before the first keyframe the colour runs from the 24:00 keyframe's, taken as 00:00.
 */
public class DayFader {
	public Interval interval = new Interval();

	// each keyframe is hour, red, green, blue, alpha
	private ArrayList<float[]> keyframes = new ArrayList<float[]>();

	public void add(float hour, float red, float green, float blue, float alpha) {
		keyframes.add(new float[] { hour, red, green, blue, alpha });
	}

	/**
	 * Sets interval to the colour at time, in milliseconds since midnight. Example: with keyframes
	 * at 5:00 and 12:00, 08:30 lies halfway and gives the mean of their colours.
	 */
	public void setValue(int time) {
		float hour = time / 3600000f;
		float[] from = keyframes.get(keyframes.size() - 1);
		float fromHour = from[0] - 24;
		for (float[] to : keyframes) {
			if (hour <= to[0]) {
				float f = (hour - fromHour) / (to[0] - fromHour);
				interval.red = from[1] + (to[1] - from[1]) * f;
				interval.green = from[2] + (to[2] - from[2]) * f;
				interval.blue = from[3] + (to[3] - from[3]) * f;
				interval.alpha = from[4] + (to[4] - from[4]) * f;
				return;
			}
			from = to;
			fromHour = to[0];
		}
	}

	/**
	 * Evaluates the colour at time as setValue does, so interval holds it too, and copies it into
	 * out.
	 */
	public void getColor(int time, Interval out) {
		setValue(time);
		out.red = interval.red;
		out.green = interval.green;
		out.blue = interval.blue;
		out.alpha = interval.alpha;
	}
}
