/*
 * Stand-in for ksoap2 (org.ksoap2), which can't be had here: only the members this app calls.
 * A reply element without child elements; toString gives its text ("" when empty).
 */
package org.ksoap2.serialization;

public class SoapPrimitive
{
	private final String value;

	public SoapPrimitive(String namespace, String name, String value)
	{
		this.value = value == null ? "" : value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
