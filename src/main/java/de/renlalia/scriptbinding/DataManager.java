package de.renlalia.scriptbinding;

import android.os.Handler;
import android.util.Log;

import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
 * @class DataManager
 *
 * This class manages all application data.
 * It is a scripted object for use with mozilla rhino.
 */
public class DataManager extends ScriptableObject implements Scriptable, ASDataInterface {


	/**
	 * for serialize 
	 */
	private static final long serialVersionUID = -732413516373194543L;

	/**
	 * hash of the last parsed data, shared by all instances
	 */
	private static String ivDataHash = null;

	/**
	 * member for threaded reloading
	 */
	private Handler     ivHandler;
	private Runnable    ivRunnable;
	private Timer       ivTimer;

	/**
	 * Hash map for strings
	 */
	private HashMap<String, Object> ivData;

	/**
	 * internal member for current control id
	 */
	private int ivCurrentControlId;
	/**
	 * internal member for current row
	 */
	private int ivCurrentRow;


	/**
	 * Standard constructor of the object for data management.
	 */
	public DataManager() {
		// ivDataHash is static, so creating any DataManager clears the hash for every instance and
		// forces the next parseDataXML call to parse again.
		ivDataHash = null;
	}

	/**
	 * Custom Constructor for the data Management object.
	 * @param aObject DataManager
	 */
	public DataManager(Object aObject) {
		// The new object shares the source's map and does not copy it. getData creates the map if
		// it is missing, so both objects then use the same map. For any other argument, ivData
		// stays null.
		if ((aObject != null) && (aObject instanceof DataManager)) {
			DataManager tempDataManager = (DataManager) aObject;
			this.ivData = tempDataManager.getData();
		}
	}

	/**
	 * Initializes the handler and runnable used for threaded reloading.
	 * @throws Exception throws an exception
	 */
	public void initThreadReloading() throws Exception {
		// Clearing the shared hash makes the next parse run even if the same XML arrives again.
		ivDataHash = null;
		refreshDataXML();
		// The Handler is bound to the looper of the calling thread, so posted runnables run on
		// that thread. This method must run before startTimer.
		ivHandler = new Handler();
		ivRunnable = new Runnable() {
			public void run() {
				try {
					Log.d("renlalia", "reloading data");
				} catch (Exception ex) {
					ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
				}
			}
		};
	}

	/**
	 * Placeholder for reloading the XML data; currently does nothing.
	 * @throws Exception throws an exception
	 */
	private void refreshDataXML() throws Exception {
	}

	/**
	 * Read the text data node from the XML data source
	 * @param aNode the node text data node
	 * @return the data in a string array list
	 */
	private HashMap<String, String> readTextdataNode(Node aNode) {
		HashMap<String, String> result = new HashMap<String, String>();
		List<Node> childNodes = XMLUtils.getNodeElements(aNode);

		if (childNodes != null) {
			for (Node childNode : childNodes) {
				// If an element name repeats, only its last value is kept.
				result.put(childNode.getNodeName(), XMLUtils.getStringFromNodeValue(childNode));
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Read the list row data from the current node object
	 * @param aNode the node text data node
	 * @return the data in a string array list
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
	 * Reads the list data node.
	 * @param aNode the node text data node
	 * @return HashMap
	 * @throws Exception
	 * @see readListdataRow
	 */
	private HashMap<String, HashMap<String, String>> readListdataNode(Node aNode) throws Exception {
		HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
		String key;
		HashMap<String, String> rowData;
		List<Node> childNodes = XMLUtils.getNodeElements(aNode);

		if (childNodes != null) {
			for (Node childNode : childNodes) {
				// Every child of a listdata node must be a listrow. Anything else throws a plain
				// Exception, which parseDataXML does not catch.
				if (!childNode.getNodeName().equalsIgnoreCase("listrow")) {
					throw new Exception("unknown node in DataManager::readListdataNode found");
				}
				rowData = readListdataRow(childNode);
				// Rows are keyed by the text of their nr attribute. A repeated nr replaces the
				// earlier row.
				key = XMLUtils.getStringFromNodeAttribute(childNode, "nr");
				result.put(key, rowData);
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Parses the XML data file.
	 * @param aDataXML the node containing xml data
	 * @throws Exception
	 * @see readListdataNode, readTextdataNode
	 */
	@SuppressWarnings("unchecked")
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
				HashMap<String, HashMap<String, String>> listdata;
				// A new map replaces the old one, so ids missing from the new XML are gone. Root
				// children other than textdata and listdata are ignored.
				ivData = new HashMap<String, Object>();
				List<Node> childNodes = XMLUtils.getNodeElements(root);

				if (childNodes != null) {
					for (Node childNode : childNodes) {
						if (childNode.getNodeName().equalsIgnoreCase("textdata")) {
							textdata = readTextdataNode(childNode);
							// Entries are keyed by their id attribute. A later node with the same
							// id replaces the earlier entry, whichever kind it is.
							String key = XMLUtils.getStringFromNodeAttribute(childNode, "id");
							ivData.put(key, textdata);
						} else if (childNode.getNodeName().equalsIgnoreCase("listdata")) {
							listdata = readListdataNode(childNode);
							String key = XMLUtils.getStringFromNodeAttribute(childNode, "id");
							ivData.put(key, listdata);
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

	/**
	 * Starts the timer for refreshing the data
	 *
	 */
	public void startTimer() {
		if (ivTimer == null) {
			ivTimer = new Timer();
			// The task first runs after 5000 ms and then every 5000 ms. It runs on the timer's
			// thread and hands the work to ivHandler. A second call while the timer runs does
			// nothing.
			ivTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					ivHandler.post(ivRunnable);
				}
			}, 5000, 5000);
		}
	}

	/**
	 * Stops the timer which was running in parallel for the refreshing of the data.
	 */
	public void stopTimer() {
		if (ivTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
			// creates a new one.
			ivTimer.cancel();
			ivTimer = null;
		}
	}

	@Override
	public HashMap<String, Object> getData() {
		// The map is created on first use, so callers never receive null.
		if (ivData == null) {
			ivData = new HashMap<String, Object>();
		}
		return ivData;
	}

	/** 
	 * Returns data from the control.
	 * @param aControlId the control id
	 * @return data
	 */
	public Object getControlData(String aControlId) {
		if (ivData != null) {
			return ivData.get(aControlId);
		} else {
			return null;
		}
	}


	@Override
	public String getClassName() {
		return "DataManager";
	}

	/**
	 * Sets current control id to actual value.
	 * @param aControlId the control id
	 */
	public void setCurrentControlId(int aControlId) {
		ivCurrentControlId = aControlId;
	}

	/**
	 * Returns current control id to actual value.
	 * @return current control id
	 */
	public int jsFunction_getCurrentControlId() {
		return ivCurrentControlId;
	}

	/**
	 * Sets row.
	 * @param aCurrentRow row
	 */
	public void setCurrentRow(int aCurrentRow) {
		ivCurrentRow = aCurrentRow;
	}

	/**
	 * Returns current row.
	 * @return current row
	 */
	public int jsFunction_getCurrentRow() {
		return ivCurrentRow;
	}


	/**
	 * Returns number of rows from a given control.
	 * @param aControlId the control id
	 * @return number of rows
	 */
	public int jsFunction_getRowsCount(String aControlId) {
		// The id must name a listdata entry. An unknown id gives null here.
		HashMap<String, HashMap<String, String>> controlData = (HashMap<String, HashMap<String, String>>) ivData
		                                                               .get(aControlId);
		return controlData.size();
	}

	/**
	 * Returns data from list row control.
	 * @param aControlId the control id
	 * @param aRowId the row id
	 * @param aKey array key
	 * @return the value stored for the key in the row
	 */
	public String jsFunction_getListRowData(String aControlId, String aRowId, String aKey) {
		HashMap<String, HashMap<String, String>> rows = (HashMap<String, HashMap<String, String>>) ivData
		                                                       .get(aControlId);
		HashMap<String, String> row = rows.get(aRowId);
		return row.get(aKey);
	}

	/**
	 * Returns the actual row data from list row controls.
	 * @param aControlId the control id
	 * @param aKey array key
	 * @return the value stored for the key in the current row
	 */
	@SuppressWarnings("boxing")
	public String jsFunction_getListRowDataCurrent(String aControlId, String aKey) {
		HashMap<String, HashMap<String, String>> rows = (HashMap<String, HashMap<String, String>>) ivData
		                                                       .get(aControlId);
		// Row keys are the nr attribute strings, so current row 3 looks up "3". A row written as
		// nr="03" would not match.
		HashMap<String, String> row = rows.get(new Integer(ivCurrentRow).toString());
		return row.get(aKey);
	}

	/**
	 * Returns any data of the control.
	 * @param aControlId the control id
	 * @param aKey the data key
	 * @return the value stored for the key
	 */
	public String jsFunction_getData(String aControlId, String aKey) {
		// The id must name a textdata entry, which maps element names to strings.
		HashMap<String, String> row = (HashMap<String, String>) ivData.get(aControlId);
		return row.get(aKey);
	}

	/**
	 * Adds list row data to control.
	 * @param aDataManager, the datamanager instance
	 * @param aKey the key of the data to copy
	 */
	public void jsFunction_addListrowData(Object aDataManager, String aKey) {
		// The argument must implement ASDataInterface. The value is shared rather than copied, and
		// an absent key stores a null mapping. ivData must already exist.
		ASDataInterface tempDataManager = (ASDataInterface) aDataManager;
		Object data = tempDataManager.getData().get(aKey);
		this.ivData.put(aKey, data);
	}
}
