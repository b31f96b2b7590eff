/*
 * Parses a version-update XML document into a flat string map. Only direct element children of the
 * root are checked, and five names are recognized: versionCode, versionName, downLoadUrl (stored
 * under the key "Url"), important and description. Other elements are ignored, and a repeated
 * element overwrites the earlier one. Returns null when the builder cannot be created, the XML is
 * malformed or the stream fails.
 */
package com.example.MobilePhotokx.update;

import android.util.Log;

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

public class ParseXmlUtils {
	public static HashMap<String, String> parseXml(InputStream in){
		HashMap<String,String> mHashmap=new HashMap<String,String>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DTDs so no external entities get resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Fallback for parsers that do not support the disallow feature: entity references are
			// left unexpanded instead of the whole DTD being refused.
			dbf.setExpandEntityReferences(false);
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			Element root = doc.getDocumentElement();
			NodeList childNodes = root.getChildNodes();
			for(int j=0;j<childNodes.getLength();j++){
				Node childNode = childNodes.item(j);
				if(childNode.getNodeType()==Node.ELEMENT_NODE){
					Element childElement = (Element)childNode;
					if("versionCode".equals(childElement.getNodeName())){
						// Takes only the first child node's value, so the element must start with
						// plain text; e.g. <versionCode>12</versionCode> stores "12".
						mHashmap.put("versionCode",childElement.getFirstChild().getNodeValue());
					}else if("versionName".equals(childElement.getNodeName())){
						mHashmap.put("versionName",childElement.getFirstChild().getNodeValue());
					}else if("downLoadUrl".equals(childElement.getNodeName())){
						mHashmap.put("Url",childElement.getFirstChild().getNodeValue());
					}else if("important".equals(childElement.getNodeName())){
						mHashmap.put("important",childElement.getFirstChild().getNodeValue());
					}else if("description".equals(childElement.getNodeName())){
						String des="";
						// getElementsByTagName searches all descendants, so nested item elements
						// count too. Each item's text is added after a newline, giving e.g.
						// "\nfirst\nsecond" with a leading newline.
						NodeList secondList=childElement.getElementsByTagName("item");
						int length=secondList.getLength();
						Log.e("version+node", length+"");
						for(int i=0;i<length;i++){
							Element element=(Element)secondList.item(i);
							Log.e("version", element.getFirstChild().getNodeValue());
							des=des+"\n"+element.getFirstChild().getNodeValue();
						}
						mHashmap.put("description", des);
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
		return null;

	}

}
