package com.calnera.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading DOM elements.
 */
public final class MxJAXPUtils
{
	/**
	 * Returns the text of the first element named name under parent, or null where there is none.
	 */
	public static String getElementValue(Element parent, String name)
	{
		NodeList l = parent.getElementsByTagName(name);
		if (l.getLength() == 0)
			return null;
		return l.item(0).getTextContent();
	}
}
