/*
 * Plain holder for a string plus an int offset and length.
 */
package com.ralvitec.common;

public class PacketString 
{
	public int offset = 0;
	public int len = 0;
	public String str = null;
}
