/*
 * Message codes passed through handlers: 1 to 7 report errors and system events, 100 to 103 report
 * login and transaction results, and 200 reports a notice update.
 */
package com.ralvitec.packet;

public class MyMessage
{
	public final static int MY_MESSAGE_SYSTEMERROR = 1;
	public final static int MY_MESSAGE_MEMORYOUT = 2;
	public final static int MY_MESSAGE_SOFTERROR = 3;
	public final static int MY_MESSAGE_NETTIMEOUT = 4;
	public final static int MY_MESSAGE_SOFTUPGRADE = 5;
	public final static int MY_MESSAGE_SERVERUPGRADE = 6;
	public final static int MY_MESSAGE_OFFLINE = 7;
	
	public final static int MY_MESSAGE_LOGINOK = 100;
	public final static int MY_MESSAGE_PWDERROR = 101;
	public final static int MY_MESSAGE_TRANSACTION = 102;
	public final static int MY_MESSAGE_GUESTLOGINOK = 103;

	public final static int MY_MESSAGE_NOTICEUPDATE = 200;
	/**
	 * Sent by DownloadImgTask after a cycle decodes at least one image.
	 */
	public final static int MY_MESSAGE_DOWNLOADIMG = 300;
}
