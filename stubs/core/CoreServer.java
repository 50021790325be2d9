// Stand-in for the core server that commands the devices (not rebuilt): a plain TCP server on 127.0.0.1:1764 speaking the
// app's framing "ASCCH<serial>\n<xml>\nASCCF<serial>\n". It answers auth from its arguments, reqobj with an apptemplate
// command (the asset template of the gui type), acks fin_* messages, start_scheduler and file chunks (ser="007"), answers
// each ping with a ping, and sends the commands read from standard input, one a line ("@file" sends a file's text).
// Every frame received is printed as "<- xml", every frame sent as "-> xml"; a UDP ping on the same port as "<- udp ping".
//   java stubs/core/CoreServer.java [gui_type [account]]      gui_type sb (default), htm, htm_v or hha
//   java stubs/core/CoreServer.java err "text"                 refuses the authentication with that text
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.regex.*;

public class CoreServer {
	static final Map<String, String> TEMPLATES = Map.of("sb", "template_stadtbote.xml", "htm", "template_moebler.xml",
			"htm_v", "template_moebler_votian.xml", "hha", "template_hochbahn.xml");
	static final Pattern FRAME = Pattern.compile("ASCCH(\\d+)\\n(.*?)\\nASCCF\\1", Pattern.DOTALL);
	static final LinkedBlockingDeque<String> TO_SEND = new LinkedBlockingDeque<>();
	static String[] Args;
	static int Serial = 0;

	public static void main(String[] aArgs) throws Exception {
		Args = aArgs;
		ServerSocket lServer = new ServerSocket(1764, 5, InetAddress.getByName("127.0.0.1"));
		DatagramSocket lUdp = new DatagramSocket(1764, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				DatagramPacket lPacket = new DatagramPacket(new byte[16], 16);
				lUdp.receive(lPacket);
				System.out.println("<- udp ping");
			}
		});
		daemon(() -> {
			BufferedReader lIn = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String lLine; (lLine = lIn.readLine()) != null;)
				if (!lLine.isBlank())
					TO_SEND.put(lLine.startsWith("@") ? Files.readString(Path.of(lLine.substring(1).trim())).trim() : lLine.trim());
		});
		System.out.println("core stand-in on 127.0.0.1:1764");
		while (true)
			serve(lServer.accept());
	}

	interface Job {
		void run() throws Exception;
	}

	static void daemon(Job aJob) {
		Thread lThread = new Thread(() -> {
			try {
				aJob.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		lThread.setDaemon(true);
		lThread.start();
	}

	/** One app connection: answers its frames; once its scheduler is started, sends the queued commands one at a time. */
	static void serve(Socket aSocket) throws IOException {
		System.out.println("app connected");
		Writer lOut = new OutputStreamWriter(aSocket.getOutputStream(), StandardCharsets.UTF_8);
		Reader lIn = new InputStreamReader(aSocket.getInputStream(), StandardCharsets.UTF_8);
		StringBuilder lBuffer = new StringBuilder();
		char[] lChars = new char[8192];
		Thread lSender = null;
		for (int n; (n = lIn.read(lChars)) > 0;) {
			lBuffer.append(lChars, 0, n);
			Matcher lFrame;
			while ((lFrame = FRAME.matcher(lBuffer)).find()) {
				String lXml = lFrame.group(2).trim();
				lBuffer.delete(0, lFrame.end());
				System.out.println("<- " + lXml);
				String lCom = attr(lXml, "com");
				if (lXml.startsWith("<ping"))
					send(lOut, "<ping/>");
				else if ("auth".equals(lCom))
					send(lOut, authAnswer());
				else if ("reqobj".equals(lCom) && lXml.contains("<type>apptemplate</type>"))
					send(lOut, "<command com=\"new\" type=\"apptemplate\" id=\"root\"><payload>" + Base64.getEncoder()
							.encodeToString(Files.readAllBytes(Path.of("src/main/assets", TEMPLATES.get(guiType())))) + "</payload></command>");
				else if ("start_scheduler".equals(lCom)) {
					send(lOut, "<ack ser=\"0\"><com>start_scheduler</com></ack>");
					if (lSender == null)
						(lSender = new Thread(() -> sendQueued(aSocket, lOut))).start();
				} else if (lCom != null && lCom.startsWith("fin_"))
					send(lOut, "<ack ser=\"" + attr(lXml, "ser") + "\"/>");
				else if ("send_mssg".equals(lCom) && "file".equals(attr(lXml, "type")))
					send(lOut, "<ack ser=\"007\"/>");
			}
		}
		aSocket.close();
		System.out.println("app disconnected");
	}

	static void sendQueued(Socket aSocket, Writer aOut) {
		try {
			while (true) {
				String lXml = TO_SEND.take();
				if (aSocket.isClosed()) {
					TO_SEND.putFirst(lXml); // for the next connection
					return;
				}
				send(aOut, lXml);
				Thread.sleep(300); // one frame at a time
			}
		} catch (Exception e) {
			System.out.println("not sent: " + e);
		}
	}

	static String guiType() {
		return Args.length > 0 ? Args[0] : "sb";
	}

	static String authAnswer() {
		if (guiType().equals("err"))
			return "<err><txt>" + (Args.length > 1 ? Args[1] : "Gerät nicht freigeschaltet") + "</txt></err>";
		SimpleDateFormat lUtc = new SimpleDateFormat("yyyyMMddHHmmss");
		lUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String lAccount = Args.length > 1 ? Args[1] : "demo";
		return "<auth><gui_type>" + guiType() + "</gui_type><account>" + lAccount + "</account><cust>" + lAccount
				+ "</cust><user_id>1</user_id><sys_time>" + lUtc.format(new Date())
				+ "</sys_time><alt_conn><conn>127.0.0.1:1764</conn></alt_conn></auth>";
	}

	static String attr(String aXml, String aName) {
		Matcher lMatcher = Pattern.compile("^<\\w+[^>]*?\\s" + aName + "=\"([^\"]*)\"").matcher(aXml);
		return lMatcher.find() ? lMatcher.group(1) : null;
	}

	static synchronized void send(Writer aOut, String aXml) throws IOException {
		String lSerial = String.format("%04d", ++Serial % 10000);
		aOut.write("ASCCH" + lSerial + "\n" + aXml + "\nASCCF" + lSerial + "\n");
		aOut.flush();
		System.out.println("-> " + aXml);
	}
}
