package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the cloud OCR and handwriting-recognition services: the handwriting cloud
 * (com.gardanex: the app's settings point host api.gardanex.com here) and the cloud OCR SDK's
 * (com.baidu.ocr) ID-card service. No served package reads a card or handwriting, so this is a
 * plain stand-in that does no real recognition:
 * <ul>
 * <li>Pictures: the text is read from a QR code in the picture (the tests' card maker lays one on
 * each card, holding the card's lines, e.g. "姓名 张三", "公民身份号码 1101..."); no QR code, no
 * text.</li>
 * <li>Handwriting: each character is the strokes overlapping in x, read from its longest stroke
 * as one of the single-stroke characters 一 (across), 丨 (down), 丿 or 乀 (slanted).</li>
 * </ul>
 * Paths (JSON bodies; {@code key}, {@code code}, {@code whitelist} in the query are not checked):
 * <ul>
 * <li>POST {@code /rt/ws/v1/ocr/idcard/recg}, {@code .../idcard/cropped/recg} {uid, image (Base64)}:
 * {code "0", result {label: value}}; {@code .../ocr/generaltext/recg}: {code "0", result: the
 * text}; nothing read: {code "2", message}.</li>
 * <li>POST {@code /rt/ws/v1/hand/line/recg} {uid, lang, data: "x,y,x,y,...,-1,0,..." (-1,0 ends a
 * stroke)}: {code "0", result: the characters' codes, comma-separated (one candidate)}; no
 * stroke: {code "1", message}.</li>
 * <li>POST {@code /rest/2.0/ocr/v1/idcard} {image, id_card_side}: {words_result {label: {words}},
 * words_result_num}, nothing read: {error_code 216633, error_msg}.</li>
 * </ul>
 */
public final class Ocr implements HttpHandler {

	static final String PATH = "/rt/ws/v1/";
	static final String AIP = "/rest/2.0/ocr/v1/idcard";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		JSONObject in = JSON.parseObject(new String(Http.body(ex), StandardCharsets.UTF_8));
		JSONObject out = new JSONObject();
		if (path.endsWith("/hand/line/recg")) {
			String codes = handLine(in.getString("data"));
			out.put("code", codes.isEmpty() ? "1" : "0");
			if (codes.isEmpty())
				out.put("message", "没有笔迹");
			else
				out.put("result", codes);
		} else {
			String text = read(in.getString("image"));
			if (path.startsWith(AIP)) {
				if (text == null) {
					out.put("error_code", 216633);
					out.put("error_msg", "recognize id card error");
				} else {
					JSONObject words = new JSONObject();
					for (String line : text.split("\n")) {
						String[] kv = line.trim().split("\\s+", 2);
						JSONObject w = new JSONObject();
						w.put("words", kv.length > 1 ? kv[1] : "");
						words.put(kv[0], w);
					}
					out.put("words_result", words);
					out.put("words_result_num", words.size());
				}
			} else if (text == null) {
				out.put("code", "2");
				out.put("message", "未识别到文字");
			} else if (path.contains("/generaltext/")) {
				out.put("code", "0");
				out.put("result", text);
			} else {
				JSONObject fields = new JSONObject();
				for (String line : text.split("\n")) {
					String[] kv = line.trim().split("\\s+", 2);
					fields.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				out.put("code", "0");
				out.put("result", fields);
			}
		}
		Http.send(ex, 200, "application/json; charset=utf-8", out.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** The text of the picture's QR code, or null. */
	private static String read(String imageB64) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(imageB64)));
			int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
			BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)));
			return new QRCodeReader().decode(bits, java.util.Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
		} catch (Exception e) {
			return null;
		}
	}

	/** Strokes → characters (strokes overlapping in x) → each read from its longest stroke. */
	static String handLine(String data) {
		List<int[]> strokes = new ArrayList<>(); // x0, y0, x1, y1, minX, maxX
		int[] s = null;
		String[] v = data == null ? new String[0] : data.split(",");
		for (int i = 0; i + 1 < v.length; i += 2) {
			int x = Integer.parseInt(v[i].trim()), y = Integer.parseInt(v[i + 1].trim());
			if (x == -1 && y == 0) {
				s = null;
			} else if (s == null) {
				strokes.add(s = new int[] { x, y, x, y, x, x });
			} else {
				s[2] = x;
				s[3] = y;
				s[4] = Math.min(s[4], x);
				s[5] = Math.max(s[5], x);
			}
		}
		strokes.sort((a, b) -> a[4] - b[4]);
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < strokes.size();) {
			int[] longest = strokes.get(i);
			int right = longest[5];
			for (i++; i < strokes.size() && strokes.get(i)[4] <= right; i++) {
				int[] t = strokes.get(i);
				right = Math.max(right, t[5]);
				if (len(t) > len(longest))
					longest = t;
			}
			int dx = longest[2] - longest[0], dy = longest[3] - longest[1];
			char c = Math.abs(dy) * 2 < Math.abs(dx) ? '一' : Math.abs(dx) * 2 < Math.abs(dy) ? '丨' : dx * dy < 0 ? '丿' : '乀';
			codes.append(codes.length() == 0 ? "" : ",").append((int) c);
		}
		return codes.toString();
	}

	private static double len(int[] s) {
		return Math.hypot(s[2] - s[0], s[3] - s[1]);
	}
}
