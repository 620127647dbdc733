/*
 * Stand-in for the publisher's bfglib SDK, which no registry serves:
 * a named notification for the game.
 */
package com.bigfishgames.bfglib;

public class NSNotification
{
	final String mName;
	
	private NSNotification(String name)
	{
		mName = name;
	}
	
	public static NSNotification notificationWithName(String name, Object object)
	{
		return new NSNotification(name);
	}
}
