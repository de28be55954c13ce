package com.ixroto.kiosk;

import java.io.Serializable;
import java.util.Date;

/**
 * Where playback of a lesson stopped, kept by MyApp under the lesson's file name.
 */
public class RecentFileItem implements Serializable
{
	static final long serialVersionUID = 1L;

	public int Position;
	public Date LastSaved;
	public String DisplayName;
}
