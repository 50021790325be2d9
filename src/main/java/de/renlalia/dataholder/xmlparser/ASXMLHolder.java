/*
 * Keeps parsed XML fragments in a static registry keyed by root element name, each holder
 * collecting fragments under one root element. addXML parses a string, removes an earlier fragment
 * with the same name and a matching id attribute (or both without id), appends the new one,
 * publishes the holder to the data manager and notifies the view manager. removeNode and removeXML
 * drop a matching fragment and notify the view manager with the re-serialized holder. ASNode
 * setters mark DOM nodes with "changed" user data, and getDiff walks the tree to list those marks
 * by path.
 */
package de.renlalia.dataholder.xmlparser;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ASXMLHolder extends ScriptableObject implements Scriptable {
  
  private static final long serialVersionUID = -3160306831142155919L;

  /**
   * Registry shared by every instance and static method; init replaces it with an empty map,
   * dropping all holders.
   */
  private static HashMap<String, ASXMLHolder> ivAvailableHolder = new HashMap<String, ASXMLHolder>();
	
  private org.w3c.dom.Node ivRootNode;
  private javax.xml.xpath.XPath ivXPath;
	/**
	 * Filled by buildDiff and cleared at the start of each getDiff, so lines never carry over
	 * between calls.
	 */
	private List<String> ivDiffData = new ArrayList<String>();
	
	public ASXMLHolder() {
		super();
	}
	
	/**
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	@Override
	public String getClassName() {
		return "ASXMLHolder";
	}
	
	public static void init() {
		ivAvailableHolder = new HashMap<String, ASXMLHolder>();
	}

	/**
	 * aPath is not used here. Index 0 omits the bracket, so the root gives "/root" while a second
	 * "item" sibling gives "/item[2]".
	 */
	private String getNodePath(String aPath, org.w3c.dom.Node aNode, int aIndex) {
  	String result = "/" + aNode.getNodeName();
  	if (aIndex > 0) result += "[" + aIndex + "]";
  	return result;
  }
  
  /**
   * Depth-first walk: records this node's mark and its attributes' marks under the node's path,
   * then recurses into element children only.
   */
  private void buildDiff(String aPath, org.w3c.dom.Node aNode, int aIndex) {
  	String localPath = aPath + getNodePath(aPath, aNode, aIndex);
  	if (aNode.getUserData("changed") != null) {
  		this.ivDiffData.add(localPath + "," + (String) aNode.getUserData("changed"));
    }
    // Search for Attributes.
    NamedNodeMap localAttributes = aNode.getAttributes();
    if (localAttributes != null && localAttributes.getLength() > 0) {
    	for (int i = 0; i < localAttributes.getLength(); i++) {
    		org.w3c.dom.Node localAttributeInternal = localAttributes.item(i);
    		if (localAttributeInternal.getUserData("changed") != null) {
    			// Attribute marks are reported under the owning element's path; the attribute name
    			// travels inside the mark, e.g. "/root/item[2],attribute,id,7".
    			this.ivDiffData.add(localPath + "," + (String) localAttributeInternal.getUserData("changed"));
        }
    	}
    } 
		// Search the nodes.
    NodeList localList = aNode.getChildNodes();
		if (localList != null && localList.getLength() > 0) {
			// Counts are per name among siblings only, so children a, b, a get indexes 1, 1, 2,
			// matching XPath positional predicates.
			HashMap<String, Integer> localNodeMap = new HashMap<String, Integer>();
			for (int i = 0; i < localList.getLength(); i++) {
				org.w3c.dom.Node localInternalNode = localList.item(i);
				switch (localInternalNode.getNodeType()) {
				  case org.w3c.dom.Node.ELEMENT_NODE:
				   		Integer localCount = Integer.valueOf(1);
				   		if (localNodeMap.containsKey(localInternalNode.getNodeName())) {
				   			localCount = Integer.valueOf(localNodeMap.get(localInternalNode.getNodeName()).intValue() + 1);
				   		}
				   		localNodeMap.put(localInternalNode.getNodeName(), localCount);
				   		buildDiff(localPath, localInternalNode, localCount);
				  	break;
				  	// Text, comment and other non-element children are skipped, so marks on them
				  	// are never reported.
				  	default:
				}
		   	}
		}
  }
  
  /**
   * Serializes the root element without an XML declaration and with two-space indentation; on any
   * failure the exception is logged and null is returned.
   */
  public String getXML() {
  	String result = null;
  	try {
  		DOMSource localSourceXML = new DOMSource(this.ivRootNode);
  		TransformerFactory localTransformerFactory = TransformerFactory.newInstance();
  		Transformer localTransformer = localTransformerFactory.newTransformer();
  		localTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
  		localTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
  		localTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
  		StringWriter localWriter = new StringWriter();
  		StreamResult localStreamResult = new StreamResult(localWriter);
  		localTransformer.transform(localSourceXML, localStreamResult);
  		result = localWriter.toString();
  	} catch (Exception e) {
  		ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
  	}
  	return result;
  }
  
  public boolean fromXML(String aXMLString) {
  	boolean result = true;
  	try {
  		DocumentBuilderFactory localFactory = DocumentBuilderFactory.newInstance();
  		DocumentBuilder localDocumentBuilder = localFactory.newDocumentBuilder();
      // If parsing throws, the assignments below are skipped and the previous root and XPath stay
      // in place while false is returned.
      org.w3c.dom.Document localXMLDocument = localDocumentBuilder.parse(new InputSource(new StringReader(aXMLString)));
  		this.ivRootNode = localXMLDocument.getDocumentElement();
  		// Initialize
		  this.ivXPath = XPathFactory.newInstance().newXPath();
  	} catch (Exception e) {
  		ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
  		result = false;
  	}
  	return result;
  }
 
  /**
   * adoptNode moves aOldNode into aNode's document before appending it under aNode. Returns the
   * appended node, or null when either argument is null.
   */
  public org.w3c.dom.Node AddNode(org.w3c.dom.Node aNode, org.w3c.dom.Node aOldNode) {
  	org.w3c.dom.Node result = null;
  	if (aNode != null && aOldNode != null) {
	  	org.w3c.dom.Document localXMLDocument = aNode.getOwnerDocument();
	  	result = aNode.appendChild(localXMLDocument.adoptNode(aOldNode));
  	}
  	return result;
  }
  
  // Private methodes.
  
  private boolean addXMLInternal(org.w3c.dom.Node aXMLRootNode) {
  	boolean result = true;
  	try {
  		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  		DocumentBuilder localDocumentBuilder = factory.newDocumentBuilder();
  		Document localDocument = null;
	  	// The first call creates a new document with a "root" element that is never appended to
	  	// that document; later calls reuse the owner document of that element.
	  	if (this.ivRootNode == null) {
		    localDocument = localDocumentBuilder.newDocument();
	  		this.ivRootNode = localDocument.createElement("root");
	  	} else {
	  		localDocument = this.ivRootNode.getOwnerDocument();
	  	}
	  	// Adoption is needed because the fragment belongs to a separately parsed document;
	  	// appending a node owned by another document raises a DOM exception.
	  	this.ivRootNode.appendChild(localDocument.adoptNode(aXMLRootNode));
  	} catch (Exception e) {
  		ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
  		result = false;
    }
  	return result;
  }

  // Public methodes.
	
  public Node getRootNode() {
  	return this.ivRootNode;
  }
  
  public Node getNode(org.w3c.dom.Node aParent, String aName) {
  	return XMLUtils.getNodeElementByName(aParent, aName);
  }
	
	/**
	 * Only null disables filtering here; ASNode.jsFunction_getNodeList also treats the string
	 * "undefined" as no filter. A node is kept only if the script evaluates to Boolean true.
	 */
	public List<Node> getNodeList(org.w3c.dom.Node aParent, String aNodeName, String aFilterScript) {
  	List<Node> localListOfNodes = XMLUtils.getElementsByName(aParent, aNodeName);
  	if (localListOfNodes != null) {
  		if (aFilterScript != null) {
  			List<Node> localListOfFilteredNodes = new ArrayList<Node>();
      	String jsScript = "var node; node = new ASNode(as_tempnode); " + aFilterScript;
      	Object test;
      	for (Node node : localListOfNodes) {
      		// Each node is bound as as_tempnode in the shared scope, wrapped as the script
      		// variable node, and deleted after evaluation.
      		ASApp.ScriptingScope.put("as_tempnode", ASApp.ScriptingScope, node);
      		test = ASApp.evaluateString(jsScript);
      		if (test instanceof Boolean && (Boolean) test) {
      			localListOfFilteredNodes.add(node);
      		}
      		ASApp.ScriptingScope.delete("as_tempnode");
      	}
      	return localListOfFilteredNodes;
  		} else {
  			return localListOfNodes;
  		}
  	}
  	// Returns null, not an empty list, when XMLUtils yields no list.
  	return null;
  }
  
  /**
   * Evaluates the query against the root element with a fresh XPath object. Returns null, not an
   * empty list, when nothing matches, and null after logging an invalid expression.
   */
  public List<Node> xpath(String aXPathQuery) {
  	List<Node> result = null;
  	try {
  		this.ivXPath = XPathFactory.newInstance().newXPath();
  		NodeList localList = (NodeList) this.ivXPath.evaluate(aXPathQuery, this.ivRootNode, XPathConstants.NODESET);
  		if (localList.getLength() > 0) {
	  		result = new ArrayList<Node>();
	  		for (int i = 0; i < localList.getLength(); i++) {
	  			result.add(localList.item(i));
	  		}
  		}
  	} catch (XPathExpressionException e) {
  		ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
  	}
  	return result;
  }
  
  public String getDiff() {
  	this.ivDiffData.clear();
  	StringBuffer result = new StringBuffer();
  	// The root gets index 0, so every path starts with the root name alone. Example:
  	// ASNode.setValue("5") on the second "item" child of "root" yields "/root/item[2],node,5".
  	buildDiff("", this.ivRootNode, 0);
  	if (this.ivDiffData != null && this.ivDiffData.size() > 0) {
  		for (String localLine : this.ivDiffData) {
  			result.append(localLine + "\n");
  		}
  	}
  	// Each line ends in a newline; the result is empty when no node carries a mark.
  	return result.toString();
  }
  
  /**
   * Null input does nothing; parse and other failures are logged and leave the registry as it was
   * before the failing step.
   */
  public static void addXML(String aXMLString) {
  	try {
	  	if (aXMLString != null) {
	  		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  		DocumentBuilder localDocumentBuilder = factory.newDocumentBuilder();
	      org.w3c.dom.Document localXMLDocument = localDocumentBuilder.parse(new InputSource(new StringReader(aXMLString)));
	      org.w3c.dom.Node localXMLRootNode = localXMLDocument.getDocumentElement();
        // Search if the source exists.
        ASXMLHolder localHolder = ASXMLHolder.ivAvailableHolder.get(localXMLRootNode.getNodeName());
        if (localHolder == null) {
        	// Create a new one
        	localHolder = new ASXMLHolder();
        	ASXMLHolder.ivAvailableHolder.put(localXMLRootNode.getNodeName(), localHolder);
        } else {
        	// Remove the old element, if it has the same key/has availible.
        	org.w3c.dom.Node localRootNode = localHolder.getRootNode();
        	// Only the first fragment whose id matches is removed, so repeated adds with the same
        	// id replace rather than accumulate.
        	List<Node> localListOfNodes = localHolder.getNodeList(localRootNode, localXMLRootNode.getNodeName(), null);
        	if (localListOfNodes != null && localListOfNodes.size() > 0) {
        		String idOld;
        		String idNew;
        		for (Node localNode : localListOfNodes) {
        			idOld = XMLUtils.getStringFromNodeAttribute(localNode, "id");
        			idNew = XMLUtils.getStringFromNodeAttribute(localXMLRootNode, "id");
        			// Matching ids, or both without id.
        			if (idOld == null ? idNew == null : idOld.equals(idNew)) {
        				localHolder.getRootNode().removeChild(localNode);
        				break;
        			}
        		}
        	}
        }
        // The boolean result is not checked; the holder is published and the view notified even if
        // appending failed.
        localHolder.addXMLInternal(localXMLRootNode);
        // Add a new holder or replace
        ASApp.DataManager.getData().remove(localXMLRootNode.getNodeName());
        ASApp.DataManager.getData().put(localXMLRootNode.getNodeName(), localHolder);
        // Notify the view manager
        ASApp.Instance.getViewManager().holderChanged(aXMLString, localXMLRootNode.getNodeName());
      }
    } catch (Exception e) {
      ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
    }
  }
  
  /**
   * aType selects the holder and aId is compared with each fragment's id attribute, null matching
   * null. Only the first match is removed and the view is notified with the holder's full XML;
   * nothing happens without a holder or a match.
   */
  public static void removeNode(String aType, String aId) {
	  ASXMLHolder localHolder = ivAvailableHolder.get(aType);
	  if (localHolder != null) {
	  	List<Node> localListOfNodes = localHolder.getNodeList(localHolder.getRootNode(), aType, null);
			if (localListOfNodes != null && localListOfNodes.size() > 0) {
				for (Node localNode : localListOfNodes) {
					String id = XMLUtils.getStringFromNodeAttribute(localNode, "id");
					if (id == null ? aId == null : id.equals(aId)) {
						localHolder.getRootNode().removeChild(localNode);
						ASApp.Instance.getViewManager().holderChanged(localHolder.getXML(), aType);
						break;
					}
				}
	  	}
	  }
  }
  
  public static void removeXML(String aXMLString) {
  	if (aXMLString != null) {
	  	try {
	  		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  		DocumentBuilder localDocumentBuilder = factory.newDocumentBuilder();
	      org.w3c.dom.Document localXMLDocument = localDocumentBuilder.parse(new InputSource(new StringReader(aXMLString)));
	      org.w3c.dom.Node localXMLRootNode = localXMLDocument.getDocumentElement();
	      // Get type and ID
	      String type = XMLUtils.getStringFromNodeAttribute(localXMLRootNode, "type");
	      String id = XMLUtils.getStringFromNodeAttribute(localXMLRootNode, "id");
	      // The XMLHolder.
	      ASXMLHolder localHolder = ivAvailableHolder.get(type);
	      if (localHolder != null) {
          List<Node> localListOfNodes = localHolder.getNodeList(localHolder.getRootNode(), type, null);
          if (localListOfNodes != null && localListOfNodes.size() > 0) {
          	for (Node localNode : localListOfNodes) {
          		String idOld = XMLUtils.getStringFromNodeAttribute(localNode, "id");
          		// Same id rule as removeNode: null equals null, and only the first matching
          		// fragment is removed.
          		if (idOld == null ? id == null : idOld.equals(id)) {
          			localHolder.getRootNode().removeChild(localNode);
          			ASApp.Instance.getViewManager().holderChanged(localHolder.getXML(), type);
          			break;
          		}
          	}
          }
	      }
	    } catch (Exception e) {
	      ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
	    }
  	}
  }
  
}
