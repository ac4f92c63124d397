/*
 * Turns a reply string into a DOM Document, giving null if it cannot be parsed, then reads the
 * text of the first element with a given tag under an element. A missing tag and empty text both
 * come back as "".
 */
package tr.brirovex.extras;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Parses the server's XML replies and reads tag values from them. */
public class XMLParser {

	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0)
			return "";
		String text = n.item(0).getTextContent();
		return text == null ? "" : text;
	}
}
