/*
 * Collects the text of the item elements inside the string-array whose name attribute equals the
 * name given to the constructor. startElement and endElement toggle mArrayFound and mReadItemFlag,
 * and characters keeps text only while both are set. Whitespace between items and the items of
 * other arrays are therefore dropped.
 */
package com.gartalin.tvshell.weather;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLArrayParser extends DefaultHandler {
	private ArrayList<String> mValueArray;
	private boolean mArrayFound;
	private boolean mReadItemFlag;
	private String mQuestArrayName;

	/**
	 * For a string-array named cities holding items Oslo and Rome, constructing with cities makes
	 * getArrayString return Oslo and Rome.
	 */
	public XMLArrayParser(String item) {
		mValueArray = new ArrayList<String>();
		mArrayFound = false;
		mQuestArrayName = item;
	}

	/**
	 * Returns null, not an empty array, when nothing matched.
	 */
	public String[] getArrayString() {
		if (mValueArray.size() == 0)
			return null;

		return mValueArray.toArray(new String[mValueArray.size()]);
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		String value = new String(ch, start, length);
		if (mArrayFound) {
			if (mReadItemFlag) {
				// Each characters call inside an item adds its own entry, so text delivered in
				// several calls yields several entries.
				mValueArray.add(value);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,Attributes attrs) {
		if (localName.equals("")) {
			localName = qName;
		}
		if (localName.equals("string-array")) {
			String mName = attrs.getValue("name");
			if (mName.equals(mQuestArrayName)) {
				mArrayFound = true;
			}
		}
		if (localName.equals("item")) {
			mReadItemFlag = true;
		}	
	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		if (localName.equals("")) {
			localName = qName;
		}
		if (localName.equals("string-array")) {
			if (mArrayFound) {
				mArrayFound = false;
			}
		}
		if (localName.equals("item")) {
			if (mReadItemFlag) {
				mReadItemFlag = false;
			}
		}
	}
}
