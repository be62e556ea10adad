/*
 * Parses an INI-style file into named sections of name = value attributes, and loads or saves the
 * default account in it. readDefaultConfig fills the static userAccount and userPwd from the
 * section named default through Encrypt.desDecrypt. writeDefaultConfig overwrites the file with
 * those fields passed through Encrypt.desEncrypt. Both return 0 on success and -1 otherwise.
 */
package com.ralvitec.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/*
 * ConfigFile
 * 配置文件内容
 */
public class ConfigFile {
	/**
	 * JlhsApp reads these at startup, and its loginServer overwrites them.
	 */
	public static String userAccount = "";
	public static String userPwd = "";
		
	/**
	 * 读取配置文件
	 */
	public static ArrayList<ConfigList> readConfig(String filename) {
		ArrayList<ConfigList> arrayConfigList = new ArrayList<ConfigList>();
		ArrayList<ConfigAttribute> arrayConfigAttribute = null;
		File file = new File(filename);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			int lineNO = 0;
			while ((line = reader.readLine()) != null) {
				lineNO++;
				// Blank lines still advance lineNO, so lineNo matches the line's place in the
				// file.
				if (line.trim().length() > 0) { // 判断为非空行
					if (line.trim().startsWith("[")
							&& line.trim().endsWith("]")) {
						// 属性名行
						ConfigList configList = new ConfigList();
						// Later attribute lines go into the list of the latest header; "[ Default
						// ]" yields the name Default.
						arrayConfigAttribute = new ArrayList<ConfigAttribute>();

						configList.name = line.trim().substring(1,
								line.trim().length() - 1).trim();
						configList.arrayConfigAttribute = arrayConfigAttribute;
						arrayConfigList.add(configList);
					} else {
						// 属性内容
						String[] columns = line.split("=", 2);
						// The split limit of 2 keeps further = signs in the value, so "a = b=c"
						// gives a and b=c; lines without = are dropped.
						if (columns.length == 2) {
							ConfigAttribute configAttribute = new ConfigAttribute();
							configAttribute.name = columns[0].trim();
							configAttribute.value = columns[1].trim();
							configAttribute.lineNo = lineNO;
							arrayConfigAttribute.add(configAttribute);
						}
					}
				}
			}
		} catch (IOException e) {
			// 如果文件不存在则返回空列表
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// On an IOException, such as a missing file, whatever was parsed so far is returned.
		return arrayConfigList;
	}
	
	public static int readDefaultConfig() {
		int ret = -1;
		String file = "/mnt/sdcard/ralvitec/JlhsApp.cfg";
		ArrayList<ConfigList> arrayAConfigList = readConfig(file);
		// ret becomes 0 once any section exists, even without a default one; an empty userAccount
		// value returns -1 at once.
		if (arrayAConfigList.size() > 0) {
			for (int i=0; i<arrayAConfigList.size(); i++) {
				ConfigList configList = arrayAConfigList.get(i);
				if (configList.name.equalsIgnoreCase("default")) {
					for (int j=0; j<configList.arrayConfigAttribute.size(); j++) {
						ConfigAttribute configAttribute = configList.arrayConfigAttribute.get(j);
						if (configAttribute.name.equalsIgnoreCase("userAccount")) {
							// 用户编号
							if (configAttribute.value.length()== 0) return ret;
							userAccount = Encrypt.desDecrypt(configAttribute.value, "YOUR_DES_KEY");
						} else if (configAttribute.name.equalsIgnoreCase("userPwd")) {
							// 用户密码
							if (configAttribute.value.length() > 0) userPwd = Encrypt.desDecrypt(configAttribute.value, "YOUR_DES_KEY");
						}
					}
				}
			}
			// 读取缺省参数完成
			ret = 0;
		}
		return ret;
	}
	
	public static int writeDefaultConfig() {
		int ret = -1;
        try {  
        	String file = "/mnt/sdcard/ralvitec/JlhsApp.cfg";
            FileWriter writer = new FileWriter(file, false);  
            writer.write("[default]\n");
            // 写入缺省内容
            String value = Encrypt.desEncrypt(userAccount, "YOUR_DES_KEY");
            // A null or empty result leaves this line out of the file.
            if ((value != null) && (value.length() > 0)) {
            	writer.write("userAccount = "+value + "\n");
            }
            
            value = Encrypt.desEncrypt(userPwd, "YOUR_DES_KEY");
            if ((value != null) && (value.length() > 0)) {
            	writer.write("userPwd = "+value+"\n");
            }
            writer.write("\n");
            writer.close();  
            ret = 0;
        } catch (IOException e) {  
        	
        }  
		return ret;
	}
	
}
