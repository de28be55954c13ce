package com.ixroto.kiosk;

import java.io.Serializable;

/**
 * A bookmarked folder or lesson; exactly one of the two is set.
 */
public class BookmarkItem implements Serializable
{
	static final long serialVersionUID = 1L;

	public FolderData folderData;
	public FileData fileData;

	public BookmarkItem(FolderData folderData, FileData fileData)
	{
		this.folderData = folderData;
		this.fileData = fileData;
	}
}
