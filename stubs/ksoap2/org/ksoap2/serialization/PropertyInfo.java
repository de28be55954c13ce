/*
 * Stand-in for ksoap2 (org.ksoap2), which can't be had here: only the members this app calls.
 * Filled by SoapObject.getPropertyInfo.
 */
package org.ksoap2.serialization;

public class PropertyInfo
{
	public String name;
	public Object value;

	public PropertyInfo()
	{
	}

	public String getName()
	{
		return name;
	}
}
