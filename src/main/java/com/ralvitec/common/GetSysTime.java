/*
 * Gives the current local time either as formatted text or as a Calendar.
 */
package com.ralvitec.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * GetSysTime
 * 获取系统时间
 */
public class GetSysTime {
    /**
	 * 获取现在时间
	 * 
	 * @return 返回时间格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getTime() {
		Date now = new Date();
		// 可以方便地修改日期格式
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = dateFormat.format(now);
		return strCurTime;
	}
	
	/**
	 * 获取现在时间
	 * 
	 * @return 获取字符串格式yyyyMMddHHmmss
	 */
	public static String getTimeString() {
		Date now = new Date();
		// 可以方便地修改日期格式
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strCurTime = dateFormat.format(now);
		return strCurTime;
	}
	
	/**
	 * 获取现在时间
	 * 
	 * @return 当前时间的Calendar对象
	 */
	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}
    
}
