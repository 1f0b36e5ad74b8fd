/*
 * Describes one opening in a wall: its center point, a reference point on the wall, its width, and
 * a ratio giving its place along the wall. The constructor derives the ratio from the distance
 * between the wall's left end and the reference point. Instances travel through a Parcel, with
 * fields written and read in the same order, and sort by ratio.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.prisalor.myroom.R;
import com.prisalor.myroom.util.Utils;

public class HoleInfo implements Parcelable, Comparable<HoleInfo> {

	/**
	 * Its distance from the wall's left point sets the ratio in the constructor.
	 */
	private PointF relativePosition;

	private PointF centerPosition;

	// holds the relative location of the door on the wall. values [0..1]
	// 0 - left edge of the wall
	// 1 - right edge of the wall
	private float ratio;

	private float holeWidth;

	public int getTopResource() {
		return R.drawable.door_top;
	}


	public static final Creator<HoleInfo> CREATOR = new Creator<HoleInfo>() {
		@Override
		public HoleInfo createFromParcel(Parcel in) {
			return new HoleInfo(in);
		}

		@Override
		public HoleInfo[] newArray(int size) {
			return new HoleInfo[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	protected HoleInfo(Parcel in) {
		relativePosition = in.readParcelable(PointF.class.getClassLoader());
		centerPosition = in.readParcelable(PointF.class.getClassLoader());
		ratio = in.readFloat();
		holeWidth = in.readFloat();
	}

	/**
	 * relativePosition is assigned before getDoorDistance, because getDoorDistance reads it.
	 */
	public HoleInfo(PointF centerPosition, PointF relativePosition, PointF leftWallPoint,
					float width, float wallLength) {
		this.holeWidth = width;
		this.relativePosition = relativePosition;
		this.centerPosition = centerPosition;

		// update the door value ratio
		float doorDistance = getDoorDistance(leftWallPoint);
		ratio = calculateDoorRatio(leftWallPoint, width, doorDistance, wallLength);
	}

	public void updateWallRatio(PointF leftWallPoint, float size, float doorDistance, float wallLength) {
		this.ratio = calculateDoorRatio(leftWallPoint, size, doorDistance, wallLength);
	}

	/**
	 * Creates new PointF objects, so later changes to the source's points do not reach this copy.
	 */
	public HoleInfo(HoleInfo copy) {
		this.relativePosition = new PointF(copy.relativePosition.x, copy.relativePosition.y);
		this.centerPosition = new PointF(copy.centerPosition.x, copy.centerPosition.y);
		this.ratio = copy.ratio;
		this.holeWidth = copy.holeWidth;
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(relativePosition, 0);
		dest.writeParcelable(centerPosition, 0);
		dest.writeFloat(ratio);
		dest.writeFloat(holeWidth);
	}

	public float getHoleWidth() {
		return holeWidth;
	}

	public PointF getCenterPosition() {
		return centerPosition;
	}

	public PointF getRelativePosition() {
		return relativePosition;
	}

	public float getDoorDistance(PointF leftWallPoint) {
		return Utils.getDistance(leftWallPoint, relativePosition);
	}

	//  Calculate the door value ratio.
	public static float calculateDoorRatio(PointF leftWallPoint,
										   float doorLength, float doorDist, float wallLength) {
		return (doorDist - (doorLength / 2)) / (wallLength - doorLength);
	}

	/**
	 * Stores the given points as they are and leaves ratio unchanged; updateWallRatio recomputes
	 * it.
	 */
	public void updatePosition(PointF centerPosition, PointF relativePosition) {
		this.centerPosition = centerPosition;
		this.relativePosition = relativePosition;
	}

	/**
	 * Sorts ascending by ratio, so holes order from the left edge of the wall to the right.
	 */
	@Override
	public int compareTo(HoleInfo another) {
		return Float.compare(this.ratio, another.ratio);
	}
}
