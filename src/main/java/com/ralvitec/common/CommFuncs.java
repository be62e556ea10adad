/*
 * Byte-array helpers shaped like C string and memory routines, plus hex conversion, an MD5 digest
 * and charset decoding of byte ranges. Search and compare signal no match with -1. Every copy
 * writes from index 0 of its destination, so callers must size their arrays themselves.
 */
package com.ralvitec.common;

import java.security.MessageDigest;

/*
 * CommFuncs
 * 公共函数类
 */
public class CommFuncs {
	/**
	 * Tries each start position from offset up to string.length - str.length and returns the first
	 * full match; e.g. finding {2,3} in {1,2,3,2,3} from offset 2 returns 3.
	 */
	public static int strstr(byte [] string, byte [] str, int offset)
	{
		if (string.length < str.length) return -1;
		if (offset > (string.length - str.length)) return -1;
		int flags; 
		int i;
		for(i=offset; i<=(string.length-str.length); i++)
		{
			flags = 0;
			for(int j=0; j<str.length; j++)
			{
				if (string[i+j] != str[j]) {flags = 1;break;}
			}
			if (flags == 0) return i; 
		}
		return -1;
	}
	
	/**
	 * Gives 0 only when dest sits exactly at src[offset] and -1 otherwise; unlike C, it gives no
	 * ordering.
	 */
	public static int strncmp(byte [] src, byte [] dest, int offset)
	{
		if (src.length < dest.length) return -1;
		if (offset > (src.length - dest.length)) return -1;
		for(int j=0; j<dest.length; j++)
		{
			if (src[offset+j] != dest[j]) return -1;
		}
		return 0;
	}

	public static void memcpy(byte [] src, byte [] dest)
	{
		System.arraycopy(src, 0, dest, 0, src.length);
	}
	
	/**
	 * Bytes past src.length stay zero; a newLength below src.length makes arraycopy throw.
	 */
	public static byte [] realloc(byte [] src, int newLength)
	{
		byte [] dest = new byte[newLength];
		memcpy(src, dest);
	    return dest;
	}
	public static void memcpy(byte [] src, byte [] dest, int offset, int len)
	{
		System.arraycopy(src, offset, dest, 0, len);
	}
	
	public static void memmove(byte [] src, int offset, int len)
	{
		System.arraycopy(src, offset, src, 0, len);
	}

	// byte[] 转换为16进制字符串形式。如：10 转化成 0A
	public static String byte2hex(byte[] b) {
	    String res = "";
	    
	    for (int i = 0; i < b.length; i ++) {
	        // Masking with 0xFF makes -1 print as ff rather than ffffffff, and the leading 0 keeps
	        // two characters per byte.
	        String tmp = Integer.toHexString(b[i] & 0xFF);
	        if (tmp.length() == 1) {
	            res = res + "0" + tmp;
	        } else {
	            res = res + tmp;
	        }
	    }
	    return res.toUpperCase();
	}
	
	
	// 将16进制字符串转换为字节存储，如： 0A 转化为 10
	public static byte[] hex2byte(byte[] b){
	    byte[] res = new byte[b.length/2];

	    for(int i = 0; i < b.length; i += 2) {
	       String tmp = new String(b, i, 2);
	       res[i/2] = (byte) Integer.parseInt(tmp, 16);
	    }
	    return res;
	}
	
	public static byte [] md5Encrypt(byte[] bytes) {
		byte [] bs;
		try {
			//MessageDigest类用于为应用程序提供信息摘要算法的功能，如 MD5 或 SHA 算法。
			MessageDigest md = MessageDigest.getInstance("MD5");	
			//计算摘要
			md.update(bytes);	
			bs = md.digest();	
		} 	catch (Exception e) {
			// 控制台输出错误信息
			e.printStackTrace();
			//返回null
			bs = null;
		}
		return bs;
	}
	
	/**
	 * A bad range or charset is caught, and the method then returns an empty string.
	 */
	public static String gbkToUtf8(byte[] bytes, int offset, int len) {
		String str = "";
		try {
			str = new String(bytes, offset, len, "GBK");
			str = new String(str.getBytes("utf-8"), "utf-8");
		} catch (Exception e) {

		}
		return str;
	}

	public static String ungbkToUtf8(byte[] bytes, int offset, int len) {
		String str = "";
		try {
			str = new String(bytes, offset, len);
		} catch (Exception e) {

		}
		return str;
	}

	public static String utf8ToGbk(String s) {
		return s;
	}
	
}
