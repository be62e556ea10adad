/*
 * Unit tests for the helper classes: hex conversion, byte search and comparison, MD5 and GBK
 * decoding in CommFuncs, the sectioned reader and the encrypted default account in ConfigFile, the
 * two time formats of GetSysTime, and URL prefixing in SystemPerm. The default account test writes
 * to a fixed path on /mnt/sdcard and deletes the file afterwards.
 */
package com.ralvitec.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvitec.packet.SystemPerm;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/** CommFuncs, ConfigFile with Encrypt, GetSysTime and SystemPerm. */
public class HelpersTest {
    @Test
    public void commFuncsHexSearchAndDigest() throws Exception {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F};
        // Each byte becomes two upper-case hex digits, and 0xFF gives FF with no sign extension,
        // while hex2byte on the next line also accepts lower case.
        assertEquals("0AFF007F", CommFuncs.byte2hex(bytes));
        assertArrayEquals(bytes, CommFuncs.hex2byte("0aff007f".getBytes()));
        // This is the standard MD5 digest of "abc".
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CommFuncs.byte2hex(CommFuncs.md5Encrypt("abc".getBytes())));

        byte[] text = "ab\r\n\r\ncd\r\n".getBytes();
        // strstr returns the first index at or after the start: in a,b,CR,LF,CR,LF,c,d,CR,LF the
        // search from 0 finds index 2, and the search from 5 skips to index 8.
        assertEquals(2, CommFuncs.strstr(text, "\r\n".getBytes(), 0));
        assertEquals(8, CommFuncs.strstr(text, "\r\n".getBytes(), 5));
        assertEquals(-1, CommFuncs.strstr(text, "x".getBytes(), 0));
        // strncmp returns 0 when the pattern matches at the given offset (c,d at 6) and -1 on a
        // mismatch.
        assertEquals(0, CommFuncs.strncmp(text, "cd".getBytes(), 6));
        assertEquals(-1, CommFuncs.strncmp(text, "zz".getBytes(), 0));
        // Each of the two characters takes two bytes in GBK, so a length of 4 covers both.
        assertEquals("学校", CommFuncs.gbkToUtf8("学校".getBytes("GBK"), 0, 4));
    }

    @Test
    public void readsConfigSections() throws Exception {
        File file = File.createTempFile("config", ".cfg");
        FileWriter writer = new FileWriter(file);
        writer.write("[default]\nuserAccount = a=b\nno value here\n\n[ Reserved ]\nkey=1\n");
        writer.close();
        ArrayList<ConfigList> lists = ConfigFile.readConfig(file.getPath());
        assertEquals(2, lists.size());
        assertEquals("default", lists.get(0).name);
        assertEquals(1, lists.get(0).arrayConfigAttribute.size());
        assertEquals("a=b", lists.get(0).arrayConfigAttribute.get(0).value);
        assertEquals(2, lists.get(0).arrayConfigAttribute.get(0).lineNo);
        assertEquals("Reserved", lists.get(1).name);
        file.delete();
        // A missing file gives an empty list rather than an exception.
        assertEquals(0, ConfigFile.readConfig(file.getPath()).size());
    }

    @Test
    public void savedAccountIsEncryptedAndReadBack() throws Exception {
        new File("/mnt/sdcard/ralvitec/").mkdirs();
        ConfigFile.userAccount = "张三zhangsan";
        ConfigFile.userPwd = "zs123456";
        // Both writeDefaultConfig and readDefaultConfig return 0 on success, and an account mixing
        // Chinese and ASCII characters comes back unchanged.
        assertEquals(0, ConfigFile.writeDefaultConfig());
        ConfigFile.userAccount = "";
        ConfigFile.userPwd = "";
        assertEquals(0, ConfigFile.readDefaultConfig());
        assertEquals("张三zhangsan", ConfigFile.userAccount);
        assertEquals("zs123456", ConfigFile.userPwd);

        // a value that is no cipher text reads as no account, and JlhsApp logs in as guest
        FileWriter writer = new FileWriter("/mnt/sdcard/ralvitec/JlhsApp.cfg");
        writer.write("[default]\nuserAccount = zhangsan\nuserPwd = 0A0B\n");
        writer.close();
        ConfigFile.readDefaultConfig();
        assertNull(ConfigFile.userAccount);
        assertNull(ConfigFile.userPwd);
        new File("/mnt/sdcard/ralvitec/JlhsApp.cfg").delete();
    }

    @Test
    public void sysTimeFormats() {
        assertTrue(GetSysTime.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // getTimeString returns 14 digits with no separators.
        assertTrue(GetSysTime.getTimeString().matches("\\d{14}"));
    }

    @Test
    public void systemPermPrefixesRelativePages() {
        SystemPerm.initSystemPerm();
        // A relative page gets the server prefix, an empty url stays empty, and an absolute
        // address added later is kept as given.
        assertEquals("http://server.example:8080/searchExamScore.jsp", SystemPerm.hashPerm.get("30001").url);
        assertEquals("", SystemPerm.hashPerm.get("30000").url);
        SystemPerm.addSystemPerm(1, "外部", "http://www.portal.example/a.jsp", "");
        assertEquals("http://www.portal.example/a.jsp", SystemPerm.hashPerm.get("1").url);
    }
}
