package de.renlalia.scriptbinding;

import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class MessageData
 * 
 * This class manages the returning message data
 */
public class MessageData extends ScriptableObject implements Scriptable, ASDataInterface {

	/**
	 * for serialize 
	 */
	private static final long serialVersionUID = -732413516373194543L;

	/**
	 * hash of the last data parsed by this instance
	 */
	private String ivDataHash = null;
	/**
	 * Hash map for strings
	 */
	private HashMap<String, Object> ivData;

	/**
	 * Standard constructor of the object for data management.
	 */
	public MessageData() {
		// Each instance keeps its own hash, unlike DataManager, so a new MessageData always parses
		// its first text.
		ivDataHash = null;
	}

	/**
	 * Custom constructor for the datamanager object
	 * @param aObject MessageData
	 */
	public MessageData(Object aObject) {
		// The copy shares the source's map. If the source has never parsed anything, its map is
		// null and so is this one.
		if ((aObject != null) && (aObject instanceof MessageData)) {
			MessageData tempMessageData = (MessageData) aObject;
			this.ivData = tempMessageData.getData();
		}
	}

	/**
	 * Read the text data node from the XML data source
	 * @param aNode the xml data node
	 * @return text data
	 */
	private HashMap<String, String> readResultNode(Node aNode) {
		HashMap<String, String> result = new HashMap<String, String>();
		List<Node> childNodes = XMLUtils.getNodeElements(aNode);

		if (childNodes != null) {
			for (Node childNode : childNodes) {
				result.put(childNode.getNodeName(), XMLUtils.getStringFromNodeValue(childNode));
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Read the list row data from the current node object
	 * @param aNode the xml data node
	 * @return list row data
	 * @throws Exception
	 */
	private HashMap<String, String> readListdataRow(Node aNode) throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		List<Node> childNodes = XMLUtils.getNodeElements(aNode);

		if (childNodes != null) {
			for (Node childNode : childNodes) {
				result.put(childNode.getNodeName(), XMLUtils.getStringFromNodeValue(childNode));
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Reads the list data node
	 * @param aNode the xml data node
	 * @return list data
	 * @throws Exception
	 */
	private HashMap<String, HashMap<String, String>> readListdataNode(Node aNode) throws Exception {
		HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
		String key;
		HashMap<String, String> rowData;
		List<Node> childNodes = XMLUtils.getNodeElements(aNode);

		if (childNodes != null) {
			for (Node childNode : childNodes) {
				if (!childNode.getNodeName().equalsIgnoreCase("listrow")) {
					// Any child other than listrow throws a plain Exception, which reaches the
					// caller of parseDataXML.
					throw new Exception("unknown node in DataManager::readListdataNode found");
				}
				rowData = readListdataRow(childNode);
				key = XMLUtils.getStringFromNodeAttribute(childNode, "nr");
				result.put(key, rowData);
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Reads the xml data node
	 * @param aNode the xml data node
	 * @throws Exception
	 */
	private void readDataNode(Node aNode) throws Exception {
		List<Node> childNodes = XMLUtils.getNodeElements(aNode);

		if (childNodes != null) {
			for (Node childNode : childNodes) {
				if (childNode.getNodeName().equalsIgnoreCase("listdata")) {
					HashMap<String, HashMap<String, String>> listdata = readListdataNode(childNode);
					String key = XMLUtils.getStringFromNodeAttribute(childNode, "id");
					// This writes into the map that parseDataXML has just created. Only listdata
					// children are read, and they share the key space with result entries, so a
					// later entry with the same id replaces an earlier one.
					ivData.put(key, listdata);
				}
			}
		}
	}

	/**
	 * Parses and converts xml data to an hash map
	 * @param aDataXML, xml data
	 * 
	 * @see readDataNode, readResultNode
	 * @throws Exception if an unknown node is found
	 */
	public void parseDataXML(String aDataXML) throws Exception {
		try {
			// some initializations
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// only parse the xml data if data have changed!
			if (!Util.getMD5(aDataXML).equals(ivDataHash)) {
				// read data in
				StringReader reader = new StringReader(aDataXML);
				InputSource inputSource = new InputSource(reader);

				// set data hash to avoid multiple data parsing
				ivDataHash = Util.getMD5(aDataXML);

				// start to parse data XML!
				Document doc = builder.parse(inputSource);
				Node root = doc.getDocumentElement();
				HashMap<String, String> textdata;
				// The map is replaced before any child is read. If an exception follows, ivData is
				// left partly filled.
				ivData = new HashMap<String, Object>();
				List<Node> childNodes = XMLUtils.getNodeElements(root);

				if (childNodes != null) {
					for (Node childNode : childNodes) {
						if (childNode.getNodeName().equalsIgnoreCase("result")) {
							textdata = readResultNode(childNode);
							String key = XMLUtils.getStringFromNodeAttribute(childNode, "id");
							ivData.put(key, textdata);
						} else if (childNode.getNodeName().equalsIgnoreCase("data")) {
							// main data node read - now read the children
							this.readDataNode(childNode);
						} else {
							// Only result and data elements may appear under the root. Any other
							// element throws an Exception that is not among those caught below.
							throw new Exception("unknown node in DataManager::parseDataXML found");
						}
					}
				}
			}
		} catch (ParserConfigurationException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		} catch (IOException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		} catch (SAXException ex) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}

	@Override
	public HashMap<String, Object> getData() {
		// This is null until the first parse that gets past the hash check, or after copying an
		// unparsed instance.
		return ivData;
	}

	@Override
	public String getClassName() {
		return "MessageData";
	}

	/**
	 * Returns the data from control id and data id
	 * @param aControlId the control id
	 * @param aKey the data id
	 * @return string data to given ids, or null for an unknown control id
	 */
	public String jsFunction_getData(String aControlId, String aKey) {
		// parseDataXML must have run, and the id should name a result entry, whose values are
		// strings.
		HashMap<String, String> row = (HashMap<String, String>) ivData.get(aControlId);
		return row != null ? row.get(aKey) : null;
	}
}
