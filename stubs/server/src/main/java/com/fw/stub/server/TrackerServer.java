/*
 * A plain stand-in of the tracker web service, for running and testing the app here. It is not
 * the real service and does not rebuild the watch: it is a small SOAP 1.1 server on 127.0.0.1
 * (com.sun.net.httpserver) whose users, devices, settings, tracks, health readings, warnings,
 * photos, voices, fences and commands live in memory, loaded from tracker-seed.json. Every reply
 * is computed from that state and the request. It plays the watch's side of a command: a command
 * is answered tracker.commandDelayMs later (default 3000) and its setting applied. It serves over
 * HTTP GET, under /files/, the photo, avatar, voice and APK files it names.
 * Run alone: java com.fw.stub.server.TrackerServer [port]; from tests: TrackerServer.start(0).
 */
package com.fw.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Every request enters handle. A POST is parsed by parseSoap into a method name and a flat
 * parameter map; then, holding the server's monitor, tick answers the commands that have come due,
 * and call builds the reply from the in-memory lists. handle wraps that reply in a Response
 * element or a SOAP fault. Any other request returns bytes from the files map. seed builds the
 * state once, and afterwards it changes only under that monitor. Records are LinkedHashMaps made
 * by rec and tied to a device through their dev field, and every generated id comes from the one
 * counter seq.
 */
public class TrackerServer {
	/**
	 * GetNewWarn accepts this key besides the ones Login has issued.
	 */
	static final String DEFAULT_KEY = "YOUR_API_KEY";
	/**
	 * Durations in milliseconds, as System.currentTimeMillis gives them.
	 */
	static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	/**
	 * The format of every time in a reply; request times are read by the more lenient parseTime.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** Command type = the GetDeviceSetInfo key its parameter is stored under. */
	static final Map<String, String> COMMAND_KEYS = pairs("UPLOAD=uploadTime,D1=uploadTime,LSN=gyd,LED=led,"
			+ "REMOVE=remove,S2=centerPhone,CENTER=centerPhone,S28=centerPhone2,WHITELIST1=bmd,PHB=dhb,"
			+ "WALKTIME=jbqTime,PEDO=pedo,SPOF4G=spof4g,FALLDOWN=falldown,SCF0=SCF0,808SF=SCF0,111=SCF0,"
			+ "SCF1=SCF1,808CF=SCF1,112=SCF1,AUTOHSW=AUTOHSW,LSSET=LSSET,SMSONOFF=SMSONOFF,SOSSMS=SOSSMS,"
			+ "LAG=LAG,LZ=lz,SPOF=spof,PROFILE=PROFILE,DND=dnd,DON=DON,NON=NON,EXT=ext,FON=fon,HORN=horn,"
			+ "MOD=mod,ANS=ans,VON=von,HON=hon,REMIND=remind,DRINKREMIND=drinkremind,SEDENTARY=SEDENTARY,"
			+ "BODYTEMP=BODYTEMP,BTTIMESET=BTTIMESET", ",");
	/** Commands with an effect of their own, or that the watch only acknowledges. */
	static final Set<String> OTHER_COMMANDS = new HashSet<String>(Arrays.asList("SOS", "S8", "BPHRTSET",
			"HRTSTART", "PHBX", "TAKEPILLS", "CR", "CR2", "LOC", "GETTEMP", "BODYTEMP2", "PIC", "POWEROFF",
			"FACTORY", "MONITOR", "FIND", "BON", "DY", "HFY", "109", "110", "GPRS", "RESET", "SPOFOFF"));
	/** Windows time zone id = UTC offset in minutes, as DeviceInfo's labels give them (no DST). */
	static final Map<String, String> ZONES = pairs(""
			+ "Dateline Standard Time=-720;UTC-11=-660;Hawaiian Standard Time=-600;Alaskan Standard Time=-540;"
			+ "Pacific Standard Time (Mexico)=-480;Pacific Standard Time=-480;US Mountain Standard Time=-420;"
			+ "Mountain Standard Time (Mexico)=-420;Mountain Standard Time=-420;"
			+ "Central America Standard Time=-360;Central Standard Time=-360;"
			+ "Central Standard Time (Mexico)=-360;Canada Central Standard Time=-360;"
			+ "SA Pacific Standard Time=-300;Eastern Standard Time=-300;US Eastern Standard Time=-300;"
			+ "Venezuela Standard Time=-270;Paraguay Standard Time=-240;Atlantic Standard Time=-240;"
			+ "Central Brazilian Standard Time=-240;SA Western Standard Time=-240;"
			+ "Pacific SA Standard Time=-240;Newfoundland Standard Time=-210;"
			+ "E. South America Standard Time=-180;Argentina Standard Time=-180;SA Eastern Standard Time=-180;"
			+ "Greenland Standard Time=-180;Montevideo Standard Time=-180;Bahia Standard Time=-180;"
			+ "UTC-02=-120;Mid-Atlantic Standard Time=-120;Azores Standard Time=-60;"
			+ "Cape Verde Standard Time=-60;Morocco Standard Time=0;UTC=0;GMT Standard Time=0;"
			+ "Greenwich Standard Time=0;W. Europe Standard Time=60;Central Europe Standard Time=60;"
			+ "Romance Standard Time=60;Central European Standard Time=60;W. Central Africa Standard Time=60;"
			+ "Namibia Standard Time=60;Jordan Standard Time=120;GTB Standard Time=120;"
			+ "Middle East Standard Time=120;Egypt Standard Time=120;Syria Standard Time=120;"
			+ "South Africa Standard Time=120;FLE Standard Time=120;Turkey Standard Time=120;"
			+ "Israel Standard Time=120;E. Europe Standard Time=120;Arabic Standard Time=180;"
			+ "Kaliningrad Standard Time=180;Arab Standard Time=180;E. Africa Standard Time=180;"
			+ "Iran Standard Time=210;Arabian Standard Time=240;Azerbaijan Standard Time=240;"
			+ "Russian Standard Time=240;Mauritius Standard Time=240;Georgian Standard Time=240;"
			+ "Caucasus Standard Time=240;Afghanistan Standard Time=270;Pakistan Standard Time=300;"
			+ "West Asia Standard Time=300;India Standard Time=330;Sri Lanka Standard Time=330;"
			+ "Nepal Standard Time=345;Central Asia Standard Time=360;Bangladesh Standard Time=360;"
			+ "Ekaterinburg Standard Time=360;Myanmar Standard Time=390;SE Asia Standard Time=420;"
			+ "N. Central Asia Standard Time=420;China Standard Time=480;North Asia Standard Time=480;"
			+ "Singapore Standard Time=480;W. Australia Standard Time=480;Taipei Standard Time=480;"
			+ "Ulaanbaatar Standard Time=480;North Asia East Standard Time=540;Tokyo Standard Time=540;"
			+ "Korea Standard Time=540;Cen. Australia Standard Time=570;AUS Central Standard Time=570;"
			+ "E. Australia Standard Time=600;AUS Eastern Standard Time=600;West Pacific Standard Time=600;"
			+ "Tasmania Standard Time=600;Yakutsk Standard Time=600;Central Pacific Standard Time=660;"
			+ "Vladivostok Standard Time=660;New Zealand Standard Time=720;UTC+12=720;Fiji Standard Time=720;"
			+ "Magadan Standard Time=720;Kamchatka Standard Time=720;Tonga Standard Time=780;"
			+ "Samoa Standard Time=780;"
			, ";");

	private final HttpServer http;
	/**
	 * A cached pool, so each request may run on a thread of its own; call and tick still take
	 * turns under the server's monitor.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Built from the bound port, so with port 0 every URL in a reply carries the port the system
	 * picked.
	 */
	private final String base;
	/**
	 * Read once from the system property at construction; setCommandDelay changes it, and the
	 * change affects only commands sent after that.
	 */
	private long commandDelay = Long.getLong("tracker.commandDelayMs", 3000L);
	/**
	 * The fixed seed makes the generated track, readings and login keys follow the same sequence
	 * on every run with the same seed file and order of calls.
	 */
	private final Random random = new Random(1);
	/**
	 * One counter for the ids of commands, warnings, photos, messages, uploads and fences, so ids
	 * are unique across all of them and grow in creation order.
	 */
	private int seq;
	private String appVersion;
	/**
	 * Minutes east of UTC, taken from the first seed user; used when a request names no TimeZones
	 * or an unknown one.
	 */
	private int defaultZone;
	/**
	 * The seed's settings: each device gets a copy at seed time, and FACTORY copies them back.
	 */
	private Map<String, Object> defaultSettings;
	/**
	 * Keyed by id and kept in seed order, which matters: defaultZone comes from the first user,
	 * and each seeded track is offset by its device's place in this order.
	 */
	private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> devices = new LinkedHashMap<Integer, Map<String, Object>>();
	/** Issued key = {loginType, user or device id}. Keys never expire. */
	private final Map<String, int[]> keys = new HashMap<String, int[]>();
	/**
	 * Each command holds t, when it was sent; ack, when the watch answers; and answered, which
	 * stays null until tick has applied it.
	 */
	private final List<Map<String, Object>> commands = new ArrayList<Map<String, Object>>();
	/**
	 * Kept in insertion order, not time order: seed adds fixes oldest first, but addFix may append
	 * any t, and lastFix takes the one appended last.
	 */
	private final List<Map<String, Object>> fixes = new ArrayList<Map<String, Object>>();
	/**
	 * Blood pressure readings carry diya, gaoya and maibo; oxygen and temperature readings carry
	 * val as a string.
	 */
	private final List<Map<String, Object>> bloodPressure = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> oxygen = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> temperatures = new ArrayList<Map<String, Object>>();
	/**
	 * Added only by seed, in ascending id and time order, which lets GetNewWarn return the first
	 * one after LastID as the oldest.
	 */
	private final List<Map<String, Object>> warnings = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> photos = new ArrayList<Map<String, Object>>();
	/**
	 * What the watch sent the app, keyed by ID with a capital, as GetVoiceImgNewAlter returns it.
	 */
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	/** The voice clips the app sent to devices (UploadVoice). */
	private final List<Map<String, Object>> uploads = new ArrayList<Map<String, Object>>();
	/**
	 * Fences keep the request's values as strings, under their own id and dev.
	 */
	private final List<Map<String, Object>> geofences = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> wifiFences = new ArrayList<Map<String, Object>>();
	/**
	 * Maps a path such as /files/photos/p7.png to its content, which GET serves as is; photos,
	 * avatars, voices, the manual and the APK all live here.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	/**
	 * Binds to the loopback address only, and port 0 lets the system choose. The seed is read and
	 * loaded before the handler is set, so a missing or broken seed throws from here. Serving
	 * begins only with start.
	 */
	public TrackerServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		seed(Json.parse(readSeed()));
		http.createContext("/", this::handle);
		http.setExecutor(executor);
	}

	/**
	 * Constructs the server and starts serving at once, the form tests use.
	 */
	public static TrackerServer start(int port) throws IOException {
		TrackerServer server = new TrackerServer(port);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		TrackerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		// Prints the SOAP URL, so a run with port 0 shows which port was chosen.
		System.out.println(server.getUrl());
	}

	/** The SOAP endpoint, the value for the tracker.url property. */
	public String getUrl() {
		return base + "/openapiv3.asmx";
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		// stop(0) closes at once without waiting for open exchanges, and shutdownNow interrupts
		// handlers that are still running.
		http.stop(0);
		executor.shutdownNow();
	}

	/** How long the watch takes to answer a command, in milliseconds. */
	public synchronized void setCommandDelay(long millis) {
		commandDelay = millis;
	}

	/** The version Login reports; above the app's versionCode it sends the app to the APK. */
	public synchronized void setAppVersion(String version) {
		appVersion = version;
	}

	/** The watch sends the app a voice clip ("voice", seconds long) or a picture ("img"). */
	public synchronized void deviceSends(int device, String type, int seconds) {
		// Stamped with the current time and a fresh id from seq, so it comes after any VoiceId the
		// app already holds.
		addMessage(device, type, seconds, System.currentTimeMillis());
	}

	// ---- seed ----

	/** From the tracker.seed file if set, else the class path, else the source tree. */
	private static String readSeed() throws IOException {
		String path = System.getProperty("tracker.seed");
		if (path == null) {
			try (InputStream in = TrackerServer.class.getResourceAsStream("/tracker-seed.json")) {
				if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Relative to the working directory, so this fallback works only when the server runs
			// from the project root.
			path = "stubs/server/src/main/resources/tracker-seed.json";
		}
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private void seed(Object json) {
		Map<String, Object> s = (Map<String, Object>) json;
		// Rounded down to the whole minute, so 12:34:56.789 becomes 12:34:00.000 and all seeded
		// times fall on minute marks.
		long now = System.currentTimeMillis() / MINUTE * MINUTE;
		appVersion = String.valueOf(s.get("appVersion"));
		defaultSettings = (Map<String, Object>) s.get("settings");
		for (Object o : (List<Object>) s.get("users")) {
			Map<String, Object> u = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			users.put(num(u.get("id")), u);
		}
		// zone falls back to defaultZone, which is still 0 at this point, so a first user with no
		// timeZone or an unknown one makes UTC the default.
		defaultZone = zone((String) users.values().iterator().next().get("timeZone"));
		for (Object o : (List<Object>) s.get("devices")) {
			Map<String, Object> d = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			Map<String, Object> owner = users.get(num(d.get("user")));
			// The owner named in user must exist. A device without its own timeZone, isLBS or
			// isWifi takes the owner's zone, "1" and "0".
			d.putIfAbsent("timeZone", owner.get("timeZone"));
			d.putIfAbsent("isLBS", "1");
			d.putIfAbsent("isWifi", "0");
			// A year after seed time, so status reports 4 only once the server has run that long.
			d.put("expire", now + 365 * DAY);
			// A copy per device, so a command changes only the settings of its own device.
			d.put("settings", new LinkedHashMap<String, Object>(defaultSettings));
			devices.put(num(d.get("id")), d);
		}
		Map<String, Object> track = (Map<String, Object>) s.get("track");
		Map<String, Object> health = (Map<String, Object>) s.get("health");
		// everyMinutes and everyHours must be above zero, or the loops below never end.
		long every = num(track.get("everyMinutes")) * MINUTE, stop = num(track.get("stopMinutes")) * MINUTE;
		long healthEvery = num(health.get("everyHours")) * HOUR;
		// Midnight, in the default zone, of the first of the last days days: with days set to 3,
		// readings start at midnight two days before today.
		long healthStart = LocalDate.now(ZoneOffset.ofTotalSeconds(defaultZone * 60))
				.minusDays(num(health.get("days")) - 1).atStartOfDay().toEpochSecond(ZoneOffset.ofTotalSeconds(defaultZone * 60)) * 1000;
		int n = 0;
		for (int dev : devices.keySet()) {
			// Each device starts 0.01 degrees further north and east than the one before it, so
			// the tracks do not overlap.
			double lat = ((Number) track.get("lat")).doubleValue() + n * 0.01;
			double lng = ((Number) track.get("lng")).doubleValue() + n * 0.01;
			n++;
			// One fix every everyMinutes over the last hours hours, ending at now.
			for (long t = now - num(track.get("hours")) * HOUR; t <= now; t += every) {
				// Fixes within the last stopMinutes reuse the last moving coordinates unchanged,
				// so samePlace treats them as one stop, and GetTracking and status report the
				// device as stopped since then.
				boolean moving = t <= now - stop;
				if (moving) {
					lat += (random.nextDouble() - 0.5) * 0.004;
					lng += (random.nextDouble() - 0.5) * 0.004;
				}
				// Stopped fixes get course 0, speed 0 and g 1. A moving fix gets a course of 0 to
				// 359, a speed of 5 to 34, and a one-in-six chance of being a cell fix (g 0).
				addFix(dev, t, lat, lng, moving ? random.nextInt(360) : 0, moving ? 5 + random.nextInt(30) : 0,
						moving && random.nextInt(6) == 0 ? 0 : 1);
			}
			for (long t = healthStart; t <= now; t += healthEvery) {
				addHealth(dev, t);
			}
		}
		List<Object> warns = (List<Object>) s.get("warnings");
		// Counts all warnings first so that the times below can run from oldest to newest across
		// all devices.
		int count = 0;
		for (Map<String, Object> d : devices.values()) {
			if (Boolean.TRUE.equals(d.get("online"))) count += warns.size();
		}
		for (Map<String, Object> d : devices.values()) {
			// Offline devices get no seeded warnings.
			if (!Boolean.TRUE.equals(d.get("online"))) continue;
			for (Object o : warns) {
				Map<String, Object> w = (Map<String, Object>) o;
				// count drops by one per warning. With two online devices and three seed warnings,
				// count starts at 6, so the times run now-120 min, now-100 min and on to now-20
				// min, in the same order as the ids.
				warnings.add(rec("id", ++seq, "dev", d.get("id"), "text", w.get("text"), "kind", w.get("kind"),
						"t", now - (count--) * 20 * MINUTE));
			}
		}
		for (Map.Entry<String, Object> e : ((Map<String, Object>) s.get("photos")).entrySet()) {
			// The photos map gives a count per device id; photo i is i hours old, so the list runs
			// oldest first.
			for (int i = num(e.getValue()); i > 0; i--) addPhoto(Integer.parseInt(e.getKey()), now - i * HOUR);
		}
		for (Object o : (List<Object>) s.get("messages")) {
			Map<String, Object> m = (Map<String, Object>) o;
			// Seeded messages are an hour old, and a message without a length gets 0.
			addMessage(num(m.get("device")), (String) m.get("type"), m.get("length") == null ? 0 : num(m.get("length")),
					now - HOUR);
		}
		for (Map<String, Object> d : devices.values()) {
			for (Object v : settings(d).values()) {
				String[] slot = String.valueOf(v).split(",", -1);
				// A setting of the form name,number,file.png, the form PHBX stores, gets a
				// placeholder avatar under that file name, so the seed's contacts have pictures to
				// serve.
				if (slot.length == 3 && slot[2].endsWith(".png") && !files.containsKey("/files/avatar/" + slot[2])) {
					files.put("/files/avatar/" + slot[2], png(48, 99));
				}
			}
		}
		// The target of the url that GetDeviceStatusBySOSTracker returns.
		files.put("/files/manual.html", "<html><body><h1>SOS Tracker</h1><p>Hold SOS for 3 s to raise an alarm.</p></body></html>"
				.getBytes(StandardCharsets.UTF_8));
		// The file that the update url from account points to.
		files.put("/files/app.apk", new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	// ---- HTTP and SOAP ----

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "text/xml; charset=utf-8";
		byte[] out;
		try {
			// POST carries SOAP; any other method is treated as a file fetch by path.
			if ("POST".equals(ex.getRequestMethod())) {
				String reply;
				try {
					Map<String, String> p = new HashMap<String, String>();
					String method = parseSoap(ex.getRequestBody().readAllBytes(), p);
					// tick runs first, under the same lock as call, so a command whose delay has
					// passed is answered before this reply is computed; there is no timer.
					synchronized (this) {
						tick();
						reply = call(method, p);
					}
					// call returns null for a name it does not serve, and throwing here turns that
					// into a fault like any other error.
					if (reply == null) throw new IllegalArgumentException("Unknown method " + method);
					// The method's reply, usually JSON, is escaped as text inside Result.
					reply = envelope("<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
							+ xml(reply) + "</" + method + "Result></" + method + "Response>");
				} catch (Exception e) {
					System.err.println("TrackerServer: " + e);
					code = 500;
					reply = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + xml(String.valueOf(e))
							+ "</faultstring></soap:Fault>");
				}
				out = reply.getBytes(StandardCharsets.UTF_8);
			} else {
				String path = ex.getRequestURI().getPath();
				synchronized (this) {
					tick();
					// The path alone picks the file; any query string is ignored.
					out = files.get(path);
				}
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
				// The content type is chosen by file extension only.
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".amr") ? "audio/amr"
						: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			// -1 tells HttpExchange that there is no body, as for a 404.
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			// Closing in finally releases the exchange even when writing fails.
			ex.close();
		}
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/** Reads the first element in Body as the method and its children as parameters, by local name. */
	private static String parseSoap(byte[] body, Map<String, String> params) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace-aware parsing, so getLocalName gives Body and the parameter names without
		// their prefixes.
		f.setNamespaceAware(true);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element bodyElement = null;
		// If the envelope has more than one child named Body, the last one wins, whatever its
		// namespace.
		for (Element e : children(root)) {
			if ("Body".equals(e.getLocalName())) bodyElement = e;
		}
		if (bodyElement == null || children(bodyElement).isEmpty()) throw new IllegalArgumentException("No SOAP body");
		// Only the first element in Body is read. Its child elements are the parameters, and a
		// repeated name keeps the last value.
		Element method = children(bodyElement).get(0);
		for (Element e : children(method)) {
			String value = e.getTextContent(), kind = "";
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				// Attributes without a namespace may have no local name, so the node name is used
				// instead.
				String name = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
				// A nil or null attribute set to true stores the key with a null value, which
				// differs from an absent key: call's containsKey checks see the key, and num then
				// throws on the null.
				if ((name.equals("null") || name.equals("nil")) && "true".equals(a.getNodeValue())) value = null;
				if (name.equals("type")) kind = a.getNodeValue();
			}
			// A base64-typed value is decoded, with line breaks allowed by the MIME decoder, and
			// kept as lowercase hex, so AQI= becomes 0102; unhex turns it back into bytes.
			if (value != null && kind.endsWith("base64")) value = hex(Base64.getMimeDecoder().decode(value));
			params.put(e.getLocalName(), value);
		}
		return method.getLocalName();
	}

	/**
	 * Element children only; text, comments and whitespace between tags are skipped.
	 */
	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) l.add((Element) n);
		}
		return l;
	}

	private static String xml(String s) {
		// Escapes only what element text needs; quotes are left as they are.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- methods ----

	/** The reply text of a method, or null for a method this service does not have. */
	private String call(String method, Map<String, String> p) {
		long now = System.currentTimeMillis();
		// Times in the reply use the request's TimeZones, falling back to defaultZone when the id
		// is absent or unknown.
		int tz = p.containsKey("TimeZones") ? zone(p.get("TimeZones")) : defaultZone;
		// Null when DeviceID is absent or names no device; a DeviceID sent as nil throws in num.
		Map<String, Object> d = p.containsKey("DeviceID") ? devices.get(num(p.get("DeviceID"))) : null;
		// These methods need no device and return straight away.
		switch (method) {
		case "Login":
			return login(p);
		case "GetDeviceList": {
			List<Object> arr = new ArrayList<Object>();
			for (Map<String, Object> dev : devices.values()) {
				// Lists only the devices whose user matches ID; an empty list gives state 2002.
				if (num(dev.get("user")) == num(p.get("ID"))) {
					arr.add(rec("id", dev.get("id"), "name", dev.get("name"), "model", dev.get("model"), "sn", dev.get("sn"),
							"sendCommand", ""));
				}
			}
			return arr.isEmpty() ? state(2002) : Json.write(rec("state", 0, "arr", arr));
		}
		case "InitUserPass":
			for (Map<String, Object> u : users.values()) {
				// Both the login name and the phone must match; the password is then reset to a
				// fixed value.
				if (u.get("loginName").equals(p.get("LoginName")) && u.get("phone").equals(p.get("CellPhone"))) {
					u.put("pass", "123456");
					return "1";
				}
			}
			return "0";
		case "InitDevicePass":
			for (Map<String, Object> dev : devices.values()) {
				if (dev.get("sn").equals(p.get("IMEI")) && dev.get("cellPhone").equals(p.get("CellPhone"))) {
					dev.put("pass", "123456");
					return "1";
				}
			}
			return "0";
		case "UpdateUserPass":
		case "UpdateDevicePass": {
			// UpdateUserPass looks the user up by UserID, and UpdateDevicePass uses the device
			// named by DeviceID. A missing account, a wrong old password or an empty new one gives
			// 0.
			Map<String, Object> who = method.equals("UpdateUserPass") ? users.get(num(p.get("UserID"))) : d;
			if (who == null || !who.get("pass").equals(p.get("OldPass")) || p.get("NewPass") == null
					|| p.get("NewPass").isEmpty()) return "0";
			who.put("pass", p.get("NewPass"));
			return "1";
		}
		case "GetUserInfo": {
			Map<String, Object> u = users.get(num(p.get("UserID")));
			if (u == null) return state(2002);
			return Json.write(rec("state", 0, "name", u.get("name"), "loginName", u.get("loginName"), "contact",
					u.get("contact"), "phone", u.get("phone"), "email", u.get("email"), "address", u.get("address")));
		}
		}
		if (method.equals("GetNewWarn") || method.equals("GetVoiceImgNewAlter")) {
			return feed(method, p, tz);
		}
		if (method.equals("GetAddressByLatlng")) {
			// There is no geocoding: the address is the coordinates to six places with a dot as
			// the decimal mark, so Lat 1.3 gives 1.300000.
			return String.format(Locale.ROOT, "%.6f, %.6f", Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng")));
		}
		if (method.equals("DelDevicePhoto")) {
			// Any device's photo may be deleted by id. Its full-size and thumbnail files go too,
			// so their URLs then give 404.
			Map<String, Object> photo = find(photos, "id", num(p.get("PhotoID")));
			if (photo == null) return "0";
			photos.remove(photo);
			files.remove("/files/photos/" + photo.get("name"));
			files.remove("/files/thumbs/" + photo.get("name"));
			return "1";
		}
		if (method.equals("GetResponse")) {
			Map<String, Object> c = find(commands, "id", num(p.get("CommandID")));
			// isResponse becomes 1 only after tick has applied the command, which happens on the
			// first request after its delay.
			return c == null ? state(2002) : Json.write(rec("state", 0, "isResponse", c.get("answered") != null ? 1 : 0));
		}
		// The device methods; any other name gives null and so an unknown-method fault.
		if (!Arrays.asList("GetDeviceStatusBySOSTracker", "GetDeviceDetail", "UpdateDevice", "UpdateDeviceTimeZone",
				"GetDeviceSetInfo", "SendCommandByAPP", "GetTracking", "GetDevicesHistory", "SaveGeofence",
				"SaveWifiGeofence", "GetGeofence", "GetWifiGeofence", "GetDevicePhoto", "UploadVoice", "GetJiankang",
				"GetXueyang", "GetTemperature", "UpdateStep", "GetCommandList").contains(method)) {
			return null;
		}
		if (d == null) {
			// With no such device, SendCommandByAPP replies -1, the Save methods and UpdateStep
			// reply 0, and the rest reply state 2002.
			return method.equals("SendCommandByAPP") ? "-1" : method.startsWith("Save") || method.equals("UpdateStep")
					? "0" : state(2002);
		}
		int dev = num(d.get("id"));
		// The device's live settings map: the puts below persist and show in later
		// GetDeviceSetInfo replies.
		Map<String, Object> st = settings(d);
		switch (method) {
		case "GetDeviceStatusBySOSTracker": {
			Map<String, Object> warn = null;
			String filter = p.get("FilterWarn") == null ? "" : p.get("FilterWarn");
			for (Map<String, Object> w : warnings) {
				int kind = num(w.get("kind"));
				// Keeps the last warning in list order that belongs to the device, is less than a
				// day old and is not filtered out. FilterWarn holds one 0 or 1 per kind, indexed
				// by kind, so 0100 hides kind 1; kinds beyond its length are never hidden.
				if (num(w.get("dev")) == dev && time(w) >= now - DAY && !(kind < filter.length() && filter.charAt(kind) == '1')) {
					warn = w;
				}
			}
			return Json.write(rec("state", 0, "status", status(d), "warnTxt", warn == null ? "" : warn.get("text"),
					"warnTime", warn == null ? "" : format(time(warn), tz), "url", base + "/files/manual.html"));
		}
		case "GetDeviceDetail":
			// The expiry is cut to its date, the first ten characters of the yyyy-MM-dd HH:mm:ss
			// form.
			return Json.write(rec("state", 0, "name", d.get("name"), "sn", d.get("sn"), "hireExpireTime",
					format(time(d, "expire"), tz).substring(0, 10), "type", d.get("typeName"), "phone", d.get("phone"),
					"userName", d.get("userName"), "cellPhone", d.get("cellPhone"), "timeZone", d.get("timeZone"),
					"isLBS", d.get("isLBS"), "isWifi", d.get("isWifi")));
		case "UpdateDevice":
			d.put("name", p.get("DeviceName"));
			// Parameter names are read as the requests spell them; an absent parameter stores
			// null.
			d.put("phone", p.get("PhoneNumbe"));
			d.put("userName", p.get("CarUserName"));
			d.put("cellPhone", p.get("CellPhone"));
			d.put("isLBS", p.get("IsLBS"));
			d.put("isWifi", p.get("IsWifi"));
			return state(2005);
		case "UpdateDeviceTimeZone":
			d.put("timeZone", p.get("TimeZone"));
			return state(2005);
		case "GetDeviceSetInfo": {
			Map<String, Object> r = rec("state", 0);
			// Settings are spread at the top level after state. phone, timeZone and PHBXURL then
			// overwrite any setting of the same name. PHBXURL is the prefix for the avatar file
			// names that PHBX settings end in.
			r.putAll(st);
			r.put("phone", d.get("phone"));
			r.put("timeZone", d.get("timeZone"));
			r.put("PHBXURL", base + "/files/avatar/");
			return Json.write(r);
		}
		case "UpdateStep":
			// Stored as the strings sent, in the live settings, so GetDeviceSetInfo returns them
			// as tizhong and buju.
			st.put("tizhong", p.get("Tizhong"));
			st.put("buju", p.get("Buju"));
			return "1";
		case "SendCommandByAPP": {
			String type = p.get("CommandType");
			// An offline device is refused with -2 before the type is checked; a missing or
			// unknown type gives -4.
			if (!Boolean.TRUE.equals(d.get("online"))) return "-2";
			if (type == null || !COMMAND_KEYS.containsKey(type) && !OTHER_COMMANDS.contains(type)) return "-4";
			// ack is when the watch answers; with a delay of 0, the tick of the next request
			// answers the command.
			Map<String, Object> c = rec("id", ++seq, "dev", dev, "type", type, "param", p.get("Paramter"), "t", now,
					"ack", now + commandDelay, "answered", null);
			commands.add(c);
			// The reply is the new command id, which GetResponse then polls.
			return String.valueOf(c.get("id"));
		}
		case "GetCommandList": {
			List<Object> arr = new ArrayList<Object>();
			// Newest first, since commands are appended in the order they are sent.
			for (int i = commands.size() - 1; i >= 0; i--) {
				Map<String, Object> c = commands.get(i);
				if (num(c.get("dev")) != dev) continue;
				arr.add(rec("id", c.get("id"), "commandType", c.get("type"), "paramter",
						c.get("param") == null ? "" : c.get("param"), "sendTime", format(time(c), tz), "isResponse",
						c.get("answered") != null ? 1 : 0, "responseTime",
						c.get("answered") != null ? format(time(c, "answered"), tz) : ""));
			}
			return Json.write(rec("state", 0, "arr", arr));
		}
		case "GetTracking": {
			Map<String, Object> f = lastFix(dev);
			if (f == null) return state(2002);
			// Whole minutes spent at the last fix's place. If the last three fixes share a point
			// and the first of them was 12 minutes ago, stm is 12 and isStop is 1; anything under
			// 5 minutes counts as moving.
			long stopped = (now - stoppedSince(dev)) / MINUTE;
			Map<String, Object> r = rec("state", 0, "positionTime", format(time(f), tz), "lat", coordinate(f.get("lat")),
					"lng", coordinate(f.get("lng")), "course", String.valueOf(f.get("course")), "speed",
					String.valueOf(f.get("speed")), "isStop", stopped >= 5 ? 1 : 0, "stm", String.valueOf(stopped),
					"isGPS", f.get("g"), "status", status(d));
			// temp comes from the device's most recently added temperature reading, if there is
			// one.
			if (last(temperatures, dev) != null) r.put("temp", last(temperatures, dev).get("val"));
			return Json.write(r);
		}
		case "GetDevicesHistory": {
			// StartTime and EndTime are read in the request's zone. SelectCount caps how many
			// fixes are returned, keeping the first ones in list order.
			long from = parseTime(p.get("StartTime"), tz), to = parseTime(p.get("EndTime"), tz);
			int max = p.containsKey("SelectCount") ? num(p.get("SelectCount")) : Integer.MAX_VALUE;
			List<Object> arr = new ArrayList<Object>();
			Map<String, Object> prev = null;
			long stopStart = 0;
			for (Map<String, Object> f : fixes) {
				if (num(f.get("dev")) != dev) continue;
				// The stop run is tracked over all of the device's fixes, before the range and LBS
				// filters are applied, so stm for the first fix in range counts from a stop that
				// began before StartTime. Fixes at one point at 10:00, 10:05 and 10:10 give stop
				// 0, 1, 1 and stm 0, 5, 10.
				boolean stop = prev != null && samePlace(prev, f);
				stopStart = stop ? stopStart : time(f);
				prev = f;
				// ShowLBS 0 drops cell fixes (g 0). Fixes past SelectCount are left out of the
				// reply but still walked for stop tracking.
				if (time(f) < from || time(f) > to || "0".equals(p.get("ShowLBS")) && num(f.get("g")) == 0
						|| arr.size() >= max) continue;
				arr.add(rec("pt", format(time(f), tz), "lat", coordinate(f.get("lat")), "lng", coordinate(f.get("lng")),
						"c", String.valueOf(f.get("course")), "s", String.valueOf(f.get("speed")), "stop", stop ? 1 : 0,
						"g", f.get("g"), "stm", String.valueOf((time(f) - stopStart) / MINUTE)));
			}
			// No fix in range gives state 2002.
			return arr.isEmpty() ? state(2002) : Json.write(rec("state", 0, "devices", arr));
		}
		case "GetJiankang":
		case "GetXueyang":
		case "GetTemperature": {
			long from = parseTime(p.get("StartTime"), tz), to = parseTime(p.get("EndTime"), tz);
			// GetJiankang reads blood pressure, GetXueyang reads oxygen, and GetTemperature reads
			// temperatures.
			List<Map<String, Object>> source = method.equals("GetJiankang") ? bloodPressure
					: method.equals("GetXueyang") ? oxygen : temperatures;
			List<Object> arr = new ArrayList<Object>();
			for (Map<String, Object> h : source) {
				if (num(h.get("dev")) != dev || time(h) < from || time(h) > to) continue;
				// time is just HH:mm, characters 11 to 16 of the formatted time.
				Map<String, Object> r = rec("time", format(time(h), tz).substring(11, 16));
				r.putAll(h);
				r.remove("dev");
				r.remove("t");
				// val is renamed xueyang for oxygen and temp for temperature; blood pressure
				// readings have no val and keep diya, gaoya and maibo.
				if (r.containsKey("val")) r.put(method.equals("GetXueyang") ? "xueyang" : "temp", r.remove("val"));
				arr.add(r);
			}
			// a day without readings is an empty list: DataSheet shows no_result for it
			return Json.write(rec("state", 0, "arr", arr));
		}
		case "SaveGeofence": {
			Map<String, Object> g = find(geofences, "id", num(p.get("GeofenceID")));
			// An id that is unknown or belongs to another device makes a new fence with a fresh
			// id; GeofenceID must still be present and numeric, or num throws.
			if (g == null || num(g.get("dev")) != dev) {
				g = rec("id", ++seq, "dev", dev);
				geofences.add(g);
			}
			// Every save overwrites all fields with the strings sent.
			g.putAll(rec("name", p.get("GeofenceName"), "remark", p.get("Remark") == null ? "" : p.get("Remark"),
					"lat", p.get("Lat"), "lng", p.get("Lng"), "radius", p.get("Radius"), "mapType", p.get("MapType")));
			return String.valueOf(g.get("id"));
		}
		case "SaveWifiGeofence": {
			Map<String, Object> g = null;
			for (Map<String, Object> w : wifiFences) {
				// WiFi fences are matched by name within the device; a matching fence keeps its
				// id, and only its MAC changes.
				if (num(w.get("dev")) == dev && w.get("name").equals(p.get("FenceName"))) g = w;
			}
			if (g == null) {
				g = rec("id", ++seq, "dev", dev, "name", p.get("FenceName"));
				wifiFences.add(g);
			}
			g.put("mac", p.get("WifiMac"));
			return String.valueOf(g.get("id"));
		}
		case "GetGeofence":
		case "GetWifiGeofence": {
			List<Object> arr = new ArrayList<Object>();
			for (Map<String, Object> g : method.equals("GetGeofence") ? geofences : wifiFences) {
				if (num(g.get("dev")) != dev) continue;
				// A copy, so removing dev for the reply leaves the stored fence intact.
				Map<String, Object> r = new LinkedHashMap<String, Object>(g);
				r.remove("dev");
				arr.add(r);
			}
			return Json.write(rec("state", 0, "arr", arr));
		}
		case "GetDevicePhoto": {
			List<Object> arr = new ArrayList<Object>();
			// Newest first. Ids go out as strings, and a photo's URLs are the imgUrl and smallUrl
			// prefixes plus its photoName.
			for (int i = photos.size() - 1; i >= 0; i--) {
				Map<String, Object> ph = photos.get(i);
				if (num(ph.get("dev")) == dev) {
					arr.add(rec("id", String.valueOf(ph.get("id")), "photoName", ph.get("name"), "createTime",
							format(time(ph), tz)));
				}
			}
			return arr.isEmpty() ? state(2002) : Json.write(rec("state", 0, "imgUrl", base + "/files/photos/", "smallUrl",
					base + "/files/thumbs/", "photos", arr));
		}
		default: { // UploadVoice
			// Voice arrives as hex, either sent that way or made from base64 by parseSoap; unhex
			// turns it into the stored file.
			String voice = p.get("Voice") == null ? "" : p.get("Voice").trim();
			if (voice.isEmpty()) return state(2001); // nothing was recorded
			// seq is bumped once here, and the same value becomes the upload's id below.
			String path = "/files/voice/u" + (++seq) + ".amr";
			files.put(path, unhex(voice));
			// Length must be numeric, or num throws.
			uploads.add(rec("id", seq, "dev", dev, "path", path, "length", num(p.get("Length")), "t", now));
			return Json.write(rec("state", 0, "Path", base + path));
		}
		}
	}

	private String login(Map<String, String> p) {
		// Name is trimmed; a missing LoginType means 0, a user login.
		String name = p.get("Name") == null ? "" : p.get("Name").trim(), pass = p.get("Pass");
		int type = p.get("LoginType") == null ? 0 : num(p.get("LoginType"));
		// A key is drawn on every attempt, failed ones included, which moves the shared random
		// sequence on.
		String key = "K" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		if (type == 0) {
			for (Map<String, Object> u : users.values()) {
				// Users match by loginName and pass; a null Pass never matches.
				if (u.get("loginName").equals(name) && u.get("pass").equals(pass)) {
					keys.put(key, new int[] { 0, num(u.get("id")) });
					Map<String, Object> info = account(u, key);
					info.put("userID", u.get("id"));
					return Json.write(rec("state", 0, "userInfo", info));
				}
			}
		} else {
			for (Map<String, Object> d : devices.values()) {
				// Devices match by sn or by name. The reply is the owner's account data plus the
				// device fields, so the owner must exist.
				if ((d.get("sn").equals(name) || d.get("name").equals(name)) && d.get("pass").equals(pass)) {
					keys.put(key, new int[] { 1, num(d.get("id")) });
					Map<String, Object> info = account(users.get(num(d.get("user"))), key);
					info.putAll(rec("deviceID", d.get("id"), "deviceName", d.get("name"), "model", d.get("model"), "sn",
							d.get("sn"), "timeZone", d.get("timeZone")));
					return Json.write(rec("state", 0, "deviceInfo", info));
				}
			}
		}
		// No match gives state 1002.
		return state(1002);
	}

	private Map<String, Object> account(Map<String, Object> u, String key) {
		// url serves the APK from the files map, and key2018 carries the key just issued.
		return rec("version", appVersion, "url", base + "/files/app.apk", "warnStr", u.get("warnStr"), "ad", "", "adurl",
				"", "timeZone", u.get("timeZone"), "key2018", key);
	}

	/**
	 * GetNewWarn: the oldest warning after LastID in scope (3001 for a key this service did not
	 * issue). GetVoiceImgNewAlter: all device messages after VoiceId, oldest first.
	 */
	private String feed(String method, Map<String, String> p, int tz) {
		// TypeID 0 means ID is a user and the scope is all of that user's devices; any other value
		// means ID is one device.
		boolean user = num(p.get("TypeID")) == 0;
		int id = num(p.get("ID"));
		boolean voice = method.equals("GetVoiceImgNewAlter");
		// Only GetNewWarn checks Key; message polling needs none.
		if (!voice && !DEFAULT_KEY.equals(p.get("Key")) && !keys.containsKey(p.get("Key"))) return state(3001);
		int after = num(p.get(voice ? "VoiceId" : "LastID"));
		List<Object> arr = new ArrayList<Object>();
		for (Map<String, Object> r : voice ? messages : warnings) {
			Map<String, Object> d = devices.get(num(r.get("dev")));
			boolean inScope = user ? num(d.get("user")) == id : num(d.get("id")) == id;
			// Records are in id order, so skipping ids up to after and returning the first warning
			// left gives the next one: with LastID 5 and warnings 3, 6 and 9 in scope, the reply
			// is 6.
			if (!inScope || num(r.get(voice ? "ID" : "id")) <= after) continue;
			if (!voice) {
				return Json.write(rec("state", 0, "id", r.get("id"), "deviceID", r.get("dev"), "warnTxt", r.get("text"),
						"warnTime", format(time(r), tz)));
			}
			arr.add(rec("ID", r.get("ID"), "DeviceId", r.get("dev"), "Type", "img".equals(r.get("type")) ? 1 : 0,
					"Path", base + r.get("path"), "Length", r.get("length"), "Time", format(time(r), tz)));
		}
		// An empty warning result still echoes LastID as id, with state 2002.
		if (arr.isEmpty()) return voice ? state(2002) : Json.write(rec("state", 2002, "id", after));
		return Json.write(rec("state", 0, "arr", arr));
	}

	// ---- the watch's side ----

	/** Answers the commands whose time has come and applies their effect. */
	private void tick() {
		// Runs on every request, so a command comes due only when some request arrives after its
		// ack time.
		long now = System.currentTimeMillis();
		for (Map<String, Object> c : commands) {
			if (c.get("answered") == null && time(c, "ack") <= now) {
				// The command is applied before it is marked, so an exception from apply leaves it
				// unanswered for the next tick and fails the request that ran the tick.
				apply(devices.get(num(c.get("dev"))), (String) c.get("type"), c.get("param") == null ? "" : (String) c.get("param"));
				c.put("answered", now);
			}
		}
	}

	private void apply(Map<String, Object> d, String type, String p) {
		int dev = num(d.get("id"));
		long now = System.currentTimeMillis();
		Map<String, Object> st = settings(d);
		// The -1 limit keeps empty parts, so "a,,b" gives three parts.
		String[] parts = p.split(",", -1);
		String key = COMMAND_KEYS.get(type);
		if (key != null) {
			Object old = st.get(key);
			// The raw parameter is stored under the type's key first. It stays an Integer only
			// when the old value was a number and the new one is a whole number: an old 60 and
			// "300" give 300, while "abc" replaces it with text.
			st.put(key, old instanceof Number && p.trim().matches("-?\\d+") ? (Object) Integer.valueOf(p.trim()) : p);
		}
		switch (type) {
		case "SOS":
		case "S8":
			// Up to three numbers go to sos1, sos2 and sos3; with fewer parts, the rest are set to
			// empty.
			for (int i = 0; i < 3; i++) st.put("sos" + (i + 1), i < parts.length ? parts[i] : "");
			break;
		case "BPHRTSET":
			// The parameter is max-min, so 120-60 gives maxHRT 120 and minHRT 60; fractions are
			// cut off.
			st.put("maxHRT", (int) Double.parseDouble(p.split("-")[0]));
			st.put("minHRT", (int) Double.parseDouble(p.split("-")[1]));
			break;
		case "HRTSTART":
			// 1 takes a reading at once; any other value is stored as hrtstart.
			if (p.equals("1")) bloodPressure.add(rec("dev", dev, "t", now, "diya", 70 + random.nextInt(16), "gaoya",
					110 + random.nextInt(21), "maibo", 60 + random.nextInt(31)));
			else st.put("hrtstart", p);
			break;
		case "PHBX": {
			String file = "";
			// The parameter is slot,name,number,hexImage. With an image, the file is named
			// device_slot.png, so device 7 slot 2 gives 7_2.png. The setting becomes
			// name,number,file with every '-' removed, the form the seed scan reads and PHBXURL
			// prefixes.
			if (parts.length > 3 && !parts[3].isEmpty()) {
				file = dev + "_" + parts[0] + ".png";
				files.put("/files/avatar/" + file, unhex(parts[3]));
			}
			st.put("PHBX" + parts[0], ((parts.length > 1 ? parts[1] : "") + "," + (parts.length > 2 ? parts[2] : "")
					+ "," + file).replace("-", ""));
			break;
		}
		case "TAKEPILLS": {
			// The slot is the second part if it is all digits, else 1. Slot 0 is stored as 1,
			// slots above 3 are dropped, and the whole parameter is kept as the value.
			int slot = parts.length > 1 && parts[1].trim().matches("\\d+") ? Integer.parseInt(parts[1].trim()) : 1;
			if (slot >= 0 && slot <= 3) st.put("TAKEPILLS" + Math.max(slot, 1), p);
			break;
		}
		case "CR":
		case "CR2":
		case "LOC": {
			Map<String, Object> f = lastFix(dev);
			// Adds a fresh GPS fix within 0.001 degrees of the last one, or of fixed coordinates
			// when the device has none.
			double lat = f == null ? 1.2966 : ((Number) f.get("lat")).doubleValue();
			double lng = f == null ? 103.7764 : ((Number) f.get("lng")).doubleValue();
			addFix(dev, now, lat + (random.nextDouble() - 0.5) * 0.002, lng + (random.nextDouble() - 0.5) * 0.002,
					random.nextInt(360), 1 + random.nextInt(10), 1);
			break;
		}
		case "GETTEMP":
		case "BODYTEMP2":
			// A reading from 36.2 to 37.0 in steps of a tenth.
			temperatures.add(rec("dev", dev, "t", now, "val", String.format(Locale.ROOT, "%.1f", 36.2 + random.nextInt(9) / 10.0)));
			break;
		case "PIC":
			// When the parameter is all digits, it is the number of photos to take; otherwise one
			// is taken.
			for (int i = p.matches("\\d+") ? Integer.parseInt(p) : 1; i > 0; i--) addPhoto(dev, now);
			break;
		case "POWEROFF":
			// Marks the device offline: later commands get -2, and status reports 3.
			d.put("online", false);
			break;
		case "FACTORY":
			// Replaces every setting, including those set by SOS or PHBX, with the seed's.
			st.clear();
			st.putAll(defaultSettings);
			break;
		}
	}

	// ---- state helpers ----

	/** A fix of the device at time t (ms); g is its kind as isGPS gives it (0 cell, 1 GPS, 4 BeiDou). */
	public synchronized void addFix(int dev, long t, double lat, double lng, int course, int speed, int g) {
		// Appended without sorting, so a fix with an earlier t that is added later still counts as
		// the last fix.
		fixes.add(rec("dev", dev, "t", t, "lat", lat, "lng", lng, "course", course, "speed", speed, "g", g));
	}

	private void addHealth(int dev, long t) {
		// Ranges: diya 70 to 85, gaoya 110 to 130, maibo 60 to 90, oxygen 95 to 99 and temperature
		// 36.2 to 37.0.
		bloodPressure.add(rec("dev", dev, "t", t, "diya", 70 + random.nextInt(16), "gaoya", 110 + random.nextInt(21),
				"maibo", 60 + random.nextInt(31)));
		oxygen.add(rec("dev", dev, "t", t, "val", String.valueOf(95 + random.nextInt(5))));
		temperatures.add(rec("dev", dev, "t", t, "val", String.format(Locale.ROOT, "%.1f", 36.2 + random.nextInt(9) / 10.0)));
	}

	private void addPhoto(int dev, long t) {
		// The id also names both files, so p7.png is served under photos at 64 pixels and under
		// thumbs at 16.
		int id = ++seq;
		photos.add(rec("id", id, "dev", dev, "name", "p" + id + ".png", "t", t));
		files.put("/files/photos/p" + id + ".png", png(64, id));
		files.put("/files/thumbs/p" + id + ".png", png(16, id));
	}

	private void addMessage(int dev, String type, int length, long t) {
		int id = ++seq;
		// Any type other than img is kept as voice, with a silent AMR file.
		boolean img = "img".equals(type);
		String path = "/files/" + (img ? "img/m" + id + ".png" : "voice/m" + id + ".amr");
		files.put(path, img ? png(64, id) : amr());
		// ID is written with a capital, the key feed reads for messages.
		messages.add(rec("ID", id, "dev", dev, "type", img ? "img" : "voice", "path", path, "length", length, "t", t));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> settings(Map<String, Object> d) {
		return (Map<String, Object>) d.get("settings");
	}

	private Map<String, Object> lastFix(int dev) {
		return last(fixes, dev);
	}

	private static Map<String, Object> last(List<Map<String, Object>> list, int dev) {
		// Scans from the end, so it returns the record added last for the device, whatever its
		// time.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (num(list.get(i).get("dev")) == dev) return list.get(i);
		}
		return null;
	}

	/** The time of the first fix of the run of fixes at the last fix's place. */
	private long stoppedSince(int dev) {
		// The device must have a fix; callers check lastFix first.
		Map<String, Object> lastFix = lastFix(dev);
		long since = time(lastFix);
		for (int i = fixes.size() - 1; i >= 0; i--) {
			Map<String, Object> f = fixes.get(i);
			if (num(f.get("dev")) != dev) continue;
			// Stops at the first earlier fix elsewhere: for fixes A, B, B, B it gives the time of
			// the first B.
			if (!samePlace(f, lastFix)) break;
			since = time(f);
		}
		return since;
	}

	/** 3 offline, 4 expired, 0 no position yet, "2-Nmin" stopped for N minutes, 1 moving. */
	private Object status(Map<String, Object> d) {
		int dev = num(d.get("id"));
		long now = System.currentTimeMillis();
		// The checks run in this order, so an offline device reports 3 even if it has expired.
		if (!Boolean.TRUE.equals(d.get("online"))) return 3;
		if (time(d, "expire") < now) return 4;
		if (lastFix(dev) == null) return 0;
		long stopped = (now - stoppedSince(dev)) / MINUTE;
		// After 7 minutes in place this is the string 2-7min; otherwise it is the number 1, and
		// JSON writes the two as a string and a number.
		return stopped >= 5 ? "2-" + stopped + "min" : (Object) 1;
	}

	private static boolean samePlace(Map<String, Object> a, Map<String, Object> b) {
		// Compares the stored values exactly, so only fixes with identical coordinates count as
		// one place, as seed's stopped fixes have.
		return a.get("lat").equals(b.get("lat")) && a.get("lng").equals(b.get("lng"));
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, int value) {
		for (Map<String, Object> r : list) {
			// Returns the first match in list order; a record without the key throws in num.
			if (num(r.get(key)) == value) return r;
		}
		return null;
	}

	// ---- small helpers ----

	static Map<String, Object> rec(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// Keys and values alternate. A key given twice keeps its first position with the later
		// value, and an odd count throws.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String state(int state) {
		return "{\"state\":" + state + "}";
	}

	private static Map<String, String> pairs(String text, String separator) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : text.split(separator)) {
			// Splits each piece on its last '=' and skips pieces without one; the separator is
			// used as a regex, and both separators used here are plain characters.
			if (pair.contains("=")) m.put(pair.substring(0, pair.lastIndexOf('=')), pair.substring(pair.lastIndexOf('=') + 1));
		}
		return m;
	}

	private static int num(Object o) {
		// Numbers are truncated by intValue. Anything else is trimmed and parsed, so " 42 " gives
		// 42 and null throws NumberFormatException.
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
	}

	private static long time(Map<String, Object> r) {
		return time(r, "t");
	}

	private static long time(Map<String, Object> r, String key) {
		// The field must hold a Number, or this throws.
		return ((Number) r.get(key)).longValue();
	}

	/** UTC offset in minutes of a Windows zone id; unknown ids get the seed user's zone. */
	private int zone(String id) {
		// Ids are trimmed before the lookup.
		String minutes = id == null ? null : ZONES.get(id.trim());
		return minutes == null ? defaultZone : Integer.parseInt(minutes);
	}

	private static String format(long t, int zone) {
		// floorDiv keeps times before the epoch on the right second. The zone in minutes becomes
		// an offset in seconds, so 480 shows UTC plus eight hours.
		return LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1000), 0, ZoneOffset.ofTotalSeconds(zone * 60)).format(TIME);
	}

	/** Reads "yyyy/M/d H:m:s" leniently (any separators, no zero padding needed) in the zone. */
	private static long parseTime(String s, int zone) {
		// Splits on runs of non-digits, and missing fields stay 0, so a date alone means midnight.
		// A missing month or day makes LocalDateTime.of throw, and so does a leading non-digit,
		// which leaves an empty first field.
		String[] f = s.trim().split("[^0-9]+");
		int[] v = new int[6];
		for (int i = 0; i < 6 && i < f.length; i++) v[i] = Integer.parseInt(f[i]);
		return LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5]).toEpochSecond(ZoneOffset.ofTotalSeconds(zone * 60)) * 1000;
	}

	private static String coordinate(Object value) {
		// Six decimals with a dot, in any locale.
		return String.format(Locale.ROOT, "%.6f", ((Number) value).doubleValue());
	}

	private static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		// The & 0xff mask keeps negative bytes to two digits, so -1 gives ff.
		for (byte x : bytes) b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
		return b.toString();
	}

	private static byte[] unhex(String s) {
		byte[] out = new byte[s.length() / 2];
		// Reads pairs of hex digits; an odd trailing digit is dropped.
		for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	/** A solid square PNG whose colour follows the seed number. */
	private static byte[] png(int size, int seed) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The hue steps by 0.17 per seed and wraps at 1, so consecutive ids get clearly different
		// colours.
		g.setColor(Color.getHSBColor((seed * 0.17f) % 1f, 0.6f, 0.85f));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The AMR-NB file header and one silent 12.2 kbit/s frame. */
	private static byte[] amr() {
		// copyOf pads the header with zeros to 38 bytes.
		byte[] b = Arrays.copyOf("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 6 + 32);
		b[6] = 0x3c;
		return b;
	}
}
