/*
 * The playback position, in milliseconds, that triggers MoviePlayer's REACHED message, plus the
 * Unity object and method that receive it; clone copies fields shallowly.
 */
package com.torrono.movieplayer;

public class VideoEventProperties implements Cloneable {
	public int eventTime;
	public String objName;
	public String funcName;

	public VideoEventProperties(int eventTime, String name, String func) {
		this.eventTime = eventTime; 
		this.objName = name;
		this.funcName = func;
	}

	protected Object clone() throws java.lang.CloneNotSupportedException
	{
		return super.clone();
	}
}
