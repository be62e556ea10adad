/*
 * One named section of a config file, with its attributes in file order.
 */
package com.ralvitec.common;

import java.util.ArrayList;

/*
 * ConfigList
 * 
 * 包括用户账号密码等信息
 */
public class ConfigList {
	public String name;
	public ArrayList<ConfigAttribute> arrayConfigAttribute;
}
