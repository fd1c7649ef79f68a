package stubs.server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the identity server of com.tellafen.identity (string resource interface_url_base:
 * {@code http://127.0.0.1:PORT/identity/interface}; a URL ending in "interfaces" is the plaintext
 * mode).
 * <p>
 * Envelope: POST body = URL-encoded JSON {@code {data, appId, interfaceCode, codeType, macValue[,
 * license]}}; {@code macValue} = hex HMAC-SHA256 of {@code data} under the app's MAC key
 * ({@link #app}); {@code data} = Base64 of DES/ECB/PKCS5 (key: the first 8 bytes of a key the
 * app's files use, {@link #desKey}; the server tries each) over the URL-encoded payload JSON, or
 * in plaintext mode the payload JSON itself. The answer, URL-encoded: {@code {data, macValue}},
 * data the URL-encoded answer payload under the same key (plain in plaintext mode), macValue lower
 * case. Unknown app or bad MAC: HTTP 403; data that no key opens: HTTP 400.
 * <p>
 * Interfaces (payload → answer; every answer has returnCode and returnMessage):
 * <ul>
 * <li>1003 {idcard}: {valid, message, mcode (0 valid, 1 not)}: the GB 11643 check digit and date.</li>
 * <li>0000 {fullName, cardNumber, picData, ...}: person check: the number and name must be the
 * registry's ({@link #person}) → else 2001 failed; the live photo compared with the registry's
 * photo (16x16 grey correlation ≥ 0.9, no biometrics) → 0000 passed, else 1001 left for manual
 * review ({@link #review}). A new case, its secondVerifyCode, in the answer.</li>
 * <li>50001 {the person fields, corpname, uscc, occ, bankaccount, accountname, bankname,
 * bankbranch, bankcode, bankType}: the person check for the legal person; passed → 1001 and a
 * small sum paid into the bank account (logged "[identity] paid ..." as the bank's statement
 * shows it), review → 1002, else 2001.</li>
 * <li>20001 {corp fields, secondPersonVerifyCode}: the older flow: the person case must have
 * passed → 1001 with a new corp case and the payment, else 2001.</li>
 * <li>40001 {money, secondVerifyCode}: the sum paid → 0000 with the corp and person fields (the
 * corp case then waits for its certificate), else 9999.</li>
 * <li>0001 {secondVerifyCode}: person case: 0000 passed (fullName, cardNumber), else 0002.</li>
 * <li>30001 {secondVerifyCode}: corp case: 1001 legal person passed, payment pending; 1002 paid,
 * waiting for the certificate; 1003 manual review; 2001 failed or unknown.</li>
 * <li>0002 {cert_name, cert_no}: a wallet certification: 0000 and returnUrl (bizNo in it).</li>
 * <li>1002 {bizNo, fullName, cardNumber}: the wallet's answer for bizNo: 0000 and a person case
 * when the bizNo was issued for that name and number in the registry, else 2001.</li>
 * </ul>
 */
public final class Identity implements HttpHandler {

	static final String PATH = "/identity/";

	/** A verification case (a secondVerifyCode). */
	static final class Case {
		String fullName, cardNumber, code;
		boolean corp;
		/** "0000" passed, "1001" manual review, "2001" failed; corp: "paid" once the sum is right. */
		volatile String status;
		JSONObject corpFields = new JSONObject();
		String money;
		boolean paid;
	}

	private static final Map<String, String> apps = new ConcurrentHashMap<>();
	private static final List<String> desKeys = new CopyOnWriteArrayList<>(List.of("aGViY2E=", "DES_KEY_PLACEHOLDER",
			"DES_SECRET_KEY_PLACEHOLDER", "YOUR_DES_KEY"));
	private static final Map<String, String[]> registry = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> photos = new ConcurrentHashMap<>();
	private static final Map<String, Case> cases = new ConcurrentHashMap<>();
	private static final Map<String, String[]> wallet = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();

	static {
		app("mobilesign", "mobilesign-mac-key");
	}

	/** Registers an app id and its MAC key ("mobilesign" / "mobilesign-mac-key" from the start). */
	public static void app(String appId, String macKey) {
		apps.put(appId, macKey);
	}

	/** Adds a DES key the server tries on a request's data. */
	public static void desKey(String key) {
		desKeys.add(key);
	}

	/** Enters a person in the ID registry the server checks against: name, number, photo (JPEG/PNG). */
	public static void person(String fullName, String cardNumber, byte[] photo) {
		registry.put(cardNumber.toUpperCase(), new String[] { fullName });
		if (photo != null)
			photos.put(cardNumber.toUpperCase(), photo);
	}

	/** The operator's manual review of a case left waiting (1001): passed or failed. */
	public static void review(String secondVerifyCode, boolean passed) {
		Case c = cases.get(secondVerifyCode);
		if (c != null && "1001".equals(c.status))
			c.status = passed ? "0000" : "2001";
	}

	/** The small sum last paid into this bank account (null when none), as the account's statement shows it. */
	public static String paid(String bankaccount) {
		return cases.values().stream().filter(c -> c.money != null && bankaccount.equals(c.corpFields.getString("bankaccount")))
				.map(c -> c.money).reduce((a, b) -> b).orElse(null);
	}

	/** A case by its secondVerifyCode (null when unknown). */
	static Case find(String code) {
		return code == null ? null : cases.get(code);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		JSONObject outer = JSON.parseObject(URLDecoder.decode(new String(Http.body(ex), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
		String mac = outer == null ? null : apps.get(outer.getString("appId"));
		String data = outer == null ? null : outer.getString("data");
		if (mac == null || data == null || !hmac(mac, data).equalsIgnoreCase(outer.getString("macValue"))) {
			Http.send(ex, 403, "text/plain", new byte[0]);
			return;
		}
		boolean plain = ex.getRequestURI().getPath().endsWith("interfaces");
		String key = null;
		JSONObject in = null;
		if (plain) {
			in = JSON.parseObject(data);
		} else {
			for (String k : desKeys) {
				try {
					in = JSON.parseObject(URLDecoder.decode(des(Cipher.DECRYPT_MODE, k, data), StandardCharsets.UTF_8));
					key = k;
					if (in != null)
						break;
				} catch (Exception e) {
					// not this key
				}
			}
		}
		if (in == null) {
			Http.send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		JSONObject out = answer(outer.getString("interfaceCode"), in, ex);
		try {
			String payload = URLEncoder.encode(out.toJSONString(), StandardCharsets.UTF_8);
			String d = plain ? payload : des(Cipher.ENCRYPT_MODE, key, payload);
			JSONObject reply = new JSONObject();
			reply.put("data", d);
			reply.put("macValue", hmac(mac, d).toLowerCase());
			Http.sendUrlEncodedJson(ex, reply);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static JSONObject answer(String code, JSONObject in, HttpExchange ex) {
		JSONObject out = new JSONObject();
		switch (String.valueOf(code)) {
		case "1003": {
			boolean valid = validNumber(in.getString("idcard"));
			out.put("valid", valid);
			out.put("mcode", valid ? 0 : 1);
			out.put("message", valid ? "身份证号码有效" : "身份证号码无效");
			return result(out, "0000", "查询成功");
		}
		case "0000":
		case "50001": {
			Case c = personCase(in);
			if ("50001".equals(code)) {
				c.corp = true;
				for (String f : new String[] { "corpname", "uscc", "occ", "bankaccount", "accountname", "bankname", "bankbranch",
						"bankcode", "bankType" })
					c.corpFields.put(f, in.getString(f));
				if ("0000".equals(c.status))
					pay(c);
				out.put("secondVerifyCode", c.code);
				return result(out, "0000".equals(c.status) ? "1001" : "1001".equals(c.status) ? "1002" : "2001", message(c));
			}
			out.put("secondVerifyCode", c.code);
			return result(out, c.status, message(c));
		}
		case "20001": {
			Case p = find(in.getString("secondPersonVerifyCode"));
			if (p == null || !"0000".equals(p.status))
				return result(out, "2001", "法人未通过认证");
			Case c = newCase(p.fullName, p.cardNumber, "0000");
			c.corp = true;
			for (String f : new String[] { "corpname", "uscc", "occ", "bankaccount", "accountname", "bankname", "bankbranch",
					"bankcode", "bankType" })
				c.corpFields.put(f, in.getString(f));
			pay(c);
			out.put("secondVerifyCode", c.code);
			return result(out, "1001", "请查看对公账户打款金额");
		}
		case "40001": {
			Case c = find(in.getString("secondVerifyCode"));
			if (c == null || !c.corp || c.money == null || !sameSum(c.money, in.getString("money")))
				return result(out, "9999", "打款金额不符");
			c.paid = true;
			out.putAll(c.corpFields);
			out.put("banktype", c.corpFields.getString("bankType"));
			out.put("fullName", c.fullName);
			out.put("cardNumber", c.cardNumber);
			return result(out, "0000", "打款验证通过");
		}
		case "0001": {
			Case c = find(in.getString("secondVerifyCode"));
			if (c == null || c.corp || !"0000".equals(c.status))
				return result(out, "0002", c == null ? "无此认证" : "认证未通过或审核中");
			out.put("fullName", c.fullName);
			out.put("cardNumber", c.cardNumber);
			return result(out, "0000", "认证通过");
		}
		case "30001": {
			Case c = find(in.getString("secondVerifyCode"));
			if (c == null || !c.corp)
				return result(out, "2001", "无此认证");
			if ("1001".equals(c.status))
				return result(out, "1003", "人工审核中");
			if (!"0000".equals(c.status))
				return result(out, "2001", "认证未通过");
			return c.paid ? result(out, "1002", "等待发放证书") : result(out, "1001", "法人认证通过，待打款验证");
		}
		case "0002": {
			String bizNo = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			wallet.put(bizNo, new String[] { in.getString("cert_name"), in.getString("cert_no") });
			out.put("returnUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + PATH + "wallet?bizNo=" + bizNo);
			return result(out, "0000", "请在钱包中认证");
		}
		case "1002": {
			String[] w = wallet.remove(String.valueOf(in.getString("bizNo")));
			String cardNumber = String.valueOf(in.getString("cardNumber"));
			String[] held = registry.get(cardNumber.toUpperCase());
			if (w == null || !w[0].equals(in.getString("fullName")) || !w[1].equalsIgnoreCase(cardNumber) || held == null
					|| !held[0].equals(w[0]))
				return result(out, "2001", "认证未通过");
			out.put("secondVerifyCode", newCase(w[0], cardNumber, "0000").code);
			return result(out, "0000", "认证通过");
		}
		default:
			return result(out, "9999", "未知接口 " + code);
		}
	}

	private static JSONObject result(JSONObject out, String code, String message) {
		out.put("returnCode", code);
		out.put("returnMessage", message);
		return out;
	}

	private static String message(Case c) {
		return "0000".equals(c.status) ? "认证通过" : "1001".equals(c.status) ? "自动核验未通过，等待人工审核" : "身份信息不符";
	}

	/** The person check: registry name and number, then the live photo against the held one. */
	private static Case personCase(JSONObject in) {
		String name = String.valueOf(in.getString("fullName"));
		String number = String.valueOf(in.getString("cardNumber")).toUpperCase();
		String[] held = registry.get(number);
		String status;
		if (!validNumber(number) || held == null || !held[0].equals(name))
			status = "2001";
		else
			status = sameFace(photos.get(number), in.getString("picData")) ? "0000" : "1001";
		return newCase(name, number, status);
	}

	private static Case newCase(String name, String number, String status) {
		Case c = new Case();
		c.fullName = name;
		c.cardNumber = number;
		c.status = status;
		c.code = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		cases.put(c.code, c);
		return c;
	}

	private static void pay(Case c) {
		c.money = String.format("0.%02d", 1 + random.nextInt(99));
		System.out.println("[identity] paid " + c.money + " to account " + c.corpFields.getString("bankaccount"));
	}

	private static boolean sameSum(String paid, String given) {
		try {
			return new java.math.BigDecimal(paid).compareTo(new java.math.BigDecimal(given.trim())) == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** GB 11643: 17 digits, a real date, and the MOD 11-2 check character. */
	static boolean validNumber(String n) {
		if (n == null || !n.matches("\\d{17}[\\dXx]"))
			return false;
		try {
			java.time.LocalDate.parse(n.substring(6, 14), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
		} catch (RuntimeException e) {
			return false;
		}
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int s = 0;
		for (int i = 0; i < 17; i++)
			s += (n.charAt(i) - '0') * w[i];
		return "10X98765432".charAt(s % 11) == Character.toUpperCase(n.charAt(17));
	}

	/** Plain picture comparison (no biometrics): 16x16 grey thumbnails correlating at 0.9 or more. */
	private static boolean sameFace(byte[] held, String liveB64) {
		try {
			double[] a = grey(held), b = grey(Base64.getMimeDecoder().decode(liveB64));
			double ma = 0, mb = 0;
			for (int i = 0; i < a.length; i++) {
				ma += a[i] / a.length;
				mb += b[i] / b.length;
			}
			double ab = 0, aa = 0, bb = 0;
			for (int i = 0; i < a.length; i++) {
				ab += (a[i] - ma) * (b[i] - mb);
				aa += (a[i] - ma) * (a[i] - ma);
				bb += (b[i] - mb) * (b[i] - mb);
			}
			return aa > 0 && bb > 0 && ab / Math.sqrt(aa * bb) >= 0.9;
		} catch (Exception e) {
			return false;
		}
	}

	private static double[] grey(byte[] image) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
		BufferedImage t = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = t.createGraphics();
		g.drawImage(src, 0, 0, 16, 16, null);
		g.dispose();
		double[] v = new double[256];
		for (int i = 0; i < 256; i++)
			v[i] = t.getRaster().getSample(i % 16, i / 16, 0);
		return v;
	}

	static String hmac(String key, String data) {
		try {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : m.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String des(int mode, String key, String text) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		if (mode == Cipher.ENCRYPT_MODE)
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
