package com.ixroto.kiosk;

import java.io.Serializable;

/**
 * One catalog folder. PathDesc is the descriptions from the root down, joined by "->".
 */
public class FolderData implements Serializable
{
	static final long serialVersionUID = 1L;

	public String PromptDesc;
	public String PromptDescEnglish;
	public String Prompt;
	public String Path;
	public String PathDesc;
	public int TreeID;
	public int ParentID;
	public int NumberOfLeaves;
	public int NumberOfLeavesVideo;
	public int Order;
	public boolean Video;
	public boolean IsLink;
	public boolean TreeEdge;
	public boolean Audio;
}
