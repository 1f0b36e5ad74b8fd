/*
 * Plain mutable row state with public fields; m_checked starts false and the strings start null
 * until the adapter sets them.
 */
package com.prisalor.myroom;

/**
 * Row model of LoadProjectAdapter: a project's fields and whether its radio button is checked.
 */
public class ProjectListModel
{
	public String m_projectName;
	public String m_owner;
	public String m_url;
	public String m_permissionId;
	public boolean m_checked;
}
