/*
 * Serves two routes under /d2p/: GET files/ID returns a PDF held in the in-memory map, and the d2p
 * call reads the multipart part DocToPdf, converts it and stores the result under a random UUID
 * name. convert chooses a path by extension first (.docx through a SAX pass over
 * word/document.xml, .doc through WordExtractor), then by whether ImageIO can decode the bytes,
 * and otherwise reads them as UTF-8 text. textPdf wraps lines by measured Helvetica width and
 * paginates by leading, while imagePdf embeds bytes that start with FF D8 as JPEG and re-encodes
 * other images losslessly. A conversion that throws becomes a code 0 JSON answer rather than an
 * HTTP error.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the document-to-PDF server (the app's setting "d2pUrl", default
 * R.string.ms_d2pUrl; clients: SendRequest.uploadFiles, FileOfficeFragment, ShareActivity). The
 * setting is {@code http://127.0.0.1:PORT/d2p/}.
 * <ul>
 * <li>POST {@code d2p}: multipart, file part "DocToPdf" (.docx: its paragraphs; .doc: its text via
 * Apache POI; an image: one page with it; anything else: UTF-8 text). Answer
 * {@code {code: 1, message: "files/ID.pdf"}} (the path under d2pUrl), or {@code {code: 0, message:
 * what went wrong}}.</li>
 * <li>GET {@code files/ID.pdf}: the PDF.</li>
 * </ul>
 * The PDFs are plain (PDFBox, Helvetica: a character outside WinAnsi is written as '?'). Converted
 * files are kept in memory.
 */
final class D2p implements HttpHandler {

	static final String PATH = "/d2p/";

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(PATH.length());
		if (name.startsWith("files/")) {
			byte[] pdf = files.get(name.substring(6));
			if (pdf == null)
				Http.send(ex, 404, "text/plain", "no such file".getBytes());
			else
				Http.send(ex, 200, "application/pdf", pdf);
			return;
		}
		if (!name.equals("d2p")) {
			Http.send(ex, 404, "text/plain", ("no such call: " + name).getBytes());
			return;
		}
		JSONObject answer = new JSONObject(true);
		Multipart.Part doc = Multipart.file(Multipart.parts(ex), "DocToPdf");
		if (doc == null) {
			answer.put("code", 0);
			answer.put("message", "缺少文件DocToPdf");
		} else {
			try {
				String id = UUID.randomUUID().toString().replace("-", "") + ".pdf";
				files.put(id, convert(doc.fileName, doc.data));
				answer.put("code", 1);
				answer.put("message", "files/" + id);
			} catch (Exception e) {
				answer.put("code", 0);
				answer.put("message", "转换失败: " + e);
			}
		}
		Http.send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** A PDF of a document (by its file name's extension), an image, or text. */
	static byte[] convert(String fileName, byte[] data) throws Exception {
		String lower = fileName == null ? "" : fileName.toLowerCase();
		if (lower.endsWith(".docx"))
			return textPdf(docxText(data));
		if (lower.endsWith(".doc")) {
			try (WordExtractor w = new WordExtractor(new ByteArrayInputStream(data))) {
				return textPdf(w.getText());
			}
		}
		if (ImageIO.read(new ByteArrayInputStream(data)) != null) {
			List<byte[]> one = new ArrayList<>();
			one.add(data);
			return imagePdf(one);
		}
		return textPdf(new String(data, StandardCharsets.UTF_8));
	}

	/** The text of a .docx: one line per paragraph (word/document.xml's w:p, w:t, w:tab, w:br). */
	static String docxText(byte[] docx) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (!e.getName().equals("word/document.xml"))
					continue;
				StringBuilder text = new StringBuilder();
				SAXParserFactory f = SAXParserFactory.newInstance();
				f.setNamespaceAware(true);
				f.newSAXParser().parse(new ByteArrayInputStream(zip.readAllBytes()), new DefaultHandler() {
					boolean inText;

					@Override
					public void startElement(String uri, String local, String q, Attributes a) {
						inText = local.equals("t");
						if (local.equals("tab"))
							text.append('\t');
						else if (local.equals("br"))
							text.append('\n');
					}

					@Override
					public void endElement(String uri, String local, String q) {
						inText = false;
						if (local.equals("p"))
							text.append('\n');
					}

					@Override
					public void characters(char[] ch, int start, int length) {
						if (inText)
							text.append(ch, start, length);
					}
				});
				return text.toString();
			}
		}
		throw new IOException("不是docx文件");
	}

	/** A PDF of text on A4 pages (Helvetica 11, lines wrapped). */
	static byte[] textPdf(String text) throws IOException {
		PDType1Font font = PDType1Font.HELVETICA;
		float size = 11, leading = 15, margin = 50;
		PDRectangle a4 = PDRectangle.A4;
		float width = a4.getWidth() - 2 * margin;
		List<String> lines = new ArrayList<>();
		for (String para : text.replace("\r", "").replace("\t", "    ").split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < para.length(); i++) {
				char c = para.charAt(i);
				String s = String.valueOf(c);
				try {
					font.encode(s);
				} catch (IllegalArgumentException e) {
					s = "?";
				}
				if (line.length() > 0 && font.getStringWidth(line + s) / 1000 * size > width) {
					lines.add(line.toString());
					line.setLength(0);
				}
				line.append(s);
			}
			lines.add(line.toString());
		}
		int perPage = (int) ((a4.getHeight() - 2 * margin) / leading);
		try (PDDocument doc = new PDDocument()) {
			for (int first = 0; first < Math.max(lines.size(), 1); first += perPage) {
				PDPage page = new PDPage(a4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(font, size);
					cs.setLeading(leading);
					cs.newLineAtOffset(margin, a4.getHeight() - margin);
					for (int i = first; i < Math.min(first + perPage, lines.size()); i++) {
						cs.showText(lines.get(i));
						cs.newLine();
					}
					cs.endText();
				}
			}
			return save(doc);
		}
	}

	/** A PDF of images, one A4 page each, the image fitted within the margins. */
	static byte[] imagePdf(List<byte[]> images) throws IOException {
		PDRectangle a4 = PDRectangle.A4;
		float margin = 20;
		try (PDDocument doc = new PDDocument()) {
			for (byte[] data : images) {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
				if (img == null)
					throw new IOException("不是图片");
				PDImageXObject x = data.length > 1 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8
						? JPEGFactory.createFromByteArray(doc, data)
						: LosslessFactory.createFromImage(doc, img);
				float scale = Math.min((a4.getWidth() - 2 * margin) / img.getWidth(), (a4.getHeight() - 2 * margin) / img.getHeight());
				float w = img.getWidth() * scale, h = img.getHeight() * scale;
				PDPage page = new PDPage(a4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.drawImage(x, (a4.getWidth() - w) / 2, (a4.getHeight() - h) / 2, w, h);
				}
			}
			return save(doc);
		}
	}

	private static byte[] save(PDDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}
}
