package de.renlalia.dataholder.xmlparser;

import de.renlalia.util.XMLUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Node;

/**
 * Script-facing wrapper around a Java list of DOM nodes. The given list is stored as it is, so
 * sorting reorders the caller's list too.
 */
public class ASNodeList extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = -2195699364940166025L;
	
	private List<Node> ivNodeList;
	
	/**
	 * Standard
	 */
	public ASNodeList() {
		super();
		ivNodeList = null;
	}
	
	/**
	 * Wraps the given list of nodes.
	 * @param aNodeList The list of nodes.
	 */
	public ASNodeList(Object aNodeList) {
		// Unchecked cast: an argument that is not a List fails here with ClassCastException.
		ivNodeList = (List<Node>) aNodeList;
	}
	
	/**
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	@Override
	public String getClassName() {
		return "ASNodeList";
	}
	
	/**
	 * @return Returns if this node is a list and is valid (e.g. not null).
	 */
	public boolean jsFunction_isValid() {
		return this.ivNodeList != null;
	}
	
	/**
	 * @return Returns the size of this node list.
	 */
	public int jsFunction_size() {
		return ivNodeList != null ? 
				this.ivNodeList.size() :
					0;
	}
	
	/**
	 * Gets the node at the given position.
	 * @param aLocation The index in the list.
	 * @return Returns the node or null if the list is not valid.
	 */
	public Object jsFunction_get(int aLocation) {
		// An index outside 0..size-1 throws IndexOutOfBoundsException from List.get.
		return ivNodeList != null ? 
				this.ivNodeList.get(aLocation) :
					null;
	}
	
	/**
	 * Deleting nodes is not supported.
	 * @return Always returns false.
	 */
	public boolean jsFunction_deleteNode() {		
		return false;
	}
	
	/**
	 * Sorts the elements ascending with the key of which child node.
	 * @param aNodeName The name of the node to use a key.
	 */
	public void jsFunction_sortByNode(String aNodeName) {
		if (this.ivNodeList != null) {
			Collections.sort(this.ivNodeList, new SortNodeList(aNodeName));
		}
	}
	
	private class SortNodeList implements Comparator<Node> {

		private String ivNodeNameString;
		
		public SortNodeList(String aNodeName) {
			this.ivNodeNameString = aNodeName;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Node n1, Node n2) {
			Node localNode1 = XMLUtils.getChildByName(n1, this.ivNodeNameString);
			Node localNode2 = XMLUtils.getChildByName(n2, this.ivNodeNameString);
			String value1 = XMLUtils.getStringFromNodeValue(localNode1);
			String value2 = XMLUtils.getStringFromNodeValue(localNode2);
			// Plain String.compareTo on the key child's text, so the order is lexicographic and
			// case-sensitive: "10" sorts before "9".
			return value1.compareTo(value2);
		}
	
	}
	
}
