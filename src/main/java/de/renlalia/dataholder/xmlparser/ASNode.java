package de.renlalia.dataholder.xmlparser;

import de.renlalia.app.ASApp;
import de.renlalia.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Script-facing wrapper around a single DOM node. Under Rhino's naming convention, methods
 * prefixed with jsFunction_ can be called from scripts by the rest of the name.
 */
public class ASNode extends ScriptableObject implements Scriptable {

  private static final long serialVersionUID = 8218569419929762291L;
  
  private org.w3c.dom.Node ivWrappedNode;
	
  /**
   * Default constructor
   */ 
  public ASNode() {
    
  }
  
  /**
   * Creating a wrapped node.
   * @param aWrappedObject A DOM node or a NativeJavaObject wrapping one.
   */
  public ASNode(Object aWrappedObject) {
    // Nodes handed over from scripts arrive wrapped in a NativeJavaObject and are unwrapped here.
    // Any other argument leaves the wrapped node null, which jsFunction_isValid then reports as
    // false.
    if (aWrappedObject instanceof NativeJavaObject) {
    	NativeJavaObject localObject = (NativeJavaObject) aWrappedObject;
    	if (localObject.unwrap() instanceof org.w3c.dom.Node) {
    		this.ivWrappedNode = (org.w3c.dom.Node) localObject.unwrap();
    	}
    } else if (aWrappedObject instanceof Node) {
    	this.ivWrappedNode = (Node) aWrappedObject;
    }
  }
	
  /**
   * @see org.mozilla.javascript.ScriptableObject#getClassName()
   */
  @Override
  public String getClassName() {
    return "ASNode";
  }
  
  /**
   * @return Returns the wrapped node.
   */
  public Node getWrappedNode() {
    return this.ivWrappedNode;
  }
  
	/**
	 * Checks if this object is valid.
	 * @return Returns true if this object is valid.
	 */
	public Object jsFunction_isValid() {
		return ivWrappedNode != null ? Boolean.valueOf(true) : Boolean.valueOf(false);
	}
  
  /**
   * Gets a list of node elements from the given node if is matching the given name or definition.
   * @param aNodeName - The name of element to search for.
   * @param aFilterScript - The javascript which uses the result to test.
   * @return Returns a list of node elements or null.
   */
  public Object jsFunction_getNodeList(String aNodeName, String aFilterScript) {
  	List<Node> localListOfNodes = XMLUtils.getElementsByName(this.ivWrappedNode, aNodeName);
  	if (localListOfNodes != null) {
  		// Rhino turns an omitted String argument into the text "undefined", so that value means no
  		// filter, the same as null.
  		if (aFilterScript != null && !aFilterScript.equals("undefined")) {
  			List<Node> localListOfFilteredNodes = new ArrayList<Node>();
      	// The filter sees the current node as the script variable node. A node is kept only when
      	// the script's result is Boolean true; any other result drops it.
      	String jsScript = "var node; node = new ASNode(as_tempnode); " + aFilterScript;
      	Object test;
      	for (Node node : localListOfNodes) {
      		// Put the node in the scripting scope.
      		ASApp.ScriptingScope.put("as_tempnode", ASApp.ScriptingScope, node);
      		// Calling the script, and wait for a boolean value.
      		test = ASApp.evaluateString(jsScript);
      		if (test instanceof Boolean && (Boolean) test) {
      			localListOfFilteredNodes.add(node);
      		}
      		// Unset the temp node.
      		ASApp.ScriptingScope.delete("as_tempnode");
      	}
      	localListOfNodes = localListOfFilteredNodes;
  		}
  	}
  	// This is the list from XMLUtils, filtered or not; null only when XMLUtils returned null.
  	return localListOfNodes;
  }
  
  /**
   * Gets a child of the current node.
   * @param aChildName - The name of element to search for.
   * @return Returns the child or null.
   */
  public Object jsFunction_getChild(String aChildName) {
  	return XMLUtils.getChildByName(this.ivWrappedNode, aChildName);
  }
  
  /**
   * Gets the value of an attribute.
   * @param aAttributeName - The name of the attribute to search.
   * @return Returns a value of attribute or null.
   */
  public String jsFunction_getAttributeValue(String aAttributeName) {
  	return this.ivWrappedNode != null && this.ivWrappedNode.getAttributes() != null && this.ivWrappedNode.getAttributes().getNamedItem(aAttributeName) != null ?
  			this.ivWrappedNode.getAttributes().getNamedItem(aAttributeName).getNodeValue() :
  				null;
  }
  
  /**
   * @return Returns the value of the node.
   */
  public String jsFunction_getValue() {
    // Only the first child's value is read, so for mixed content just the leading text is
    // returned. Returns "" (not null) when there is no first child or it carries no value, such as
    // an element.
    return this.ivWrappedNode.getFirstChild() != null && this.ivWrappedNode.getFirstChild().getNodeValue() != null ? 
    		this.ivWrappedNode.getFirstChild().getNodeValue() : 
    			"";
  }
  
  /**
   * Gets the value of the child node.
   * @param aValueName The name of the value node to read.
   * @return Returns the value of the node or null.
   */
  public String jsFunction_getNodeValue(String aValueName) {
  	Node localNode = XMLUtils.getChildByName(this.ivWrappedNode, aValueName);
  	return localNode != null ? XMLUtils.getStringFromNodeValue(localNode) : null;
  }
  
  /**
   * Setting the value of a node.
   * @param aValue The new value.
   */
  public void jsFunction_setValue(String aValue) {
  	// An existing first child has its value overwritten in place; without children, setTextContent
  	// creates the text node.
  	if (this.ivWrappedNode.getFirstChild() != null) {
  		this.ivWrappedNode.getFirstChild().setNodeValue(aValue);
  	} else {
  		this.ivWrappedNode.setTextContent(aValue);
  	}
  	// The "changed" marker is what ASXMLHolder.buildDiff collects. Node changes use "node,<value>"
  	// and attribute changes "attribute,<name>,<value>".
  	this.ivWrappedNode.setUserData("changed", "node," + aValue, null);
  }
  
  /**
   * Sets the value.
   * @param aValueName The name of the value node to set.
   * @param aValue The new value.
   */
  public void jsFunction_setNodeValue(String aValueName, String aValue) {
  	Node localNode = XMLUtils.getChildByName(this.ivWrappedNode, aValueName);
  	if (localNode != null) {
  		localNode.setTextContent(aValue);
  		localNode.setUserData("changed", "node," + aValue, null);
  	}
  }
  
  /**
   * Changes the value of an attribute or adds a new attribute.
   * @param aAttributeName The name of the attribute to set.
   * @param aValue The new value.
   */
  public void jsFunction_setAttributeValue(String aAttributeName, String aValue) {
  	Node localAttr = null;
  	NamedNodeMap localAttributeMap = this.ivWrappedNode.getAttributes();
  	if (localAttributeMap != null) {
  		localAttr = localAttributeMap.getNamedItem(aAttributeName);
  	}
  	if (localAttr != null) {
  		// Attribute exist, change the value.
  		localAttr.setNodeValue(aValue);
  		// The marker sits on the Attr node itself; buildDiff finds it through the owning element's
  		// attribute map.
  		localAttr.setUserData("changed", "attribute," + aAttributeName + "," + aValue, null);
  	} else {
  		// Adding an attribute if doesn't exist
  		Attr localNewAttr = this.ivWrappedNode.getOwnerDocument().createAttribute(aAttributeName);
  		localNewAttr.setValue(aValue);
  		localAttributeMap.setNamedItem(localNewAttr);
  		localNewAttr.setUserData("changed", "attribute," + aAttributeName + "," + aValue, null);
  	}
  }
  
  /**
   * Removes this node via its parent.
   */
  public void jsFunction_delete() {
    // A node without a parent is left in place and nothing is reported.
    Node parent = this.ivWrappedNode.getParentNode();
    if (parent != null) {
    	parent.removeChild(this.ivWrappedNode);
    }
  }
  
}
