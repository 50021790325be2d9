package de.renlalia.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
	/**
	 * Returns null for a null root; otherwise the direct element children with exactly this name,
	 * in document order, possibly empty.
	 */
	public static List<Node> getElementsByName(Node aRootElement, String aName) {
		List<Node> nodes = null;
		
		if (aRootElement != null) {
			nodes = new ArrayList<Node>();
			Node childNode = aRootElement.getFirstChild();
			while (childNode != null) {
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {	
					if (childNode.getNodeName().equals(aName)) {
						nodes.add(childNode);
					}
				}
				childNode = childNode.getNextSibling();
			}
		}
			
		return nodes;
	}
	
	/**
	 * Direct element children only, in document order; aNode must not be null.
	 */
	public static List<Node> getNodeElements(Node aNode) {
		List<Node> result = new ArrayList<Node>();
		NodeList nodeList = aNode.getChildNodes();
		
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				result.add(node);
			}
		}
		
		return result;
	}
	
	public static Node getNodeElementByName(Node aNodeElement, String aName) {
		Node result = null;
		List<Node> childNodes = XMLUtils.getNodeElements(aNodeElement);
		Iterator<Node> iterator = childNodes.iterator();
		while (iterator.hasNext()) {
			Node child = iterator.next();
			if (child.getNodeName().equals(aName)) {
				result = child;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Null for a null node or one without children; otherwise the values of all direct children
	 * joined, e.g. text "12" gives "12".
	 */
	public static String getStringFromNodeValue(Node aNodeElement) {
		String result = "";
		if (aNodeElement == null) {
			return null;
		}
		NodeList nodes = aNodeElement.getChildNodes();
		
		if ((nodes != null) && (nodes.getLength() > 0)) {		
			for (int i=0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				result += node.getNodeValue();
			}
		}
		else {
			result = null;
		}
		
		return result;
	}
	
	public static int getIntFromNodeValue(Node aNodeElement) {
		// Gives -1 when there is no text; text that is not a number throws NumberFormatException.
		int result = -1;
		String nodeText = getStringFromNodeValue(aNodeElement);
		
		if (nodeText != null) {
			result = Integer.valueOf(nodeText);
		}
		
		return result;
	}
	
	public static int getLongFromNodeValue(Node aNodeElement) {
		int result = -1;
		String nodeText = getStringFromNodeValue(aNodeElement);
		
		if (nodeText != null) {
			// Parses as long and keeps the low 32 bits, so 4294967297 yields 1.
			result = Long.valueOf(nodeText).intValue();
		}
		
		return result;
	}
	
	
	public static float getFloatFromNodeValue(Node aNodeElement) {
		// Float.valueOf throws when the node has no text.
		return Float.valueOf(getStringFromNodeValue(aNodeElement));
	}
	
	public static boolean getBooleanFromNodeValue(Node aNodeElement) {
		// Only a case-insensitive "true" gives true; missing text gives false.
		return Boolean.valueOf(getStringFromNodeValue(aNodeElement));
	}
	
	public static String getStringFromNodeAttribute(Node aNodeElement, String aAttributeName) {
		String result = null;
		NamedNodeMap attributes = aNodeElement.getAttributes();
		if ((attributes != null) && (attributes.getNamedItem(aAttributeName) != null)) {
			result = attributes.getNamedItem(aAttributeName).getNodeValue();
		}
		
		return result;
	}
	
	public static int getIntFromNodeAttribute(Node aNodeElement, String aAttributeName) {
		// A missing attribute gives 0, so it cannot be told apart from an explicit 0.
		int result = 0;
		String attributeString = getStringFromNodeAttribute(aNodeElement, aAttributeName);
		
		if (attributeString != null) {
			result = Integer.valueOf(attributeString);
		}
		
		return result;
	}
	
	public static long getLongFromNodeAttribute(Node aNodeElement, String aAttributeName) {
		long result = 0;
		String attributeString = getStringFromNodeAttribute(aNodeElement, aAttributeName);
		
		if (attributeString != null) {
			result = Long.valueOf(attributeString);
		}
		
		return result;
	}
	
	public static boolean getBooleanFromNodeAttribute(Node aNodeElement, String aAttributeName) {
		// A missing attribute or any text other than a case-insensitive "true" gives false.
		boolean result = false;
		String text = getStringFromNodeAttribute(aNodeElement, aAttributeName);
		
		if (text != null) {
			if (text.equalsIgnoreCase("true"))
				result = true;
		}
		
		return result;
	}
	
	public static boolean isElementAvailable(Element aElement, String aName) {
		boolean result = false;
		
		// Searches all descendants, not just children, and checks only the first match, which must
		// start with a node that has a value, such as text.
		NodeList nl = aElement.getElementsByTagName(aName);
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element)nl.item(0);
			if (el.getFirstChild() != null) {
				if (el.getFirstChild().getNodeValue() != null) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a textual representation of an XML element.
	 *
	 * @param  aElement a element object to extract the data from.
	 * @param  aName the name of the desired element.
	 * @return the element's value or null if not existent.
	 */
	public static String getTextValue(Element aElement, String aName) {
		String result = null;
		
		if (isElementAvailable(aElement, aName)) {
			NodeList nl = aElement.getElementsByTagName(aName);
			if (nl != null && nl.getLength() > 0) {
				Element el = (Element)nl.item(0);
				result = el.getFirstChild().getNodeValue();
			}
			result = result.trim();
		}
		
		return result;
	}
	
	/**
	 * Returns a textual representation of an XML element.
	 *
	 * @param  aNode a node object to extract the data from.
	 * @param  aName the name of the desired element.
	 * @return the element's value or null if not existent.
	 */
	public static String getTextValue(Node aNode, String aName) {
		return getTextValue((Element)aNode, aName);
	}
	
	/**
	 * Returns an integer value of an XML element.
	 *
	 * @param  aElement a element object to extract the data from.
	 * @param  aName the name of the desired element.
	 * @return the element's value or null if not existent.
	 */
	public static Integer getIntegerValue(Element aElement, String aName) {
		Integer result = null;
		
		if (isElementAvailable(aElement, aName)) {
			result = Integer.valueOf(getTextValue(aElement, aName));
		}
		
		return result;
	}	
	
	/**
	 * Returns an long value of an XML element.
	 *
	 * @param  aElement a element object to extract the data from.
	 * @param  aName the name of the desired element.
	 * @return the element's value or null if not existent.
	 */
	public static Long getLongValue(Element aElement, String aName) {
		Long result = null;
		
		if (isElementAvailable(aElement, aName)) {
			result = Long.valueOf(getTextValue(aElement, aName));
		}
		
		return result;
	}	
	
	/**
	 * Returns an boolean value of an XML element.
	 *
	 * @param  aElement a element object to extract the data from.
	 * @param  aName the name of the desired element.
	 * @return the element's value or null if not existent.
	 */
	public static Boolean getBooleanValue(Element aElement, String aName) {
		Boolean result = null;
		
		if (isElementAvailable(aElement, aName)) {
			result = Boolean.valueOf(getTextValue(aElement, aName));
		}
		
		return result;
	}
	
	/**
	 * Matches the first direct child whose name ends with aName, so a prefixed name such as
	 * "ns:scripts" also matches "scripts".
	 */
	public static Node getChildByName(Node aNode, String aName) {
		Node result = null;
		
		if (aNode != null) {
			Node child = aNode.getFirstChild();
			while (child != null) {
				if (child.getNodeName().endsWith(aName)) {
					result = child;
					break;
				}
				child = child.getNextSibling();
			}
		}
		
		return result;
	}
	
	public static String getCDATAEncapsulatedString(Node aNode) {
		String script = null;
		
		// Takes the second child, which for a newline and indentation followed by a CDATA section
		// is the CDATA; with fewer children it falls back to the joined text of all children.
		Node cdataNode = aNode.getChildNodes().item(1);
		if (cdataNode != null) {
			script = cdataNode.getNodeValue().trim();
		}
		
		if (script == null) {
			script = XMLUtils.getStringFromNodeValue(aNode);
		}
		
		return script;
	}
	
	public static String getXML(Node aRootNode) {
		String result = null;
		
		try {
		// Use a Transformer for output
		DOMSource domSource = new DOMSource(aRootNode);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		// Output has no XML declaration and is indented by 2 spaces; any failure gives null.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
		StringWriter writer = new StringWriter();
		StreamResult streamResult = new StreamResult(writer);
		transformer.transform(domSource, streamResult);
		result = writer.toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
}
