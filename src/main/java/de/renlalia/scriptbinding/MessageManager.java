package de.renlalia.scriptbinding;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.util.Util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * @class MessageManager
 *
 * This class sends messages.
 */
public class MessageManager extends ScriptableObject {


	/**
	 * for serialize 
	 */
	private static final long serialVersionUID = -732413516373194543L;

	/**
	 * Reference of class accessible data
	 */
	private MessageData ivReceivedMessageData;

	/**
	 * Returns the name of the used by the prototype
	 * @return "MessageManager"
	 */
	public String getClassName() {
		return "MessageManager";
	}

	/**
	 * Currently does nothing.
	 */
	public void setMainActivity() {
	}

	/**
	 * Sends the message and returns the answer
	 * @param aMessage the message to send
	 * @return String containing the answer, or null on failure
	 */
	public String jsFunction_send(ScriptableObject aMessage) {
		String answer = null;
		String sessionToken = (String) ASApp.GlobalData.getData("sessiontoken");
		// If GlobalData holds a "sessiontoken", it is attached to the message. Otherwise the
		// message is sent without a session id.
		if (sessionToken != null) {
			((ASSOMessage) aMessage).setSessionId(sessionToken);
		}

		// aMessage must be an ASSOMessage. Any other ScriptableObject fails with a
		// ClassCastException.
		ASSOMessage message = (ASSOMessage) aMessage;
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "message: "+message);
		try {
			// Any failure of the request is logged and the method returns null, so scripts must
			// handle a null answer.
			answer = Util.processHTTPRequest(ASConfiguration.getAppUrl(), message);
		} catch (Exception e) {
			ASLogging.logException(ASLogging.SEVERITY_ERROR, e);
		}
		ASLogging.log(ASLogging.SEVERITY_VERBOSE, "answer: "+answer);
		return answer;
	}

	/**
	 * Sets the received message data
	 * @param aReceivedMessageData the message data received
	 */
	public void setReceivedMessageData(MessageData aReceivedMessageData) {
		this.ivReceivedMessageData = aReceivedMessageData;
	}

	/**
	 * Returns the received message data
	 * @return the received message data
	 */
	public Object jsFunction_getReceivedMessageData() {
		return Context.javaToJS(this.ivReceivedMessageData, ASApp.ScriptingScope);
	}
}
