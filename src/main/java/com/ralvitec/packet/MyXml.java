/*
 * Parses a simple XML-like format from a byte array into a tree of MyXmlElement nodes, then looks
 * up nodes and attributes by name. parseMyXml reads the top-level elements into a list. For each
 * one, parseMyXmlElementName splits the opening tag into a name and space-separated attributes,
 * and parseMyXmlElement recurses into content that starts with '<'. Each node keeps offsets and
 * lengths into msg next to its decoded text, so msg must stay unchanged while those offsets are
 * used. The methods ending in Utf repeat the same steps but decode text with CommFuncs.ungbkToUtf8
 * instead of CommFuncs.gbkToUtf8. Results are 0 for success and 2 for a format error.
 */
package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.PacketString;

import java.util.ArrayList;

public class MyXml
{
	/**
	 * One attribute of an opening tag; value is the raw text after '=', quotes included, since
	 * quotes get no special handling.
	 */
	public class MyXmlElementAttr
	{
		public PacketString name = new PacketString();
		public PacketString value = new PacketString();
	}

	/**
	 * A parsed element. name and attrList come from the opening tag, and value holds everything
	 * between the opening and closing tags. childList is filled only when that content begins with
	 * '<'. attrList and childList stay null until a first entry is added.
	 */
	public class MyXmlElement
	{
		public PacketString name = new PacketString();
		public PacketString value = new PacketString();

		public ArrayList<MyXmlElementAttr> attrList = null;

		public MyXmlElement parent = null;
		public ArrayList<MyXmlElement> childList = null;
	}
	
	//ret: 0 ok, 2 format error
	public static int parseMyXmlElementName(byte[] msg, MyXmlElement xmlElem)
	{
		MyXmlElementAttr newXmlAttr = null;
		// The inner classes aren't static, so this instance exists only to be their enclosing
		// object.
		MyXml myXml = new MyXml();

		int tmpOffset = xmlElem.name.offset;
		int targetOffset = xmlElem.name.offset+xmlElem.name.len;
		// The name ends at the first space or at the end of the tag text, and name.len is narrowed
		// to match.
		while (tmpOffset < targetOffset)
		{
			if (msg[tmpOffset] == 0x20)
			{
				break;
			}
			tmpOffset++;
		}
		xmlElem.name.len = tmpOffset - xmlElem.name.offset;
		xmlElem.name.str = CommFuncs.gbkToUtf8(msg, xmlElem.name.offset, xmlElem.name.len);

		if (tmpOffset == targetOffset)
		{
			return 0;
		}

		tmpOffset++;
		// Each attribute is name=value, with the name running to '=' and the value running to the
		// next space. For "item id=5 type=a" the name is "item" and the attributes are id with
		// value "5" and type with value "a". A segment with no '=' returns 2. An extra space
		// becomes part of the next attribute name, so "item  id=5" yields the attribute name "
		// id".
		while (tmpOffset < targetOffset)
		{
			int runOffset = tmpOffset;
			while (tmpOffset < targetOffset)
			{
				if (msg[tmpOffset] == '=')
				{
					break;
				}
				tmpOffset++;
			}
			
			if (tmpOffset == targetOffset)
			{
				return 2;
			}

			newXmlAttr = myXml.new MyXmlElementAttr();

			if (xmlElem.attrList == null)
			{
				xmlElem.attrList = new ArrayList<MyXmlElementAttr>();
			}
			xmlElem.attrList.add(newXmlAttr);

			newXmlAttr.name.offset = runOffset;
			newXmlAttr.name.len = tmpOffset - runOffset;
			newXmlAttr.name.str = CommFuncs.gbkToUtf8(msg, newXmlAttr.name.offset, newXmlAttr.name.len);

			tmpOffset++;
			runOffset = tmpOffset;
			while (tmpOffset < targetOffset)
			{
				if (msg[tmpOffset] == 0x20)
				{
					break;
				}
				tmpOffset++;
			}

			newXmlAttr.value.offset = runOffset;
			newXmlAttr.value.len = tmpOffset - runOffset;
			newXmlAttr.value.str = CommFuncs.gbkToUtf8(msg, newXmlAttr.value.offset, newXmlAttr.value.len);
			
			if (tmpOffset == targetOffset)
			{
				return 0;
			}
			tmpOffset++;
		}

		return 0;
	}
	
	public static int parseMyXmlElement(byte[] msg, MyXmlElement newXmlElem)
	{
		MyXml myXml = new MyXml();

		int tmpOffset = newXmlElem.value.offset;
		int targetOffset = newXmlElem.value.offset+newXmlElem.value.len;
		// Empty content, or content that doesn't start with '<', is plain text and gets no
		// children.
		if (tmpOffset == targetOffset)
		{
			return 0;
		}
		if (msg[tmpOffset] != '<')
		{
			return 0;
		}

		MyXmlElement tmpXmlElem = null;
		// From here the content must be only a run of elements with nothing between them; any
		// other byte where a tag should start returns 2.
		while (tmpOffset < targetOffset)
		{
			if (msg[tmpOffset] != '<')
			{
				return 2;
			}

			tmpOffset++;
			int runOffset = tmpOffset;
			while (tmpOffset < targetOffset && msg[tmpOffset] != '>')
			{
				tmpOffset++;
			}

			if (tmpOffset >= targetOffset || msg[tmpOffset] != '>')
			{
				return 2;
			}

			tmpXmlElem = myXml.new MyXmlElement();
			// Children are added to childList before their tags are checked, so after a format
			// error the tree can hold partly filled nodes.
			tmpXmlElem.parent = newXmlElem;

			if (newXmlElem.childList == null)
			{
				newXmlElem.childList = new ArrayList<MyXmlElement>();
			}
			newXmlElem.childList.add(tmpXmlElem);

			tmpXmlElem.name.offset = runOffset;
			tmpXmlElem.name.len = tmpOffset - runOffset;

			int ret = parseMyXmlElementName(msg, tmpXmlElem);
			if (ret != 0)
			{
				return ret;
			}

			// The closing tag is the first "</name>" after the opening tag, found with
			// CommFuncs.strstr. A match at or past the end of the parent's content returns 2, so a
			// child must close inside its parent. An inner element with the same name would close
			// the outer one early.
			String tmpName = "</"+tmpXmlElem.name.str+">";
			tmpOffset++;
			int findOffset = CommFuncs.strstr(msg, tmpName.getBytes(), tmpOffset);
			if (findOffset < 0 || findOffset >= targetOffset)
			{
				return 2;
			}

			tmpXmlElem.value.offset = tmpOffset;
			tmpXmlElem.value.len = findOffset - tmpOffset;
			
			// Jumps past the closing tag. An element with empty content gets an empty string and
			// no recursion.
			tmpOffset = findOffset+tmpName.getBytes().length;
			if (tmpXmlElem.value.len <= 0)
			{
				tmpXmlElem.value.str = "";
				continue;
			}

			tmpXmlElem.value.str = CommFuncs.gbkToUtf8(msg, tmpXmlElem.value.offset, tmpXmlElem.value.len);
			ret = parseMyXmlElement(msg, tmpXmlElem);
			if (ret != 0)
			{
				return ret;
			}
		}

		return 0;
	}

	//ret: 0 ok, 2 format error
	public static int parseMyXml(byte[] msg, ArrayList<MyXmlElement> xmlList)
	{
		MyXmlElement xmlElem = null;
		MyXml myXml = new MyXml();
		
		int tmpOffset = 0;
		// The whole array is parsed, so any byte other than '<' between top-level elements, such
		// as a newline or space, returns 2.
		int targetOffset = msg.length;
		if (msg.length == 0)
		{
			return 0;
		}
		int runOffset;

		while (tmpOffset < targetOffset)
		{
			if (msg[tmpOffset] != '<')
			{
				return 2;
			}

			tmpOffset++;
			runOffset = tmpOffset;
			while (tmpOffset < targetOffset && msg[tmpOffset] != '>')
			{
				tmpOffset++;
			}

			if (tmpOffset >= targetOffset || msg[tmpOffset] != '>')
			{
				return 2;
			}

			xmlElem = myXml.new MyXmlElement();
			// The element is added to xmlList before its name is checked, so after a failure the
			// list can hold a partly filled element.
			xmlList.add(xmlElem);
			
			xmlElem.name.offset = runOffset;
			xmlElem.name.len = tmpOffset - runOffset;

			int ret = parseMyXmlElementName(msg, xmlElem);
			if (ret != 0)
			{
				return ret;
			}

			String tmpName = "</"+xmlElem.name.str+">";
			tmpOffset++;
			int findOffset = CommFuncs.strstr(msg, tmpName.getBytes(), tmpOffset);
			if (findOffset < 0 || findOffset >= targetOffset)
			{
				return 2;
			}

			xmlElem.value.offset = tmpOffset;
			xmlElem.value.len = findOffset - tmpOffset;

			tmpOffset = findOffset+tmpName.getBytes().length;
			if (xmlElem.value.len <= 0)
			{
				xmlElem.value.str = "";
				continue;
			}

			xmlElem.value.str = CommFuncs.gbkToUtf8(msg, xmlElem.value.offset, xmlElem.value.len);
			parseMyXmlElement(msg, xmlElem);
		}

		return 0;
	}
	
	/**
	 * Same steps as parseMyXmlElementName, except that the tag name and attribute text are decoded
	 * with CommFuncs.ungbkToUtf8.
	 */
	public static int parseMyXmlElementNameUtf(byte[] msg, MyXmlElement xmlElem)
	{
		MyXmlElementAttr newXmlAttr = null;
		MyXml myXml = new MyXml();

		int tmpOffset = xmlElem.name.offset;
		int targetOffset = xmlElem.name.offset+xmlElem.name.len;
		while (tmpOffset < targetOffset)
		{
			if (msg[tmpOffset] == 0x20)
			{
				break;
			}
			tmpOffset++;
		}
		xmlElem.name.len = tmpOffset - xmlElem.name.offset;
		xmlElem.name.str = CommFuncs.ungbkToUtf8(msg, xmlElem.name.offset, xmlElem.name.len);

		if (tmpOffset == targetOffset)
		{
			return 0;
		}

		tmpOffset++;
		while (tmpOffset < targetOffset)
		{
			int runOffset = tmpOffset;
			while (tmpOffset < targetOffset)
			{
				if (msg[tmpOffset] == '=')
				{
					break;
				}
				tmpOffset++;
			}
			
			if (tmpOffset == targetOffset)
			{
				return 2;
			}

			newXmlAttr = myXml.new MyXmlElementAttr();

			if (xmlElem.attrList == null)
			{
				xmlElem.attrList = new ArrayList<MyXmlElementAttr>();
			}
			xmlElem.attrList.add(newXmlAttr);

			newXmlAttr.name.offset = runOffset;
			newXmlAttr.name.len = tmpOffset - runOffset;
			newXmlAttr.name.str = CommFuncs.ungbkToUtf8(msg, newXmlAttr.name.offset, newXmlAttr.name.len);

			tmpOffset++;
			runOffset = tmpOffset;
			while (tmpOffset < targetOffset)
			{
				if (msg[tmpOffset] == 0x20)
				{
					break;
				}
				tmpOffset++;
			}

			newXmlAttr.value.offset = runOffset;
			newXmlAttr.value.len = tmpOffset - runOffset;
			newXmlAttr.value.str = CommFuncs.ungbkToUtf8(msg, newXmlAttr.value.offset, newXmlAttr.value.len);
			
			if (tmpOffset == targetOffset)
			{
				return 0;
			}
			tmpOffset++;
		}

		return 0;
	}
	
	/**
	 * Same steps as parseMyXmlElement, but recurses through parseMyXmlElementNameUtf and itself.
	 */
	public static int parseMyXmlElementUtf(byte[] msg, MyXmlElement newXmlElem)
	{
		MyXml myXml = new MyXml();

		int tmpOffset = newXmlElem.value.offset;
		int targetOffset = newXmlElem.value.offset+newXmlElem.value.len;
		if (tmpOffset == targetOffset)
		{
			return 0;
		}
		if (msg[tmpOffset] != '<')
		{
			return 0;
		}

		MyXmlElement tmpXmlElem = null;
		while (tmpOffset < targetOffset)
		{
			if (msg[tmpOffset] != '<')
			{
				return 2;
			}

			tmpOffset++;
			int runOffset = tmpOffset;
			while (tmpOffset < targetOffset && msg[tmpOffset] != '>')
			{
				tmpOffset++;
			}

			if (tmpOffset >= targetOffset || msg[tmpOffset] != '>')
			{
				return 2;
			}

			tmpXmlElem = myXml.new MyXmlElement();
			tmpXmlElem.parent = newXmlElem;

			if (newXmlElem.childList == null)
			{
				newXmlElem.childList = new ArrayList<MyXmlElement>();
			}
			newXmlElem.childList.add(tmpXmlElem);

			tmpXmlElem.name.offset = runOffset;
			tmpXmlElem.name.len = tmpOffset - runOffset;

			int ret = parseMyXmlElementNameUtf(msg, tmpXmlElem);
			if (ret != 0)
			{
				return ret;
			}

			String tmpName = "</"+tmpXmlElem.name.str+">";
			tmpOffset++;
			int findOffset = CommFuncs.strstr(msg, tmpName.getBytes(), tmpOffset);
			if (findOffset < 0 || findOffset >= targetOffset)
			{
				return 2;
			}

			tmpXmlElem.value.offset = tmpOffset;
			tmpXmlElem.value.len = findOffset - tmpOffset;
			
			tmpOffset = findOffset+tmpName.getBytes().length;
			if (tmpXmlElem.value.len <= 0)
			{
				tmpXmlElem.value.str = "";
				continue;
			}

			tmpXmlElem.value.str = CommFuncs.ungbkToUtf8(msg, tmpXmlElem.value.offset, tmpXmlElem.value.len);
			ret = parseMyXmlElementUtf(msg, tmpXmlElem);
			if (ret != 0)
			{
				return ret;
			}
		}

		return 0;
	}

	//ret: 0 ok, 2 format error
	public static int parseMyXmlUtf(byte[] msg, ArrayList<MyXmlElement> xmlList)
	{
		// Same top-level loop as parseMyXml, with names and values decoded by
		// CommFuncs.ungbkToUtf8.
		MyXmlElement xmlElem = null;
		MyXml myXml = new MyXml();
		
		int tmpOffset = 0;
		int targetOffset = msg.length;
		if (msg.length == 0)
		{
			return 0;
		}
		int runOffset;

		while (tmpOffset < targetOffset)
		{
			if (msg[tmpOffset] != '<')
			{
				return 2;
			}

			tmpOffset++;
			runOffset = tmpOffset;
			while (tmpOffset < targetOffset && msg[tmpOffset] != '>')
			{
				tmpOffset++;
			}

			if (tmpOffset >= targetOffset || msg[tmpOffset] != '>')
			{
				return 2;
			}

			xmlElem = myXml.new MyXmlElement();
			xmlList.add(xmlElem);
			
			xmlElem.name.offset = runOffset;
			xmlElem.name.len = tmpOffset - runOffset;

			int ret = parseMyXmlElementNameUtf(msg, xmlElem);
			if (ret != 0)
			{
				return ret;
			}

			String tmpName = "</"+xmlElem.name.str+">";
			tmpOffset++;
			int findOffset = CommFuncs.strstr(msg, tmpName.getBytes(), tmpOffset);
			if (findOffset < 0 || findOffset >= targetOffset)
			{
				return 2;
			}

			xmlElem.value.offset = tmpOffset;
			xmlElem.value.len = findOffset - tmpOffset;

			tmpOffset = findOffset+tmpName.getBytes().length;
			if (xmlElem.value.len <= 0)
			{
				xmlElem.value.str = "";
				continue;
			}

			xmlElem.value.str = CommFuncs.ungbkToUtf8(msg, xmlElem.value.offset, xmlElem.value.len);
			parseMyXmlElementUtf(msg, xmlElem);
		}

		return 0;
	}

	/**
	 * Returns the first attribute whose decoded name equals attrName, or null when there is none
	 * or attrList is null.
	 */
	public static MyXmlElementAttr getMyXmlElementAttr(MyXmlElement xmlElem, String attrName)
	{
		MyXmlElementAttr xmlAttr = null;

		if (xmlElem.attrList != null)
		{
			for (int i = 0; i < xmlElem.attrList.size(); i++)
			{
				xmlAttr = xmlElem.attrList.get(i);
				if (xmlAttr.name.str.equals(attrName))
				{
					return xmlAttr;
				}
			}
		}
		
		return null;
	}

	/**
	 * Searches only the given list, not the children of its elements; the first match wins.
	 */
	public static MyXmlElement getMyXmlElement(ArrayList<MyXmlElement> xmlList, String elemName)
	{
		MyXmlElement xmlElem = null;
		for (int i = 0; i < xmlList.size(); i++)
		{
			xmlElem = xmlList.get(i);
			if (xmlElem.name.str.equals(elemName))
			{
				return xmlElem;
			}
		}

		return null;
	}

	/**
	 * Looks only at direct children; deeper descendants aren't searched.
	 */
	public static MyXmlElement getMyXmlElementChild(MyXmlElement xmlElem, String elemName)
	{
		MyXmlElement childElem = null;

		if (xmlElem.childList != null)
		{
			for (int i = 0; i < xmlElem.childList.size(); i++)
			{
				childElem = xmlElem.childList.get(i);
				if (childElem.name.str.equals(elemName))
				{
					return childElem;
				}
			}
		}

		return null;
	}

	/**
	 * Clears child lists depth first, then the given list. The node objects are left as they are,
	 * including their parent links.
	 */
	public static void freeMyXml(ArrayList<MyXmlElement> xmlList)
	{
		MyXmlElement xmlElem = null;
		
		for (int i = 0; i < xmlList.size(); i++)
		{
			xmlElem = xmlList.get(i);
			if (xmlElem.childList != null)
			{
				freeMyXml(xmlElem.childList);
			}
		}

		xmlList.clear();

		return;
	}

	public static void printfMyXml(byte[] msg, ArrayList<MyXmlElement> xmlList)
	{
		MyXmlElement xmlElem = null;
		
		for (int i = 0; i < xmlList.size(); i++)
		{
			xmlElem = xmlList.get(i);
			if (xmlElem.childList != null)
			{
				printfMyXml(msg, xmlElem.childList);
			}
		}

		return;
	}
};
