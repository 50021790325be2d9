// Stand-in for the ITC server (not available) that IKEAService, the three ITC screens and the WLAN arrival report
// talk to. Run as `java stubs/itc/ItcServer.java [port] [mac ...]` on 127.0.0.1; port 80 (the app's init URL) by
// default. It logs devices in by MAC (only the MACs given, if any), gives each login its own service URL and token,
// keeps the objects (type, ind0, ind1, data) and the arriving vehicles in memory and answers in the XML the app reads.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves every path with one handler: the query value after its first '=' is URL-decoded and
 * parsed as an XML op element, then answer() dispatches on the path and the op attribute. Any
 * exception becomes a succ="0" answer, which is still sent with status 200. After login, each call
 * must carry the issued token both as its auth attribute and in the path /itc/<token>/. Objects
 * get ids counting up from 1 and are listed in id order. Sessions, objects and vehicles live only
 * in static memory.
 */
public class ItcServer {

	record Obj(String type, String ind0, String ind1, String data) {
	}

	private static final Set<String> DEVICES = new HashSet<String>();
	private static final Map<String, String> SESSIONS = new HashMap<String, String>(); // token -> MAC
	private static final Map<Integer, Obj> OBJECTS = new TreeMap<Integer, Obj>();
	private static final List<String[]> VEHICLES = new ArrayList<String[]>(); // {state, user}
	private static int NextId = 1;

	public static void main(String[] aArgs) throws Exception {
		int lPort = aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 80;
		DEVICES.addAll(Arrays.asList(aArgs).subList(Math.min(1, aArgs.length), aArgs.length));
		HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", lPort), 0);
		lServer.createContext("/", aExchange -> {
			String lAnswer;
			try {
				String lQuery = aExchange.getRequestURI().getRawQuery();
				Element lOp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
						URLDecoder.decode(lQuery.substring(lQuery.indexOf('=') + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)))
						.getDocumentElement();
				lAnswer = answer(aExchange.getRequestURI().getPath(), lOp, lPort);
			} catch (Exception e) {
				lAnswer = fail(String.valueOf(e));
			}
			System.out.println(aExchange.getRequestURI().getPath() + " -> " + lAnswer);
			byte[] lBody = lAnswer.getBytes(StandardCharsets.UTF_8);
			aExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			aExchange.sendResponseHeaders(200, lBody.length);
			aExchange.getResponseBody().write(lBody);
			aExchange.close();
		});
		lServer.start();
		System.out.println("ITC server on 127.0.0.1:" + lPort + (DEVICES.isEmpty() ? ", any device" : ", devices " + DEVICES));
	}

	private static String answer(String aPath, Element aOp, int aPort) {
		if (aPath.startsWith("/cgi-bin/vudi_init/")) {
			String lMac = text(aOp, "mac");
			if (!DEVICES.isEmpty() && !DEVICES.contains(lMac))
				return fail("Geraet " + lMac + " ist nicht freigeschaltet");
			String lToken = UUID.randomUUID().toString();
			SESSIONS.put(lToken, lMac);
			return "<answer succ=\"1\"><srv_url>http://app.service.example" + (aPort == 80 ? "" : ":" + aPort) + "/itc/" + lToken
					+ "</srv_url><auth>" + lToken + "</auth></answer>";
		}
		String lToken = aOp.getAttribute("auth");
		if (!SESSIONS.containsKey(lToken) || !aPath.equals("/itc/" + lToken + "/"))
			return fail("nicht angemeldet");
		String lType = text(aOp, "type"), lInd0 = text(aOp, "ind0"), lInd1 = text(aOp, "ind1"), lData = text(aOp, "data");
		Integer lId = text(aOp, "io_id") == null ? null : Integer.valueOf(text(aOp, "io_id"));
		StringBuilder lOut = new StringBuilder("<answer succ=\"1\">");
		switch (aOp.getAttribute("op")) {
		case "get_obj":
			if ("date".equals(aOp.getAttribute("mode")))
				lInd1 = text(aOp, "date");
			lOut.append("<objs>");
			for (Map.Entry<Integer, Obj> lEntry : OBJECTS.entrySet()) {
				Obj lObj = lEntry.getValue();
				if (lObj.type().equals(lType) && (lInd0 == null || lInd0.equals(lObj.ind0())) && (lInd1 == null || lInd1.equals(lObj.ind1())))
					lOut.append("<obj io_id=\"" + lEntry.getKey() + "\"><data><![CDATA[" + lObj.data() + "]]></data></obj>");
			}
			return lOut + "</objs></answer>";
		case "new_obj":
			lId = NextId++;
			OBJECTS.put(lId, new Obj(lType, lInd0, lInd1, lData));
			return lOut + "<io_id>" + lId + "</io_id></answer>";
		case "upd_obj":
			Obj lOld = OBJECTS.get(lId);
			if (lOld == null)
				return fail("Objekt " + lId + " unbekannt");
			OBJECTS.put(lId, new Obj(lOld.type(), lInd0 != null ? lInd0 : lOld.ind0(), lInd1 != null ? lInd1 : lOld.ind1(), lData != null ? lData : lOld.data()));
			return lOut + "<io_id>" + lId + "</io_id></answer>";
		case "del_obj":
			return OBJECTS.remove(lId) != null ? lOut + "</answer>" : fail("Objekt " + lId + " unbekannt");
		case "vehicle_arriving":
			VEHICLES.add(new String[] { "0", SESSIONS.get(lToken) + " (" + text(aOp, "mode") + ", " + text(aOp, "time") + ")" });
			return lOut + "</answer>";
		case "get_arriving_vehicles":
			lOut.append("<vehicles>");
			for (String[] lVehicle : VEHICLES)
				if (lVehicle[0].equals(text(aOp, "state"))) {
					lOut.append("<vehicle><user>" + lVehicle[1] + "</user></vehicle>");
					if ("1".equals(text(aOp, "set_state_recognized")))
						lVehicle[0] = "1";
				}
			return lOut + "</vehicles></answer>";
		default:
			return fail("unbekannte Operation " + aOp.getAttribute("op"));
		}
	}

	private static String text(Element aOp, String aName) {
		NodeList lNodes = aOp.getElementsByTagName(aName);
		return lNodes.getLength() > 0 ? lNodes.item(0).getTextContent().trim() : null;
	}

	private static String fail(String aError) {
		return "<answer succ=\"0\"><err>" + aError + "</err></answer>";
	}
}
