/*
 * Stand-in for ksoap2 (org.ksoap2), which can't be had here: only the members this app calls.
 * A request (namespace and method name, parameters added in order) or a reply element with child
 * elements, whose properties are those children in document order, named by their local names.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount()
	{
		return values.size();
	}

	public Object getProperty(int index)
	{
		if (index < 0 || index >= values.size())
			throw new ArrayIndexOutOfBoundsException("no property " + index + " in " + name + " (" + values.size() + " properties)");
		return values.get(index);
	}

	/** The first property with this name; a missing name throws a RuntimeException. */
	public Object getProperty(String name)
	{
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("no property " + name + " in " + this.name);
		return values.get(i);
	}

	public boolean hasProperty(String name)
	{
		return names.contains(name);
	}

	/** Fills the property's name and value. */
	public void getPropertyInfo(int index, PropertyInfo info)
	{
		info.value = getProperty(index);
		info.name = names.get(index);
	}
}
