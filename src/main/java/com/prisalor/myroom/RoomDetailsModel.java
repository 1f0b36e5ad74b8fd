/*
 * Immutable row of three display strings; the constructor takes units before value, unlike the
 * row's display order.
 */
package com.prisalor.myroom;

/**
 * One row of ViewSummaryInformation: a name, its value and the value's units.
 */
public class RoomDetailsModel
{
	private String m_name;
	private String m_units;
	private String m_value;

	public RoomDetailsModel(String name, String units, String value)
	{
		m_name = name;
		m_units = units;
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	public String getUnits()
	{
		return m_units;
	}

	public String getValue()
	{
		return m_value;
	}
}
