/*
 * A HoleInfo subtype that supplies the door-top drawable and otherwise defers to HoleInfo's
 * constructors for direct values, Parcel reading and copying. CREATOR lets Android rebuild
 * DoorInfo objects and arrays from a Parcel.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.prisalor.myroom.R;

public class DoorInfo extends HoleInfo {
	
	/**
	 * Android's Parcelable contract needs this public static field; it passes the Parcel to the
	 * Parcel constructor, which leaves the reading to HoleInfo.
	 */
	public static final Parcelable.Creator<DoorInfo> CREATOR = new Parcelable.Creator<DoorInfo>() {
		@Override
		public DoorInfo createFromParcel(Parcel in) {
			return new DoorInfo(in);
		}

		@Override
		public DoorInfo[] newArray(int size) {
			return new DoorInfo[size];
		}
	};

    @Override
    public int getTopResource() {
        return R.drawable.door_top;
    }

    public DoorInfo(PointF centerPosition, PointF relativePosition, PointF leftWallPoint, float size, float wallLength) {
		super(centerPosition, relativePosition, leftWallPoint, size, wallLength);
		}
	
	public DoorInfo(Parcel in){
		super(in);
	}
	
	public DoorInfo(DoorInfo copy){
		super(copy);
	}

	}
