/*
 * Builds a record of display names and folder and file data for a topic or a rabbi, either from a
 * ksoap2 response object or from a ready-made holder, and passes it between Android components as
 * a Parcelable. Both SOAP constructors walk every property of the response, match its name
 * case-insensitively, and store the primitive's text in the inner holder. The rabbi variant maps
 * its own field names onto the same slots. getRavName then picks a display name by language, with
 * fallbacks.
 */
package com.ixroto.kiosk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SearchTopicInfo implements Parcelable {
	public SearchTopicData data;

	/**
	 * This is a non-static inner class, so each instance belongs to an enclosing SearchTopicInfo;
	 * the parcel path writes its fields one by one rather than serializing it.
	 */
	public class SearchTopicData implements Serializable
	{
		static final long serialVersionUID = 1L;
		public String HebrewSearchName;
		public String EnglishSearchName;
		public String FileName;
		public String Folder;
		public String FolderDesc;
		public String PromptName;
	}

	public SearchTopicInfo (SoapObject aSoapObject, Context m) {
		data = new SearchTopicData ();
		// A null property leaves its field null, and the properties after it are still read.
		for (int i=0; i < aSoapObject.getPropertyCount (); i++)
		{
			SoapPrimitive p;
			PropertyInfo propertyInfo=new PropertyInfo();	
			aSoapObject.getPropertyInfo (i, propertyInfo);
			String propName = propertyInfo.getName ();
			// A property that is not a SoapPrimitive, such as a nested SoapObject, fails the cast
			// and is stored as null.
			try {	
				p = (SoapPrimitive)aSoapObject.getProperty (i);
			}
			catch (Exception e) {
				p = null;
			}

			// A name that matches no branch is ignored, and a repeated name overwrites the earlier
			// value.
			if (propName.compareToIgnoreCase ("HebrewSearchName") == 0) {
				// there is a name of the Topic
				data.HebrewSearchName = getSoapString (p);
			}

			else if (propName.compareToIgnoreCase ("EnglishSearchName") == 0) {
				// there is a name of the Topic
				data.EnglishSearchName = getSoapString (p);
			}
			else if (propName.compareToIgnoreCase ("Folder") == 0) {
				data.Folder = getSoapString (p); 
			}

			else if (propName.compareToIgnoreCase ("FolderDesc") == 0) {
				data.FolderDesc = getSoapString (p);
			}

			else if (propName.compareToIgnoreCase ("PromptName") == 0) { 
				data.PromptName = getSoapString (p);
			}

			else if (propName.compareToIgnoreCase ("FileName") == 0) { 
				data.FileName = getSoapString (p);
			}
		} // for
	}

	/**
	 * Keeps the given holder itself, so a change made through either reference is seen by both.
	 */
	public SearchTopicInfo (SearchTopicData aSearchData)
	{
		data = aSearchData;
	}

	/**
	 * Returns the primitive's text and passes null through, so a missing or non-primitive property
	 * becomes a null field.
	 */
	private String getSoapString (SoapPrimitive aPrimitive)
	{
		if (aPrimitive == null)
			return null;
		return aPrimitive.toString ();
	}

	/**
	 * When isRabbi is false, every field stays null.
	 */
	public SearchTopicInfo (SoapObject aSoapObject, Context m, boolean isRabbi) {
		data = new SearchTopicData ();
		// when isRabbi is false only an empty entry is created
		if (isRabbi) {
			// the only difference with the normal searchTopicInfo constructor is that the entries are rabbis
			for (int i=0; i < aSoapObject.getPropertyCount (); i++)
			{

				SoapPrimitive p;
				PropertyInfo propertyInfo=new PropertyInfo();	
				aSoapObject.getPropertyInfo (i, propertyInfo);
				String propName = propertyInfo.getName ();
				try {	
					p = (SoapPrimitive)aSoapObject.getProperty (i);
				}
				catch (Exception e) {
					p = null;
				}

				// Rabbi entries reuse the topic slots: the rabbi names go to the search-name
				// fields, and RavCode goes to PromptName, which getRavName falls back to.
				if (propName.compareToIgnoreCase ("HebrewRavName") == 0) {
					data.HebrewSearchName = getSoapString (p);
				}
	
				else if (propName.compareToIgnoreCase ("EnglishRavName") == 0) {
					data.EnglishSearchName = getSoapString (p);
				}
				else if (propName.compareToIgnoreCase ("Folder") == 0) {
					data.Folder = getSoapString (p);
				}
	
				else if (propName.compareToIgnoreCase ("FolderDesc") == 0) {
					data.FolderDesc = getSoapString (p);
				}
	
				else if (propName.compareToIgnoreCase ("RavCode") == 0) { 
					data.PromptName = getSoapString (p);
	
	
				}
			}
			// No rabbi property maps to FileName, so a rabbi entry never carries a file name.
			data.FileName = null;
		}
	}
	
	/**
	 * Returns the name in the requested language, then the other language, then PromptName,
	 * treating null and empty strings as missing. For example, with hebrew true, HebrewSearchName
	 * "" and EnglishSearchName "Ab", it returns "Ab". If both names are null, it returns
	 * PromptName, which for a rabbi holds the RavCode.
	 */
	public String getRavName(boolean hebrew) {
		String theName;
		if (hebrew) {
			if (data.HebrewSearchName != null && data.HebrewSearchName.length() != 0)  {
				theName = data.HebrewSearchName;
			}
			else if (data.EnglishSearchName != null && data.EnglishSearchName.length() != 0){
				theName = data.EnglishSearchName;
			}
			else {
				theName = data.PromptName;
			}
		}
		else {
			if (data.EnglishSearchName != null && data.EnglishSearchName.length() != 0) {
				theName = data.EnglishSearchName;
			}
			else if (data.HebrewSearchName != null && data.HebrewSearchName.length() != 0){
				theName = data.HebrewSearchName;
			}
			else {
				theName = data.PromptName;
			}
		}
	
	return theName;

	}
	
	/**
	 * Reads seven strings in the order writeToParcel writes them. Folder sits at the third and
	 * sixth positions, and the later read is the one kept. Reordering either method without the
	 * other shifts every later field.
	 */
	private SearchTopicInfo(Parcel in) {
        data = new SearchTopicData();
        data.HebrewSearchName = in.readString();
        data.EnglishSearchName = in.readString();
        data.Folder = in.readString();
        data.FileName = in.readString();
        data.FolderDesc = in.readString();
        data.Folder = in.readString();
        data.PromptName = in.readString();
	}

	/**
	 * Android calls this creator to rebuild single instances and arrays when a SearchTopicInfo is
	 * read back from a Parcel, for example from Intent extras.
	 */
	public static final Parcelable.Creator<SearchTopicInfo> CREATOR =
		    new Parcelable.Creator<SearchTopicInfo>() {
		        public SearchTopicInfo createFromParcel(Parcel in) {
		            return new SearchTopicInfo(in);
		        }

		        public SearchTopicInfo[] newArray(int size) {
		            return new SearchTopicInfo[size];
		        }
		    };


	@Override
	public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data.HebrewSearchName);
		dest.writeString(data.EnglishSearchName);
		dest.writeString(data.Folder);
		dest.writeString(data.FileName);
		dest.writeString(data.FolderDesc);
		dest.writeString(data.Folder);
		dest.writeString(data.PromptName);
	}
}
