/*
 * Stand-in for the lesson web service (the SOAP .asmx service), the media web server and the
 * image host, which cannot be had here. It answers from a small catalog of its own
 * (stubs/server/catalog.tsv) with real searching. The app reaches it through the JVM proxy
 * settings, so requests arrive with absolute URIs and are routed on the path alone.
 *
 * Run: java stubs/server/standin/LessonServer.java [port] [catalogPath]
 * (defaults 18089 and stubs/server/catalog.tsv); tests call start(port, catalog) in-process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class LessonServer
{
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SVC_NS = "http://svc.lecture-kiosk.example/";
	static final String MP3_ROOT = "http://api.audio-lessons.example/mp3/";
	static final String MP4_ROOT = "http://mp4.lesson-media.example/";
	static final int SHORT_SECONDS = 900;
	static final int MEDIA_BYTES = 48 * 1024;
	static final Pattern MP3_PATH = Pattern.compile("/mp3/([^/]+)/([^/]+)\\.mp3");
	static final Pattern MP4_PATH = Pattern.compile("/([^/]+)/([^/]+)\\.mp4");
	static final Pattern IMG_PATH = Pattern.compile("/imgs/Ravs/([^/]+)\\.jpg");

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		Path catalog = Paths.get(args.length > 1 ? args[1] : "stubs/server/catalog.tsv");
		start(port, catalog);
		System.out.println("LessonServer listening on http://127.0.0.1:" + port + "/ (catalog " + catalog + ")");
	}

	public static HttpServer start(int port, Path catalog) throws IOException
	{
		Catalog cat = new Catalog(catalog);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", ex -> handle(cat, ex));
		// daemon threads, so a test that stops the server leaves nothing running
		server.setExecutor(Executors.newFixedThreadPool(4, r ->
		{
			Thread t = new Thread(r, "lesson-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	// ---------------------------------------------------------------- catalog

	static class Folder
	{
		int id, parentId, order, leaves, leavesVideo;
		String path, prompt, he, en;
		boolean video, edge = true;
		Folder parent;
		List<Lesson> lessons = new ArrayList<>();
	}

	static class Rabbi
	{
		String id, lang, he, en, folder;
	}

	static class Topic
	{
		String lang, series, he, en, folder;
	}

	static class Lesson
	{
		String fileName, folder, ravId, lang, series, title;
		int length, size, lengthVideo, sizeVideo, order;
		boolean hd;
		boolean video()
		{
			return lengthVideo > 0;
		}
	}

	static class Catalog
	{
		Map<String, Folder> folders = new LinkedHashMap<>();
		Map<String, Rabbi> rabbis = new LinkedHashMap<>();
		List<Topic> topics = new ArrayList<>();
		Map<String, Lesson> lessons = new LinkedHashMap<>();

		Catalog(Path file) throws IOException
		{
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			{
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] c = line.split("\t", -1);
				switch (c[0])
				{
				case "F":
					Folder f = new Folder();
					f.path = c[1];
					f.id = Integer.parseInt(c[2]);
					f.order = Integer.parseInt(c[3]);
					f.he = c[4];
					f.en = c[5];
					f.prompt = f.path.substring(f.path.lastIndexOf('/') + 1);
					folders.put(f.path, f);
					break;
				case "R":
					Rabbi r = new Rabbi();
					r.id = c[1];
					r.lang = c[2];
					r.he = c[3];
					r.en = c[4];
					r.folder = c[5];
					rabbis.put(r.id, r);
					break;
				case "T":
					Topic t = new Topic();
					t.lang = c[1];
					t.series = c[2];
					t.he = c[3];
					t.en = c[4];
					t.folder = c[5];
					topics.add(t);
					break;
				case "L":
					Lesson l = new Lesson();
					l.fileName = c[1];
					l.folder = c[2];
					l.ravId = c[3];
					l.lang = c[4];
					l.series = c[5];
					l.length = Integer.parseInt(c[6]);
					l.size = Integer.parseInt(c[7]);
					l.lengthVideo = Integer.parseInt(c[8]);
					l.sizeVideo = Integer.parseInt(c[9]);
					l.hd = "1".equals(c[10]);
					l.title = c[11];
					lessons.put(l.fileName, l);
					break;
				default:
					throw new IOException("Unknown catalog line: " + line);
				}
			}
			for (Folder f : folders.values())
			{
				String parentPath = f.path.substring(0, f.path.lastIndexOf('/'));
				f.parent = folders.get(parentPath);
				if (!parentPath.isEmpty() && f.parent == null)
					throw new IOException("Folder without parent: " + f.path);
				f.parentId = f.parent == null ? 0 : f.parent.id;
				if (f.parent != null)
					f.parent.edge = false;
			}
			for (Lesson l : lessons.values())
			{
				Folder f = folders.get(l.folder);
				if (f == null || !f.edge || !rabbis.containsKey(l.ravId))
					throw new IOException("Lesson " + l.fileName + " needs a leaf folder and a known rabbi");
				f.lessons.add(l);
				l.order = f.lessons.size();
				for (; f != null; f = f.parent)
				{
					f.leaves++;
					if (l.video())
					{
						f.leavesVideo++;
						f.video = true;
					}
				}
			}
		}

		String folderDesc(String path, boolean hebrew)
		{
			String desc = "";
			for (Folder f = folders.get(path); f != null; f = f.parent)
				desc = (hebrew ? f.he : f.en) + (desc.isEmpty() ? "" : "->" + desc);
			return desc;
		}
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(Catalog cat, HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			Matcher m;
			if (path.equalsIgnoreCase("/WebSrv/iPhoneServices.asmx"))
				soap(cat, ex);
			else if (path.equalsIgnoreCase("/iPhone/GetMediaURL.aspx"))
			{
				Lesson l = cat.lessons.get(query.getOrDefault("FileID", ""));
				boolean video = !query.getOrDefault("FileType", "audio").equalsIgnoreCase("audio");
				if (l == null || (video && !l.video()))
					notFound(ex);
				else
					send(ex, 200, "text/plain; charset=utf-8", (video ? MP4_ROOT + l.ravId + "/" + l.fileName + ".mp4"
						: MP3_ROOT + l.ravId + "/" + l.fileName + ".mp3").getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equalsIgnoreCase("/Downloads/DownloadByFileID.aspx"))
			{
				String type = query.getOrDefault("FileType", "audio");
				media(ex, cat.lessons.get(query.getOrDefault("FileID", "")), null, !type.equalsIgnoreCase("audio"));
			}
			else if ((m = MP3_PATH.matcher(path)).matches())
				media(ex, cat.lessons.get(m.group(2)), m.group(1), false);
			else if ((m = MP4_PATH.matcher(path)).matches())
				media(ex, cat.lessons.get(m.group(2)), m.group(1), true);
			else if ((m = IMG_PATH.matcher(path)).matches() && cat.rabbis.containsKey(m.group(1)))
				send(ex, 200, "image/jpeg", portrait(m.group(1)));
			else
				notFound(ex);
		}
		catch (Exception e)
		{
			try
			{
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			catch (Exception ignored)
			{
				// headers were already sent
			}
		}
		finally
		{
			ex.close();
		}
	}

	static Map<String, String> parseQuery(String raw)
	{
		Map<String, String> q = new HashMap<>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	static void notFound(HttpExchange ex) throws IOException
	{
		send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The placeholder media of a lesson: 48 KB derived from its FileName, with a short MP3 or MP4
	 * header in front. ravId, when given, must be the lesson's rabbi. HD asks for the video bytes.
	 */
	static void media(HttpExchange ex, Lesson l, String ravId, boolean video) throws IOException
	{
		if (l == null || (ravId != null && !ravId.equals(l.ravId)) || (video && !l.video()))
		{
			notFound(ex);
			return;
		}
		byte[] b = new byte[MEDIA_BYTES];
		new Random(l.fileName.hashCode() * 31L + (video ? 1 : 0)).nextBytes(b);
		byte[] head = video ? new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' }
			: new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(head, 0, b, 0, head.length);
		send(ex, 200, video ? "video/mp4" : "audio/mpeg", b);
	}

	static byte[] portrait(String ravId) throws IOException
	{
		BufferedImage img = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x404040 | (ravId.hashCode() * 0x9E3779B9 & 0xBFBFBF);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- SOAP

	static void soap(Catalog cat, HttpExchange ex) throws IOException
	{
		String method = "", result;
		Map<String, String> p = new HashMap<>();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // report through the exception only, not on stderr
			Document doc = builder.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			Element body = firstChild(doc.getDocumentElement(), "Body");
			Element call = body == null ? null : firstChild(body, null);
			if (call == null)
				throw new IllegalArgumentException("No method in the SOAP Body");
			method = call.getLocalName();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					p.put(n.getLocalName(), n.getTextContent());
		}
		catch (Exception e)
		{
			fault(ex, "soap:Client", "Cannot read the request: " + e.getMessage());
			return;
		}
		result = call(cat, method, p);
		if (result == null)
		{
			fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + SVC_NS + method + ".");
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
			+ "<" + method + "Response xmlns=\"" + SVC_NS + "\">" + result + "</" + method + "Response></soap:Body></soap:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static Element firstChild(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	static void fault(HttpExchange ex, String code, String text) throws IOException
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
			+ "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(text) + "</faultstring><detail /></soap:Fault>"
			+ "</soap:Body></soap:Envelope>";
		send(ex, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The <method>Result element, or null for an unknown method. */
	static String call(Catalog cat, String method, Map<String, String> p)
	{
		boolean hebrew = "1".equals(p.get("UseHebrew"));
		Set<String> langs = languages(p.get("SearchLanguage"));
		List<Row> rows = new ArrayList<>(), files = new ArrayList<>();
		switch (method)
		{
		case "GetFolderRowFromPath":
			Folder f = cat.folders.get(p.getOrDefault("FolderPath", "").trim());
			if (f == null)
				return "<GetFolderRowFromPathResult />";
			Row r = new Row("Folder").put("TreeID", f.id).put("PromptDesc", f.he).put("PromptDescEnglish", f.en)
				.put("Prompt", f.prompt).put("Path", f.path).put("ParentID", f.parentId).put("NumberOfLeaves", f.leaves)
				.put("NumberOfLeavesVideo", f.leavesVideo).put("Order", f.order).put("Video", f.video)
				.put("IsLink", false).put("TreeEdge", f.edge);
			return "<GetFolderRowFromPathResult>" + r.xml(-1) + "</GetFolderRowFromPathResult>";
		case "GetFolderFiles":
			Folder leaf = cat.folders.get(p.getOrDefault("FolderPath", "").trim());
			if (leaf != null)
				for (Lesson l : leaf.lessons)
					files.add(filesRow(cat, l));
			break;
		case "SearchTopic":
		case "SearchTopicShort":
			boolean shortOnly = method.endsWith("Short");
			String text = p.getOrDefault("TopicName", "");
			boolean exact = "1".equals(p.get("ExactMatch"));
			if (!shortOnly)
				for (Topic t : cat.topics)
					if (langs.contains(t.lang) && (matches(t.he, text, exact) || matches(t.en, text, exact)))
						rows.add(topicRow(cat, t, hebrew));
			if (shortOnly || "1".equals(p.get("IncludeFiles")))
				for (Lesson l : cat.lessons.values())
					if (langs.contains(l.lang) && matches(l.title, text, exact) && (!shortOnly || l.length <= SHORT_SECONDS))
						addLesson(cat, l, hebrew, rows, files);
			break;
		case "SearchRabbi":
			String name = p.getOrDefault("RavName", "");
			boolean exactName = "1".equals(p.get("ExactMatch"));
			for (Rabbi rav : cat.rabbis.values())
				if (langs.contains(rav.lang) && (matches(rav.he, name, exactName) || matches(rav.en, name, exactName)))
					rows.add(new Row("SearchRabbi").put("HebrewRavName", rav.he).put("EnglishRavName", rav.en)
						.put("Folder", rav.folder).put("FolderDesc", cat.folderDesc(rav.folder, hebrew)).put("RavCode", rav.id));
			break;
		case "SearchDafYomi":
		case "SearchParasha":
		case "SearchMoadim":
		case "SearchHH":
		case "SearchParashaShort":
		case "SearchMoadimShort":
			boolean shortSeries = method.endsWith("Short");
			String series = method.substring("Search".length(), method.length() - (shortSeries ? "Short".length() : 0));
			if (!shortSeries)
				for (Topic t : cat.topics)
					if (t.series.equals(series) && langs.contains(t.lang))
						rows.add(topicRow(cat, t, hebrew));
			for (Lesson l : cat.lessons.values())
				if (l.series.equals(series) && langs.contains(l.lang) && (!shortSeries || l.length <= SHORT_SECONDS))
					addLesson(cat, l, hebrew, rows, files);
			break;
		default:
			return null;
		}
		rows.addAll(files);
		return "<" + method + "Result>" + dataSet(rows) + "</" + method + "Result>";
	}

	/** "ALL" gives every language; otherwise codes joined by "|". Empty gives none. */
	static Set<String> languages(String s)
	{
		Set<String> set = new HashSet<>();
		s = s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
		for (String code : s.equals("ALL") ? new String[] { "HE", "EN", "YI", "FR", "ES", "OT" } : s.split("\\|"))
			if (!code.isBlank())
				set.add(code.trim());
		return set;
	}

	/** Case-insensitive "contains", or trimmed "equals" when exact. A blank search matches nothing. */
	static boolean matches(String value, String search, boolean exact)
	{
		String s = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
		if (value == null || s.isEmpty())
			return false;
		String v = value.trim().toLowerCase(Locale.ROOT);
		return exact ? v.equals(s) : v.contains(s);
	}

	static Row topicRow(Catalog cat, Topic t, boolean hebrew)
	{
		return new Row("SearchTopic").put("HebrewSearchName", t.he).put("EnglishSearchName", t.en).put("Folder", t.folder)
			.put("FolderDesc", cat.folderDesc(t.folder, hebrew)).put("PromptName", cat.folders.get(t.folder).prompt);
	}

	static void addLesson(Catalog cat, Lesson l, boolean hebrew, List<Row> rows, List<Row> files)
	{
		Rabbi rav = cat.rabbis.get(l.ravId);
		rows.add(new Row("SearchTopic").put("HebrewSearchName", rav.he).put("EnglishSearchName", rav.en).put("Folder", l.folder)
			.put("FolderDesc", cat.folderDesc(l.folder, hebrew)).put("PromptName", cat.folders.get(l.folder).prompt)
			.put("FileName", l.fileName));
		files.add(filesRow(cat, l));
	}

	static Row filesRow(Catalog cat, Lesson l)
	{
		Rabbi rav = cat.rabbis.get(l.ravId);
		return new Row("Files").put("FileName", l.fileName).put("Title", l.title).put("RavID", l.ravId).put("Name", rav.he)
			.put("Name_English", rav.en).put("FileLength", l.length).put("FileSize", l.size).put("Video", l.video())
			.put("FileSizeVideo", l.sizeVideo).put("FileLengthVideo", l.lengthVideo).put("HdVideo", l.hd)
			.put("Audio", true).put("IsLink", false).put("Order", l.order).put("TreeID", cat.folders.get(l.folder).id);
	}

	/** An ASP.NET DataSet: an inline schema, then a diffgram holding the rows (none: an empty diffgram). */
	static String dataSet(List<Row> rows)
	{
		StringBuilder sb = new StringBuilder("<xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"><xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\" />"
			+ "</xs:schema><diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
			+ " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"");
		if (rows.isEmpty())
			return sb.append(" />").toString();
		sb.append("><NewDataSet xmlns=\"\">");
		Map<String, Integer> counts = new HashMap<>();
		for (Row r : rows)
			sb.append(r.xml(counts.merge(r.name, 1, Integer::sum)));
		return sb.append("</NewDataSet></diffgr:diffgram>").toString();
	}

	static class Row
	{
		final String name;
		final Map<String, String> cols = new LinkedHashMap<>();

		Row(String name)
		{
			this.name = name;
		}

		/** Null values are left out; booleans are written true/false. */
		Row put(String col, Object value)
		{
			if (value != null)
				cols.put(col, value.toString());
			return this;
		}

		/** index is the 1-based place among rows of this name, or -1 for no diffgram attributes. */
		String xml(int index)
		{
			StringBuilder sb = new StringBuilder("<").append(name);
			if (index > 0)
				sb.append(" diffgr:id=\"").append(name).append(index).append("\" msdata:rowOrder=\"").append(index - 1).append('"');
			sb.append('>');
			for (Map.Entry<String, String> c : cols.entrySet())
				sb.append('<').append(c.getKey()).append('>').append(esc(c.getValue())).append("</").append(c.getKey()).append('>');
			return sb.append("</").append(name).append('>').toString();
		}
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
