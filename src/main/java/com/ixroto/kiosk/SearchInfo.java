package com.ixroto.kiosk;

/**
 * One search result: the topic or rabbi row, with the lesson and folder it was linked to.
 */
public class SearchInfo
{
	public SearchTopicInfo searchTopicInfo;
	public FileInfo fileInfo = null;
	public FolderInfo folderInfo = null;

	public SearchInfo(SearchTopicInfo searchTopicInfo)
	{
		this.searchTopicInfo = searchTopicInfo;
	}
}
