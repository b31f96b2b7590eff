/*
 * Builds a DOM for the whole stream, then copies the trimmed text of selected child elements into
 * a map seeded with showBanner set to false.
 */
package com.example.MobilePhotokx.update;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the banner XML: direct children subtitle, showBanner, bannerImage and bannerText of any
 * root element. showBanner is always present ("false" unless the file says otherwise); the other
 * keys are present only when the file has them. Returns null when the stream cannot be parsed.
 */
public class ParseBannerXmlUtils {
	public static HashMap<String, String> parseXml(InputStream in){
		HashMap<String,String> mHashmap=new HashMap<String,String>();
		// Seeded first, so a file without showBanner still yields "false", and a file that has it
		// overwrites the value.
		mHashmap.put("showBanner", "false");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DTDs so no external entities get resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// A parser without that feature throws here; this branch then at least leaves entity
			// references unexpanded.
			dbf.setExpandEntityReferences(false);
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			Element root = doc.getDocumentElement();
			NodeList childNodes = root.getChildNodes();
			// Only the root's direct children are looked at; the same names deeper down are
			// ignored.
			for(int j=0;j<childNodes.getLength();j++){
				Node childNode = childNodes.item(j);
				if(childNode.getNodeType()==Node.ELEMENT_NODE){
					Element childElement = (Element)childNode;
					String name = childElement.getNodeName();
					if("subtitle".equals(name)||"showBanner".equals(name)
							||"bannerImage".equals(name)||"bannerText".equals(name)){
						// getTextContent joins all the text beneath the element. A repeated name
						// keeps the text of the last one.
						mHashmap.put(name,childElement.getTextContent().trim());
					}
				}
			}
			return mHashmap;

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a setup, parse or read error, and the seeded map is dropped.
		return null;

	}

}
