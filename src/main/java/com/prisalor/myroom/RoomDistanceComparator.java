/*
 * Sorts walls so the one whose m_points segment lies closest to the tap comes first; equal
 * distances compare as 0, so a stable sort keeps their order.
 */
package com.prisalor.myroom;

import android.graphics.PointF;

import com.prisalor.myroom.util.Utils;

import java.util.Comparator;

/**
 * Orders walls by their distance from a tap point {x, z}, nearest first.
 */
public class RoomDistanceComparator implements Comparator<WallLocation> {

	private final PointF m_tap;

	public RoomDistanceComparator(float[] tap) {
		// Copied into a PointF once, so later changes to the array do not affect comparisons.
		m_tap = new PointF(tap[0], tap[1]);
	}

	@Override
	public int compare(WallLocation w1, WallLocation w2) {
		return Double.compare(Utils.distancePointToSegment(w1.m_points, m_tap),
				Utils.distancePointToSegment(w2.m_points, m_tap));
	}
}
