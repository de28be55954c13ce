/*
 * Wraps ksoap2 calls to one fixed .NET ASMX endpoint. A caller first sets the method name, which
 * relaxes StrictMode and builds the request. It then adds string parameters and calls one of the
 * Call methods, which cast the envelope's response to the expected shape. Every failure ends in a
 * null return; networkError tells an I/O failure apart from the other nulls.
 */
package com.ixroto.kiosk;

import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebService {

	/**
	 * Web service.
	 * Usage sample:
	 *  SoapPrimitive soapPrimitive;
    		WebService ws = new WebService ();
    		ws.setMethodName ("GetStringOfOwnerName");
    		ws.addParameter ("OwnerId", "1");
    		
    		soapPrimitive = ws.CallSoapPrimitiveWebService ();
	 */
	
	private SoapObject request;
	/**
	 * Starts as the namespace, and setMethodName appends the method name. setMethodName should
	 * therefore run once per instance, since a second call appends again, giving the namespace
	 * plus "A" plus "B".
	 */
	private String SOAP_ACTION = "http://svc.lecture-kiosk.example/";
	private String METHOD_NAME = "";
	/** Set when the service could not be reached, so callers can tell it from an empty reply. */
	public boolean networkError = false;
	private static final String NAMESPACE = "http://svc.lecture-kiosk.example/";
	private static final String URL = "http://api.lecture-kiosk.example/WebSrv/iPhoneServices.asmx";
	
	/**
	 * Must run before addParameter, which uses the request built here and would throw on a null
	 * request.
	 */
	public void setMethodName (String functionName) {
		// Workaround - otherwise the call to the web service is blocked
		// android.os.NetworkOnMainThreadException
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
			    Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		
		METHOD_NAME = functionName;
		SOAP_ACTION += functionName;
		request = new SoapObject(NAMESPACE, METHOD_NAME);
	}
	 
	public void addParameter (String parameterName, String parmeterValue) {
		request.addProperty(parameterName, parmeterValue);
	}
	
	public SoapPrimitive CallSoapPrimitiveWebService () 
	{
        try{
            // If CallWebServiceResponse returns null, getResponse throws a NullPointerException,
            // and the catch turns it into a null result; a reply of another type fails the cast
            // the same way.
            return (SoapPrimitive)CallWebServiceResponse().getResponse();
        } 
        catch (Exception e) { 
        	Log.i("websrv", "General exception: " + e.getMessage());
            return null;
        }
	}
	
	public SoapObject CallSoapObjectWebService () 
	{
        try{
            return (SoapObject)CallWebServiceResponse().getResponse();
        } 
        catch (Exception e) { 
        	Log.i("websrv", "General exception: " + e.getMessage());
            return null;
        }
	}
	
	public SoapObject CallDataSetWebService ()
	{
        try{
        	SoapObject soapObject = (SoapObject)CallWebServiceResponse().getResponse();

        	if (soapObject == null) // No results
        		return null;
        	
        	// Skip the first element and take the second one
        	soapObject = (SoapObject) soapObject.getProperty(1);
        	
        	if (soapObject == null)
        		return null;
        	
        	// Takes the second property of the reply, then the first property of that. A reply
        	// with too few properties throws, and the catch returns null.
        	return (SoapObject) soapObject.getProperty(0);
        } 
        catch (Exception e) { 
        	Log.i("websrv", "General exception: " + e.getMessage());
            return null;
        }
	}
	
    public SoapSerializationEnvelope CallWebServiceResponse () {
        try{
        	SoapSerializationEnvelope envelope = 
        			new SoapSerializationEnvelope(SoapEnvelope.VER11);

        	envelope.setOutputSoapObject(request);

        	envelope.bodyOut = request;
        	// Selects the .NET-style encoding that ksoap2 provides for ASMX services.
        	envelope.dotNet = true;

        	HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        	// Blocks until the reply arrives. An IOException sets networkError, while an
        	// ArrayIndexOutOfBoundsException is treated as an empty reply and leaves networkError
        	// unset.
        	androidHttpTransport.call(SOAP_ACTION, envelope);
  
            return envelope;
        } 
        catch (ArrayIndexOutOfBoundsException e) {} // No response
        catch (IOException e) { networkError = true; } // No Internet
        catch (XmlPullParserException e) { 
        	Log.i("websrv", "General exception: " + e.getMessage());
        	return null;
        }
        catch (Exception e) { 
        	Log.i("websrv", "General exception: " + e.getMessage());
            return null;
        }
        
        // Reached only through the two catches above that do not return by themselves.
        return null;
	}
}
