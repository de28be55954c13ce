/*
 * A plain record of public lesson fields with no logic. The fixed serialVersionUID of 1 lets
 * stored bookmarks load again while the field set stays compatible.
 */
package com.ixroto.kiosk;

import java.io.Serializable;

/**
 * One lesson record. FileInfo parcels it field by field; bookmarks keep it with ObjectOutputStream.
 */
public class FileData implements Serializable
{
	static final long serialVersionUID = 1L;

	public int FileSizeVideo;
	public int FileLength;
	public int Position;
	public int FileSize;
	public int Order;
	public int TreeID;
	public int FileLengthVideo;
	public boolean Audio;
	public boolean IsLink;
	public boolean Video;
	public boolean HasContent;
	public boolean IsLocalFile;
	public boolean IsLiveFile;
	public boolean IsLiveArchiveFile;
	public boolean HD;
	public boolean Marker;
	public String RavID;
	public String Title;
	public String Name_English;
	public String FileName;
	public String Path;
	public String PathDesc;
	public String Name;
}
