/*
 * Gives scripts an XML document holder. The no-argument constructor starts an empty ASXMLHolder,
 * the id constructor takes one from ASApp.DataManager's data, and fromXML fills it. Node lookups
 * by root, by name with an optional filter script, or by XPath are delegated to the holder, and
 * they return null when nothing is wrapped.
 */
package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.dataholder.xmlparser.ASNode;
import de.renlalia.dataholder.xmlparser.ASXMLHolder;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.Node;

public class ASSOXMLHolder extends ScriptableObject implements Scriptable {

	private static final long serialVersionUID = 5318382264656213185L;
	private ASXMLHolder ivWrappedInstance;

	public ASSOXMLHolder() {
		ivWrappedInstance = new ASXMLHolder();
	}
	
	/**
	 * If the lookup yields null, the field stays null and isValid reports false until fromXML
	 * creates a holder.
	 */
	public ASSOXMLHolder(String aId) {
		this.ivWrappedInstance = (ASXMLHolder) ASApp.DataManager.getData().get(aId);
	}
	
	@Override
	public String getClassName() {
		return "ASSOXMLHolder";
	}
	
	public boolean jsFunction_isValid() {
		return this.ivWrappedInstance != null;
	}
	
	public boolean jsFunction_fromXML(String aXMLString) {
		if(ivWrappedInstance == null) {
			ivWrappedInstance = new ASXMLHolder();
		}
		return this.ivWrappedInstance.fromXML(aXMLString);
	}
	
	public Object jsFunction_getRootNode() {
		Object lRes = null;
		if(this.ivWrappedInstance != null) {
			lRes = this.ivWrappedInstance.getRootNode();
		}
		return lRes;
	}
	
	/**
	 * aParent may be a DOM Node or an ASNode, in which case its wrapped node is used; anything
	 * else passes null as the parent. An undefined or null filter becomes null, and any other
	 * value is cast to String.
	 */
	public Object jsFunction_getNodeList(Object aParent, String aNodeName, Object aFilterScript) {
		List<Node> lRes = null;
		if(this.ivWrappedInstance != null) {
			Node lNode = null;
			if (aParent instanceof Node) {
				lNode = (Node) aParent;
			}
			else if(aParent instanceof ASNode) {
				lNode = ((ASNode) aParent).getWrappedNode();
				
			}
			
			String lFilterScript = null;
			if((aFilterScript instanceof Undefined) || (aFilterScript == null)) {
				lFilterScript = null;
			}
			else {
				lFilterScript = (String) aFilterScript;
			}
			
			lRes = this.ivWrappedInstance.getNodeList(lNode, aNodeName, lFilterScript);
		}
		return lRes;
	}
	
	public Object jsFunction_xpath(String aXPathQuery) {
		Object lRes = null;
		if(this.ivWrappedInstance != null) {
			lRes = ivWrappedInstance.xpath(aXPathQuery);
		}
		return lRes;
	}

	public String jsFunction_getDiff() {
		return ivWrappedInstance.getDiff();
	}
}
