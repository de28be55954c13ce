/*
 * Stand-in for ksoap2 (org.ksoap2), which can't be had here: only the members this app calls.
 * An envelope holds the outgoing body (bodyOut) and, after HttpTransportSE.call, the element
 * the service put inside soap:Body (bodyIn).
 */
package org.ksoap2;

public class SoapEnvelope
{
	/** SOAP 1.1, the only version written. */
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version)
	{
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}
}
