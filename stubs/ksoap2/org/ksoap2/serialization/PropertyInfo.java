/*
 * Stand-in for ksoap2 (org.ksoap2), which can't be had here: only the members this app calls.
 * Filled by SoapObject.getPropertyInfo.
 */
package org.ksoap2.serialization;

public class PropertyInfo
{
	public String name;
	public String namespace;
	public Object value;

	public PropertyInfo()
	{
	}

	public String getName()
	{
		return name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return name + " : " + value;
	}
}
