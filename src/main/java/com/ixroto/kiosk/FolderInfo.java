/*
 * Holds one folder of the browse tree as a FolderData, built from a local database cursor, a SOAP
 * response or an existing FolderData. GetPromptDesc picks the display name by language, with
 * fallbacks. CreateIntent turns a tapped folder into the intent for the next screen: a file list
 * at a tree edge, otherwise another folder list one level deeper. The cursor and SOAP constructors
 * set Audio to true regardless of input.
 */
package com.ixroto.kiosk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class FolderInfo {
	
	private Context ctx;
	private Boolean useHebrew = false;
	
	/**
	 * Reads Z-prefixed columns from the cursor's current row, and an integer flag counts as true
	 * only when it is exactly 1. data is already a new FolderData here, because field initializers
	 * run before the constructor body. ct's application context must be MyApp.
	 */
	public FolderInfo(Cursor cs, Context ct) {
		data.PromptDesc = cs.getString(cs.getColumnIndex("ZPROMPTDESC"));
		data.PromptDescEnglish = cs.getString(cs.getColumnIndex("ZPROMPTDESCENGLISH"));
		data.Prompt = cs.getString(cs.getColumnIndex("ZPROMPT"));
		data.Path = cs.getString(cs.getColumnIndex("ZPATH"));
		data.TreeID = cs.getInt(cs.getColumnIndex("ZTREEID"));
		data.ParentID = cs.getInt(cs.getColumnIndex("ZPARENTID"));
		data.NumberOfLeaves = cs.getInt(cs.getColumnIndex("ZNUMBEROFLEAVES"));
		data.NumberOfLeavesVideo = cs.getInt(cs.getColumnIndex("ZNUMBEROFLEAVESVIDEO"));
		data.Order = cs.getInt(cs.getColumnIndex("ZORDER"));
		data.Video = cs.getInt(cs.getColumnIndex("ZVIDEO")) == 1;
		data.IsLink = cs.getInt(cs.getColumnIndex("ZISLINK")) == 1;
		data.TreeEdge = cs.getInt(cs.getColumnIndex("ZTREEEDGE")) == 1;
		data.Audio = true;
		ctx = ct;
        useHebrew = ((MyApp)ctx.getApplicationContext()).UseHebrew();
	}
	/**
	 * Keeps the given FolderData itself rather than a copy, takes the language flag directly and
	 * leaves ctx null.
	 */
	public FolderInfo(FolderData data, boolean useHebrew) {
		this.data = data;
		this.useHebrew = useHebrew;
	}
	/**
	 * PromptDesc is the only optional property; the rest are read by name. The first failure, such
	 * as a non-primitive value or an unparsable number, ends the try, so later fields keep their
	 * defaults and useHebrew stays false.
	 */
	public FolderInfo(SoapObject so, Context ct) {
		try {
			data.TreeID = Integer.parseInt(((SoapPrimitive)so.getProperty("TreeID")).toString());
			
			if (so.hasProperty("PromptDesc")) {
				data.PromptDesc = ((SoapPrimitive)so.getProperty("PromptDesc")).toString();
			}
			data.PromptDescEnglish = ((SoapPrimitive)so.getProperty("PromptDescEnglish")).toString();
			data.Prompt = ((SoapPrimitive)so.getProperty("Prompt")).toString();
			data.Path = ((SoapPrimitive)so.getProperty("Path")).toString();
			data.TreeID = Integer.parseInt(((SoapPrimitive)so.getProperty("TreeID")).toString());
			data.ParentID = Integer.parseInt(((SoapPrimitive)so.getProperty("ParentID")).toString());
			data.NumberOfLeaves = Integer.parseInt(((SoapPrimitive)so.getProperty("NumberOfLeaves")).toString());
			data.NumberOfLeavesVideo = Integer.parseInt(((SoapPrimitive)so.getProperty("NumberOfLeavesVideo")).toString());
			data.Order = Integer.parseInt(((SoapPrimitive)so.getProperty("Order")).toString());
			data.Video = getBoolValue((SoapPrimitive)so.getProperty("Video"));
			data.IsLink = getBoolValue((SoapPrimitive)so.getProperty("IsLink"));
			data.TreeEdge = getBoolValue((SoapPrimitive)so.getProperty("TreeEdge"));
			data.Audio = true;
			ctx = ct;
            useHebrew = ((MyApp)ctx.getApplicationContext()).UseHebrew();
		}
		catch(Exception ex) {
			// TODO: don't throw away exception
		}
	}
	private boolean getBoolValue(SoapPrimitive sp) {
		return sp.toString().compareToIgnoreCase("True")==0;
	}
	public String GetPromptDesc() {
		return GetPromptDesc(data, this.useHebrew);
	}	
	
	/**
	 * A tree-edge folder opens FileBrowser with its path so that screen lists the folder's files.
	 * Any other folder opens FolderBrowser keyed by this folder's TreeID, with Level set to
	 * m_Level + 1. Both intents carry the localized title.
	 */
	public Intent CreateIntent(View view, int m_Level) {
		Intent intent = null;
        if (data.TreeEdge) {
        	// last level
            intent = new Intent(view.getContext(), FileBrowser.class);
            intent.putExtra("ParentPath", data.Path);
            intent.putExtra("ParentPathDesc", data.PathDesc);
            intent.putExtra("Title", this.GetPromptDesc());
        }
        else {
        	// intermediate level
            intent = new Intent(view.getContext(), FolderBrowser.class);
            intent.putExtra("ParentID", data.TreeID);
            intent.putExtra("Level", m_Level+1);
            intent.putExtra("ParentPathDesc", data.PathDesc);
            intent.putExtra("Title", this.GetPromptDesc());
            intent.putExtra("Path", data.Path);
        }
        return intent;
	}
	/**
	 * Hebrew prefers PromptDesc, then PromptDescEnglish, and English tries them in the reverse
	 * order. An entry counts only if it is non-null and non-empty, and Prompt, which may itself be
	 * null, is the last resort. For example, in English with PromptDescEnglish empty and
	 * PromptDesc set, PromptDesc is shown.
	 */
	public static String GetPromptDesc(FolderData data, Boolean useHebrew) {
		String display = "";
		try {
			if (useHebrew) {
				if (data.PromptDesc != null && !data.PromptDesc.equalsIgnoreCase(""))
					display = data.PromptDesc;
				else if (data.PromptDescEnglish != null && !data.PromptDescEnglish.equalsIgnoreCase(""))
					display = data.PromptDescEnglish;
				else
					display = data.Prompt;
			}
			else {
				if (data.PromptDescEnglish != null && !data.PromptDescEnglish.equalsIgnoreCase(""))
					display = data.PromptDescEnglish;
				else if (data.PromptDesc != null && !data.PromptDesc.equalsIgnoreCase(""))
					display = data.PromptDesc;
				else
					display = data.Prompt;
			}
		} 
		catch(Exception ex) {
			display = "";
		}
		return display;
	}		
	
	// member variables
	public FolderData data = new FolderData();	
	
}
