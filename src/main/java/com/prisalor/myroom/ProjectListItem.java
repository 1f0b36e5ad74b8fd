/*
 * Carries one project entry between components as a Parcelable. writeToParcel writes the four
 * strings in the order name, owner, url, permission id, and the Parcel constructor reads them back
 * in that same order, so the two must change together.
 */
package com.prisalor.myroom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved project: its name, and for a remote project its owner, url and permission id (null for a
 * local one).
 */
public class ProjectListItem implements Parcelable
{
	private String projectName;
	private String owner;
	private String url;
	private String permissionId;

	public ProjectListItem(String projectName, String owner, String url, String permissionId)
	{
		this.projectName = projectName;
		this.owner = owner;
		this.url = url;
		this.permissionId = permissionId;
	}

	/**
	 * Copies the four references; Strings are immutable, so the copy shares nothing that can
	 * change.
	 */
	public ProjectListItem(ProjectListItem item)
	{
		this(item.projectName, item.owner, item.url, item.permissionId);
	}

	protected ProjectListItem(Parcel in)
	{
		// Reads in the order writeToParcel writes; a null string comes back as null.
		this(in.readString(), in.readString(), in.readString(), in.readString());
	}

	public String getProjectName()
	{
		return projectName;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getUrl()
	{
		return url;
	}

	public String getPermissionId()
	{
		return permissionId;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors among the fields, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(projectName);
		dest.writeString(owner);
		dest.writeString(url);
		dest.writeString(permissionId);
	}

	public static final Parcelable.Creator<ProjectListItem> CREATOR = new Parcelable.Creator<ProjectListItem>()
	{
		public ProjectListItem createFromParcel(Parcel in)
		{
			return new ProjectListItem(in);
		}

		public ProjectListItem[] newArray(int size)
		{
			return new ProjectListItem[size];
		}
	};
}
