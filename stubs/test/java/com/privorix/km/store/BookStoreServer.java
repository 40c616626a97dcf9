package com.privorix.km.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the book store web service, which can't be had here: an HTTP server on 127.0.0.1
 * serving the catalogue in store/catalogue.xml and each book's folder beside it. It lists books by
 * publisher and language, serves a book's metadata and thumbnail, and zips a book's preview or
 * content folder on request, with its entries under content/. Unknown books and paths get 404.
 */
public class BookStoreServer {

	private static final String KMPath = "/StoreAndroid/resources/books/";
	private static final String[] KMFields = {"version", "title", "description", "price", "rating",
			"publisher", "language", "year"};

	private final File mStoreDirectory;
	private final HttpServer mServer;
	private final Map<String, String> mVersions = new ConcurrentHashMap<String, String>();

	/** Starts on the given port of 127.0.0.1, or on a free one for port 0. */
	public BookStoreServer(int port) throws Exception {
		mStoreDirectory = new File(BookStoreServer.class.getResource("/store/catalogue.xml").toURI()).getParentFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext(KMPath, this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The address KMDefines.KMBookListURLString takes: query parameters follow it. */
	public String getBookListURLString() {
		return urlFor("list?");
	}

	/** The address KMDefines.KMBookXMLURLString takes: a book id follows it. */
	public String getBookXMLURLString() {
		return urlFor("metadata?bookid=");
	}

	/** Gives a book a newer store version, as the publisher does when it updates the book. */
	public void setVersion(String bookId, String version) {
		mVersions.put(bookId.toLowerCase(), version);
	}

	public void stop() {
		mServer.stop(0);
	}

	private String urlFor(String what) {
		return "http://127.0.0.1:" + getPort() + KMPath + what;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String lWhat = exchange.getRequestURI().getPath().substring(KMPath.length());
			Map<String, String> lQuery = query(exchange.getRequestURI().getRawQuery());
			String lBookId = lQuery.containsKey("bookid") ? lQuery.get("bookid").toLowerCase() : "";
			File lBook = new File(mStoreDirectory, lBookId);
			byte[] lBody = null;
			String lType = "application/octet-stream";
			if (lWhat.equals("list")) {
				lBody = list(lQuery.get("publisher"), lQuery.get("language")).getBytes(StandardCharsets.UTF_8);
				lType = "text/xml; charset=UTF-8";
			} else if (lBookId.length() > 0 && !lBookId.contains("/") && !lBookId.startsWith(".")
					&& lBook.isDirectory()) {
				if (lWhat.equals("metadata")) {
					lBody = Files.readAllBytes(new File(lBook, "content/BookMetaData.dksg").toPath());
					lType = "text/xml";
				} else if (lWhat.equals("thumbnail")) {
					lBody = Files.readAllBytes(new File(lBook, "thumbnail.png").toPath());
					lType = "image/png";
				} else if (lWhat.equals("preview") || lWhat.equals("content")) {
					lBody = zip(new File(lBook, lWhat));
					lType = "application/zip";
				}
			}
			if (lBody == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", lType);
			exchange.sendResponseHeaders(200, lBody.length);
			try (OutputStream lOut = exchange.getResponseBody()) {
				lOut.write(lBody);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> lQuery = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String lPair : rawQuery.split("&")) {
				int lEquals = lPair.indexOf('=');
				if (lEquals > 0) {
					lQuery.put(lPair.substring(0, lEquals),
							URLDecoder.decode(lPair.substring(lEquals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return lQuery;
	}

	/** The catalogue's books of this publisher and language, with their addresses on this server. */
	private String list(String publisher, String language) throws Exception {
		NodeList lBooks = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(mStoreDirectory, "catalogue.xml")).getElementsByTagName("book");
		StringBuilder lXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<books>\n");
		for (int i = 0; i < lBooks.getLength(); i++) {
			Element lBook = (Element) lBooks.item(i);
			if (!text(lBook, "publisher").equals(publisher) || !text(lBook, "language").equals(language)) {
				continue;
			}
			String lId = lBook.getAttribute("id");
			lXml.append("<book id=\"").append(escape(lId)).append("\">");
			for (String lField : KMFields) {
				String lValue = lField.equals("version") && mVersions.containsKey(lId)
						? mVersions.get(lId) : text(lBook, lField);
				element(lXml, lField, lValue);
			}
			element(lXml, "thumbnailPath", urlFor("thumbnail?bookid=" + lId));
			element(lXml, "preview", urlFor("preview?bookid=" + lId));
			element(lXml, "content", urlFor("content?bookid=" + lId));
			lXml.append("</book>\n");
		}
		return lXml.append("</books>\n").toString();
	}

	private static String text(Element book, String field) {
		return book.getElementsByTagName(field).item(0).getTextContent().trim();
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
		try (ZipOutputStream lZip = new ZipOutputStream(lBytes)) {
			for (File lFile : folder.listFiles()) {
				lZip.putNextEntry(new ZipEntry("content/" + lFile.getName()));
				lZip.write(Files.readAllBytes(lFile.toPath()));
				lZip.closeEntry();
			}
		}
		return lBytes.toByteArray();
	}
}
