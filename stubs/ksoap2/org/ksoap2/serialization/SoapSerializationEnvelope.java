/*
 * Stand-in for ksoap2 (org.ksoap2), which can't be had here: only the members this app calls.
 * dotNet puts the request's parameters in the method's namespace, as ASP.NET services expect.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	public boolean dotNet;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	/**
	 * The first child of the response element (the method's ...Result), or null when the reply
	 * had no response element or it was empty.
	 */
	public Object getResponse()
	{
		if (!(bodyIn instanceof SoapObject))
			return null;
		SoapObject so = (SoapObject) bodyIn;
		return so.getPropertyCount() == 0 ? null : so.getProperty(0);
	}
}
