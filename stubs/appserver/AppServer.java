// Stand-in for the app's HTTP servers, on 127.0.0.1: the app server (config appurl), the licence server (always refuses)
// and the time-tracking server. It answers from its data file (users, appointments, customers, reports, lookup lists).
//   java stubs/appserver/AppServer.java [port] [datafile]
// http on [port] (default 8080); https on 443 with target/appserver.p12 (made by keytool in the Maven build), for the
// https URLs the code names (hosts resolved to 127.0.0.1 by src/test/hosts, the time-tracking host by config core_ip).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppServer {

	private static Document Data;

	/** Session token to the user logged in with it. */
	private static final Map<String, Element> Sessions = new HashMap<>();

	/** The time-tracking events received. */
	private static final List<String> Timekeeping = new ArrayList<>();

	public static void main(String[] aArgs) throws Exception {
		int lPort = aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 8080;
		Data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(aArgs.length > 1 ? aArgs[1] : "stubs/appserver/data.xml"));
		HttpServer lHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", lPort), 0);
		lHttp.createContext("/", AppServer::handle);
		lHttp.start();
		String lHttps = "no https: target/appserver.p12 missing (mvn test-compile makes it)";
		File lKeys = new File("target/appserver.p12");
		if (lKeys.exists()) {
			char[] lPass = "appserver".toCharArray();
			KeyStore lStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream lIn = new FileInputStream(lKeys)) {
				lStore.load(lIn, lPass);
			}
			KeyManagerFactory lKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			lKmf.init(lStore, lPass);
			SSLContext lSsl = SSLContext.getInstance("TLS");
			lSsl.init(lKmf.getKeyManagers(), null, null);
			HttpsServer lServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			lServer.setHttpsConfigurator(new HttpsConfigurator(lSsl));
			lServer.createContext("/", AppServer::handle);
			lServer.start();
			lHttps = "https://127.0.0.1:443/";
		}
		System.out.println("AppServer: http://127.0.0.1:" + lHttp.getAddress().getPort() + "/, " + lHttps);
	}

	private static synchronized void handle(HttpExchange aExchange) {
		try (aExchange) {
			String lBody = new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String lType = aExchange.getRequestHeaders().getFirst("Content-Type");
			// a form post (ASSOHTTPRequest) carries the message in its field "data"
			if (lType != null && lType.startsWith("application/x-www-form-urlencoded"))
				for (String lPair : lBody.split("&"))
					if (lPair.startsWith("data="))
						lBody = URLDecoder.decode(lPair.substring(5), StandardCharsets.UTF_8);
			String lPath = aExchange.getRequestURI().getPath();
			String lAnswer;
			try {
				Element lMessage = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(lBody))).getDocumentElement();
				if (lPath.startsWith("/intern/mobile/licenceXML"))
					lAnswer = licence(text(lMessage, "licencekey"));
				else if (lPath.startsWith("/timetracker/"))
					lAnswer = timekeeping(lMessage);
				else
					lAnswer = app(text(lMessage, "id"), Sessions.get(text(lMessage, "session")), lMessage);
			} catch (org.xml.sax.SAXException e) {
				lAnswer = error(1, "Nachricht nicht lesbar");
			}
			System.out.println(lPath + ": " + lBody.replaceAll("\\s+", " ") + "\n  -> " + lAnswer);
			// a line break before each opening tag: the app's XMLUtils.isElementAvailable takes an element whose first
			// child is an element for absent
			lAnswer = lAnswer.replace("><", ">\n<").replace(">\n</", "></");
			byte[] lBytes = lAnswer.getBytes(StandardCharsets.UTF_8);
			aExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			aExchange.sendResponseHeaders(200, lBytes.length);
			aExchange.getResponseBody().write(lBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The licence server refuses every key. */
	private static String licence(String aKey) {
		return error(1, aKey.isEmpty() ? "Kein Lizenzschlüssel angegeben" : "Lizenzschlüssel " + aKey + " ist ungültig");
	}

	/** Stores an event of a known session and answers err_no 0. */
	private static String timekeeping(Element aMessage) {
		if (!Sessions.containsKey(text(aMessage, "session")))
			return "<message><err_no>3</err_no><err_desc>Sitzung unbekannt</err_desc></message>";
		Timekeeping.add(text(aMessage, "usrid") + " " + text(aMessage, "tt_event") + " " + text(aMessage, "tt_timestamp"));
		System.out.println("Zeiterfassung: " + Timekeeping.size() + " Ereignisse: " + Timekeeping);
		return "<message><err_no>0</err_no></message>";
	}

	private static String app(String aId, Element aUser, Element aMessage) {
		if (aId.equals("login")) {
			Element lUser = find("user", "login", text(aMessage, "username"));
			if (lUser == null || !lUser.getAttribute("password").equals(text(aMessage, "password")))
				return error(2, "Benutzername oder Passwort falsch");
			String lToken = UUID.randomUUID().toString();
			Sessions.put(lToken, lUser);
			return "<answer><err_no>0</err_no>" + tag("session", lToken) + tag("usrid", lUser.getAttribute("id"))
					+ tag("usrrealname", lUser.getAttribute("name")) + tag("usrrealfirstname", lUser.getAttribute("firstname"))
					+ tag("hqid", lUser.getAttribute("hqid")) + "</answer>";
		}
		if (aUser == null)
			return error(3, "Sitzung unbekannt");
		String lEid = text(aMessage, "eid");
		switch (aId) {
		case "getInitialData":
			StringBuilder lLists = new StringBuilder("<answer>");
			for (int i = 1; i <= 4; i++) {
				lLists.append("<apcat" + i + "_list>");
				for (Element lCat : all("category"))
					if (lCat.getAttribute("list").equals("" + i))
						lLists.append("<apcat id=\"" + lCat.getAttribute("id") + "\">" + tag("name", lCat.getAttribute("name")) + "</apcat>");
				lLists.append("</apcat" + i + "_list>");
			}
			lLists.append("<possible_participants_list>");
			for (Element lUser : all("user"))
				lLists.append(participant("participant", lUser));
			lLists.append("</possible_participants_list><reporttype_list>");
			for (Element lType : all("reporttype"))
				lLists.append("<reporttype id=\"" + lType.getAttribute("id") + "\">" + tag("name", lType.getAttribute("name")) + "</reporttype>");
			return lLists.append("</reporttype_list></answer>").toString();
		case "getAppointmentsOfOneMonth":
			return appointments(Integer.parseInt(text(aMessage, "year")), Integer.parseInt(text(aMessage, "month")), text(aMessage, "usrid"));
		case "getCustomerList":
			StringBuilder lCustomers = new StringBuilder("<answer><err_no>0</err_no><customer_list>");
			for (Element lCustomer : all("customer"))
				if (lCustomer.getAttribute("comp").toLowerCase().contains(text(aMessage, "search").toLowerCase()))
					lCustomers.append(customer(lCustomer, "eid", "comp", "comp2", "city", "phone"));
			return lCustomers.append("</customer_list></answer>").toString();
		case "getCustomer":
			Element lCustomer = find("customer", "eid", lEid);
			if (lCustomer == null)
				return error(4, "Kunde " + lEid + " unbekannt");
			return "<answer><customer_special>" + customer(lCustomer, "eid", "comp", "comp2", "street", "houseno", "zipcode", "city", "phone", "phone2")
					+ "</customer_special></answer>";
		case "getCustomerStatistic":
			int lCount = 0;
			for (Element lReport : all("report"))
				if (lReport.getAttribute("eid").equals(lEid))
					lCount++;
			return "<answer><err_no>0</err_no>" + tag("statistic_value", "" + lCount) + "</answer>";
		case "getReports":
			StringBuilder lReports = new StringBuilder("<answer><err_no>0</err_no><report_list>");
			for (Element lReport : all("report"))
				if (lEid.isEmpty() || lReport.getAttribute("eid").equals(lEid)) {
					Element lAuthor = find("user", "id", lReport.getAttribute("usrid"));
					Element lAt = find("customer", "eid", lReport.getAttribute("eid"));
					Element lHq = find("hq", "id", lAuthor.getAttribute("hqid"));
					lReports.append("<report id=\"" + lReport.getAttribute("id") + "\">" + tag("text", lReport.getTextContent())
							+ tag("type", lReport.getAttribute("type")) + tag("confidential", lReport.getAttribute("confidential"))
							+ tag("createtime", lReport.getAttribute("createtime")) + tag("firstname", lAuthor.getAttribute("firstname"))
							+ tag("name", lAuthor.getAttribute("name")) + tag("usrid", lAuthor.getAttribute("id"))
							+ tag("eid", lReport.getAttribute("eid")) + tag("comp", lAt == null ? "" : lAt.getAttribute("comp"))
							+ tag("comp2", lAt == null ? "" : lAt.getAttribute("comp2")) + tag("hqid", lHq.getAttribute("id"))
							+ tag("hqname", lHq.getAttribute("name")) + "</report>");
				}
			return lReports.append("</report_list></answer>").toString();
		default:
			return error(5, "Unbekannte Nachricht " + aId);
		}
	}

	/** The appointments of the month that the user holds or takes part in, by day. */
	private static String appointments(int aYear, int aMonth, String aUserId) {
		String lMonth = String.format("%04d-%02d-", aYear, aMonth);
		TreeMap<Integer, StringBuilder> lDays = new TreeMap<>();
		for (Element lApp : all("appointment")) {
			String lDate = lApp.getAttribute("execdate");
			if (!lDate.startsWith(lMonth) || !(lApp.getAttribute("usrid").equals(aUserId)
					|| Arrays.asList(lApp.getAttribute("participants").split(",")).contains(aUserId)))
				continue;
			Element lOwner = find("user", "id", lApp.getAttribute("usrid"));
			StringBuilder lXml = new StringBuilder("<appointment id=\"" + lApp.getAttribute("id") + "\">" + tag("ap_text", lApp.getTextContent())
					+ tag("ap_execdate", lDate) + tag("ap_enddate", lApp.getAttribute("enddate")));
			for (int i = 1; i <= 4; i++)
				lXml.append(tag("ap_category_" + i, lApp.getAttribute("cat" + i)));
			lXml.append(tag("usr_firstname", lOwner.getAttribute("firstname")) + tag("usr_name", lOwner.getAttribute("name"))
					+ tag("cs_eid", lApp.getAttribute("eid")) + "<ap_participants>");
			for (String lId : lApp.getAttribute("participants").split(","))
				if (!lId.isEmpty())
					lXml.append(participant("ap_participant", find("user", "id", lId)));
			lDays.computeIfAbsent(Integer.parseInt(lDate.substring(8, 10)), d -> new StringBuilder())
					.append(lXml).append("</ap_participants></appointment>");
		}
		StringBuilder lAnswer = new StringBuilder("<answer><appointment_list><yeardata>" + tag("year", "" + aYear) + "<monthdata>"
				+ tag("month", "" + aMonth) + "<days>");
		lDays.forEach((aDay, aApps) -> lAnswer.append("<daydata>" + tag("day", "" + aDay) + "<appointments>" + aApps + "</appointments></daydata>"));
		return lAnswer.append("</days></monthdata></yeardata></appointment_list></answer>").toString();
	}

	private static String customer(Element aCustomer, String... aFields) {
		StringBuilder lXml = new StringBuilder("<customer id=\"" + aCustomer.getAttribute("id") + "\">");
		for (String lField : aFields)
			lXml.append(tag(lField, aCustomer.getAttribute(lField)));
		return lXml.append("</customer>").toString();
	}

	private static String participant(String aTag, Element aUser) {
		return "<" + aTag + " id=\"" + aUser.getAttribute("id") + "\">" + tag("firstname", aUser.getAttribute("firstname"))
				+ tag("name", aUser.getAttribute("name")) + "</" + aTag + ">";
	}

	private static String error(int aNumber, String aDescription) {
		return "<answer><err_no>" + aNumber + "</err_no>" + tag("err_desc", aDescription) + "</answer>";
	}

	/** An element with the text escaped; none for an empty text. */
	private static String tag(String aName, String aText) {
		return aText.isEmpty() ? "" : "<" + aName + ">" + aText.replace("&", "&amp;").replace("<", "&lt;") + "</" + aName + ">";
	}

	/** The text of the first element of that name in the message, "" if there is none. */
	private static String text(Element aMessage, String aName) {
		NodeList lList = aMessage.getElementsByTagName(aName);
		return lList.getLength() > 0 ? lList.item(0).getTextContent().trim() : "";
	}

	private static List<Element> all(String aName) {
		List<Element> lList = new ArrayList<>();
		NodeList lNodes = Data.getElementsByTagName(aName);
		for (int i = 0; i < lNodes.getLength(); i++)
			lList.add((Element) lNodes.item(i));
		return lList;
	}

	private static Element find(String aName, String aAttribute, String aValue) {
		for (Element lElement : all(aName))
			if (lElement.getAttribute(aAttribute).equals(aValue))
				return lElement;
		return null;
	}
}
