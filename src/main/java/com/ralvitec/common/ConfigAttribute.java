package com.ralvitec.common;

/*
 * ConfigAttribute
 * 
 * 文件格式:
 * 
 * [名字]
 * 属性名 = 属性值
 * 
 * 例如
 * [Default]
 * 用户 = 2341234
 * 密码 = 1234123
 * 
 * [Reserved]
 * ....
 */
public class ConfigAttribute {
	public String name;	 // 属性名
	public String value; // 属性值
	public int lineNo;	 // 行号
}
