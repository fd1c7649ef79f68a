package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quasadex.seseal.AesUtils;
import com.quasadex.seseal.IDoSign;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.SESealParseFactory;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.gm.seal.GMSealUtil;
import com.quasadex.seseal.gm.seal.parse.GMSealParser;
import com.quasadex.seseal.tx.seal.TXSealUtil;
import com.quasadex.seseal.tx.seal.parse.TXSealParse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the seal server (ConfigManager's android.seal.net.server.url ".../WYSealService/interface"
 * and android.seal.register.server.url ".../TXSealRegister/interface", Config's seal.server.url
 * ".../WYSealService", the PDF reader's BaseSEALURL; clients: com.quasadex.base.server.ServerManager
 * over its HttpHandler, SealVerifyServer, the reader's getRandom/interLogin/addSeal). Both paths
 * serve one API: {@code <path><name>.do}, GET query or POST form (UTF-8).
 * <p>
 * Answers: HTTP 200; the header Result-Code "0", or an error number with the header errorMessage
 * (URL-encoded) and, for the verify calls, "errorMessage" in the body. Bodies are JSON, URL-encoded,
 * except where the client reads them as they come (getRandom, interLogin, addSeal, verifySeal,
 * verifySealDetail: plain JSON). The session is the cookie {@value #COOKIE}: it holds the random
 * from getRandom and who logged in (login: a signature over that random with the certificate's key,
 * SHA1withRSA or SM3withSM2; interLogin, the PDF reader's: AES ticket "certG_random" under the key
 * the reader holds).
 * <p>
 * Accounts are keyed by certificate id, the longer of the subject's GIVENNAME and CN. An account
 * made by msgCode has a key the server holds (RSA, certificate from {@link Ca}), sent as a PKCS#12
 * (ProviderManager.createFileDeviceWithPKCS12 makes the device of it) with its password
 * AES-encrypted; its install code is kept as the "text message"
 * ({@link #sentCode}). Seals are TX seals (GM from addSeal when asked) made with the app's own seal
 * classes and signed by the server's seal-maker certificate, kept with their owner and status
 * (1 active, 2 stopped, 3 revoked). Verification checks the maker's signature, its certificate
 * against the CA and the seal's time and status.
 */
public final class Seal implements HttpHandler {

	static final String NET = "/WYSealService/interface/";
	static final String REG = "/TXSealRegister/interface/";
	static final String COOKIE = "SEALSESSION";

	/** SealManager.PASSWORD_PRIVATE_KEY: the key store passwords travel under it. */
	static final String PASSWORD_KEY = "YOUR_PASSWORD_KEY";
	/** The reader's login ticket key (GetSealByCert). */
	static final String TICKET_KEY = "YOUR_AES_KEY";

	private static final long DAY = 24L * 3600 * 1000;

	private static final class Session {
		String random;
		String certId;
	}

	private static final class Account {
		X509Certificate cert;
		KeyPair keys; // null when the key is on the user's device
		String password;
		String phone;
	}

	private static final class Stored {
		String sn, name, owner, b64;
		int type; // 0 TX, 1 GM
		volatile int status = 1;
	}

	private static final class Refused extends Exception {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Ca ca;
	private final String timestampUrl;
	private final SecureRandom random = new SecureRandom();
	private final KeyPair makerKeys;
	private final X509Certificate makerCert;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis() / 1000);
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Stored> seals = new ConcurrentHashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> sms = new ConcurrentHashMap<>();
	private final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());

	Seal(Ca ca, String timestampUrl) throws GeneralSecurityException, IOException {
		this.ca = ca;
		this.timestampUrl = timestampUrl;
		if (Security.getProvider("BC") == null)
			Security.addProvider(Ca.BC); // GMSealUtil asks for "BC" (on Android the platform's)
		makerKeys = ca.rsaKeyPair();
		makerCert = ca.issue(SubjectPublicKeyInfo.getInstance(makerKeys.getPublic().getEncoded()),
				new X500Name("CN=印章制作中心,OU=印章管理,O=Stand-in Seal Server,C=CN"), Ca.SIGN_USAGE);
	}

	/** The install code the last msgCode call "texted" to this phone (null when none). */
	public String sentCode(String phone) {
		return sms.get(phone);
	}

	/** The password of the key the server holds for this certificate id (null when none), as the user is told it. */
	public String keyPassword(String certId) {
		Account a = accounts.get(certId);
		return a == null ? null : a.password;
	}

	/** The operation logs received, oldest first. */
	public List<Map<String, String>> logs() {
		return new ArrayList<>(logs);
	}

	/** Sets a seal's status (1 active, 2 stopped, 3 revoked), as the seal office would. */
	public void setStatus(String sealSN, int status) {
		seals.get(sealSN).status = status;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(ex.getHttpContext().getPath().length()).replaceAll("^/+", "");
		boolean plain = name.equals("getRandom.do") || name.equals("interLogin.do") || name.equals("addSeal.do")
				|| name.startsWith("verifySeal");
		try {
			Map<String, String> p = Http.params(ex);
			Session s = session(ex);
			Object answer;
			switch (name) {
			case "getRandom.do": answer = getRandom(s); break;
			case "login.do": login(s, p); answer = null; break;
			case "interLogin.do": interLogin(ex, s, p); answer = null; break;
			case "userCertCode.do": answer = userCertCode(s, p); break;
			case "msgCode.do": msgCode(p); answer = null; break;
			case "getKeyAndSeal.do": answer = getKeyAndSeal(p); break;
			case "getKey.do": answer = getKey(p); break;
			case "getSealList.do": answer = getSealList(p); break;
			case "getSeal.do": answer = getSeal(p); break;
			case "getSealStatus.do": answer = getSealStatus(p); break;
			case "getConfig.do": answer = getConfig(p); break;
			case "modifyKeyPass.do": answer = modifyKeyPass(s, p); break;
			case "invalidSeal.do": answer = invalidSeal(s, p); break;
			case "doLog.do": logs.add(p); answer = null; break;
			case "addSeal.do": answer = addSeal(s, p); break;
			case "verifySeal.do": answer = verifySeal(p); break;
			case "verifySealDetail.do": answer = verifySealDetail(p); break;
			case "verifyCert.do": answer = verifyCert(p); break;
			default: throw new Refused(404, "no such call: " + name);
			}
			ex.getResponseHeaders().set("Result-Code", "0");
			String text = answer == null ? "" : answer.toString();
			Http.send(ex, 200, "text/plain; charset=utf-8",
					(plain ? text : URLEncoder.encode(text, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		} catch (Refused r) {
			refuse(ex, r.code, r.getMessage());
		} catch (Exception e) {
			refuse(ex, 2, String.valueOf(e));
		}
	}

	private static void refuse(HttpExchange ex, int code, String message) throws IOException {
		ex.getResponseHeaders().set("Result-Code", String.valueOf(code));
		ex.getResponseHeaders().set("errorMessage", URLEncoder.encode(message, StandardCharsets.UTF_8));
		JSONObject body = new JSONObject();
		body.put("errorMessage", message);
		Http.send(ex, 200, "text/plain; charset=utf-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private Session session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1]))
					return sessions.get(kv[1]);
			}
		}
		String id = new BigInteger(80, random).toString(36);
		Session s = new Session();
		sessions.put(id, s);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
		return s;
	}

	private static String need(Map<String, String> p, String key) throws Refused {
		String v = p.get(key);
		if (v == null || v.isEmpty())
			throw new Refused(1, "缺少参数 " + key);
		return v;
	}

	// ---- session ----

	private JSONObject getRandom(Session s) {
		s.random = new BigInteger(64, random).toString(16);
		JSONObject o = new JSONObject();
		o.put("randomString", s.random);
		return o;
	}

	private void login(Session s, Map<String, String> p) throws Exception {
		X509Certificate cert = proven(s, need(p, "cert"), need(p, "signature"));
		s.certId = certId(cert);
		accounts.computeIfAbsent(s.certId, k -> {
			Account a = new Account();
			a.cert = cert;
			return a;
		});
	}

	/** The certificate, from the CA and valid now, whose key signed the session's random. */
	private X509Certificate proven(Session s, String certB64, String signature) throws Exception {
		if (s.random == null)
			throw new Refused(3, "会话无效，请先取随机数");
		X509Certificate cert = certificate(certB64);
		String problem = checkCert(cert, new Date());
		if (problem != null)
			throw new Refused(4, problem);
		java.security.Signature v = java.security.Signature.getInstance(
				"RSA".equals(cert.getPublicKey().getAlgorithm()) ? "SHA1withRSA" : "SM3withSM2", Ca.BC);
		v.initVerify(cert.getPublicKey());
		v.update(s.random.getBytes(StandardCharsets.UTF_8));
		if (!v.verify(Base64.getMimeDecoder().decode(signature)))
			throw new Refused(4, "签名验证失败");
		return cert;
	}

	private void interLogin(HttpExchange ex, Session s, Map<String, String> p) throws Exception {
		String ticket;
		try {
			ticket = AesUtils.decrypttoStr(need(p, "encryptedLoginTicket"), TICKET_KEY);
		} catch (IllegalArgumentException e) {
			throw new Refused(3, "登录票据无效");
		}
		int at = ticket.lastIndexOf('_');
		if (s.random == null || at < 0 || !ticket.substring(at + 1).equals(s.random))
			throw new Refused(3, "会话无效，请先取随机数");
		// the ticket, under the shared key, is the reader's proof; the signed-in session gets a new
		// cookie, which the reader sends on (GetSealByCert, CreateSealActivity)
		Session in = new Session();
		in.certId = ticket.substring(0, at);
		String id = new BigInteger(80, random).toString(36);
		sessions.put(id, in);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
	}

	private Account loggedIn(Session s) throws Refused {
		if (s.certId == null || !accounts.containsKey(s.certId))
			throw new Refused(3, "请先登录");
		return accounts.get(s.certId);
	}

	// ---- install codes, keys ----

	private String newCode(String certId) {
		String code = String.format("%08d", random.nextInt(100_000_000));
		codes.put(code, certId);
		return code;
	}

	private JSONObject userCertCode(Session s, Map<String, String> p) throws Exception {
		if (!need(p, "random").equals(s.random))
			throw new Refused(3, "随机数不是本会话的");
		X509Certificate cert = proven(s, need(p, "cert"), need(p, "signature"));
		Account a = accounts.get(certId(cert));
		if (a == null || a.keys == null)
			throw new Refused(4, "该证书没有可安装的密钥");
		JSONObject o = new JSONObject();
		o.put("installCode", newCode(certId(cert)));
		return o;
	}

	private void msgCode(Map<String, String> p) throws Exception {
		String phone = need(p, "phone");
		Account a = null;
		for (Account x : accounts.values())
			if (phone.equals(x.phone))
				a = x;
		if (a == null) {
			a = new Account();
			a.phone = phone;
			a.keys = ca.rsaKeyPair();
			a.password = String.format("%06d", random.nextInt(1_000_000));
			a.cert = ca.issue(SubjectPublicKeyInfo.getInstance(a.keys.getPublic().getEncoded()),
					new X500Name("CN=印章用户" + phone + ",GIVENNAME=" + phone + ",O=Stand-in Seal Server,C=CN"), Ca.SIGN_USAGE);
			accounts.put(certId(a.cert), a);
			long now = System.currentTimeMillis();
			makeSeal(a.cert, "印章用户" + phone + "的印章", "印章用户" + phone, "印章用户" + phone, 1, now - DAY, now + 365 * DAY,
					picture(), 0);
		}
		sms.put(phone, newCode(certId(a.cert)));
	}

	private Account byCode(Map<String, String> p) throws Refused {
		String id = codes.remove(need(p, "code"));
		if (id == null)
			throw new Refused(4, "安装码无效或已使用");
		return accounts.get(id);
	}

	private JSONObject keyAnswer(Account a, String keyName) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12-3DES-3DES", Ca.BC); // as the app's BouncyCastle 1.46 reads it
		store.load(null, null);
		store.setKeyEntry(certId(a.cert), a.keys.getPrivate(), a.password.toCharArray(),
				new Certificate[] { a.cert, ca.caCert(false) });
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		store.store(bo, a.password.toCharArray());
		JSONObject o = new JSONObject();
		o.put(keyName, Base64.getEncoder().encodeToString(bo.toByteArray()));
		o.put("certCN", certId(a.cert));
		o.put("password", AesUtils.encrypttoStr(a.password, PASSWORD_KEY));
		return o;
	}

	private JSONObject getKeyAndSeal(Map<String, String> p) throws Exception {
		need(p, "deviceID");
		Account a = byCode(p);
		JSONObject o = keyAnswer(a, "cert");
		List<String> own = new ArrayList<>();
		for (Stored x : seals.values())
			if (x.owner.equals(certId(a.cert)) && x.status == 1 && x.type == 0)
				own.add(x.b64);
		o.put("seal", String.join(",", own));
		return o;
	}

	private JSONObject getKey(Map<String, String> p) throws Exception {
		need(p, "device");
		return keyAnswer(byCode(p), "key");
	}

	private JSONObject modifyKeyPass(Session s, Map<String, String> p) throws Exception {
		Account a = loggedIn(s);
		if (a.keys == null || !certificate(need(p, "cert")).equals(a.cert))
			throw new Refused(4, "该证书的密钥不在服务器");
		String old, neu;
		try {
			old = AesUtils.decrypttoStr(need(p, "oldPassword"), PASSWORD_KEY);
			neu = AesUtils.decrypttoStr(need(p, "newPassword"), PASSWORD_KEY);
		} catch (IllegalArgumentException e) {
			throw new Refused(1, "口令格式错误");
		}
		if (!old.equals(a.password))
			throw new Refused(5, "原口令错误");
		a.password = neu;
		return keyAnswer(a, "key");
	}

	// ---- seals ----

	private JSONArray getSealList(Map<String, String> p) throws Refused {
		String id = need(p, "certId");
		JSONArray list = new JSONArray();
		for (Stored x : seals.values()) {
			if (x.owner.equals(id)) {
				JSONObject o = new JSONObject(new LinkedHashMap<>());
				o.put("sealSN", x.sn);
				o.put("sealName", x.name);
				o.put("sealStatus", String.valueOf(x.status));
				list.add(o);
			}
		}
		return list;
	}

	private Stored stored(Map<String, String> p, int missing) throws Refused {
		Stored x = seals.get(need(p, "sealSN"));
		if (x == null)
			throw new Refused(missing, "印章不存在");
		return x;
	}

	private JSONObject getSeal(Map<String, String> p) throws Refused {
		Stored x = stored(p, 5);
		JSONObject o = new JSONObject();
		o.put("sealInfo", x.b64);
		o.put("type", String.valueOf(x.type));
		return o;
	}

	private JSONObject getSealStatus(Map<String, String> p) throws Exception {
		Stored x = stored(p, 6);
		Date at = time(p);
		ISealParser seal = SESealParseFactory.getInstance(x.b64);
		JSONObject o = new JSONObject();
		o.put("status", x.status == 1 && at.before(seal.getSealStartTime()) ? "4" : String.valueOf(x.status));
		return o;
	}

	private JSONObject invalidSeal(Session s, Map<String, String> p) throws Exception {
		Account a = loggedIn(s);
		Stored x = stored(p, 5);
		X509Certificate cert = certificate(need(p, "cert"));
		java.security.Signature v = java.security.Signature.getInstance(cert.getSigAlgName(), Ca.BC);
		v.initVerify(cert.getPublicKey());
		v.update(x.sn.getBytes(StandardCharsets.UTF_8));
		JSONObject o = new JSONObject();
		if (!cert.equals(a.cert) || !x.owner.equals(certId(cert))) {
			o.put("code", "4");
			o.put("message", "印章不属于该证书");
		} else if (!v.verify(Base64.getMimeDecoder().decode(need(p, "signature")))) {
			o.put("code", "4");
			o.put("message", "签名验证失败");
		} else {
			x.status = 3;
			o.put("code", "0");
			o.put("message", "印章已注销");
		}
		return o;
	}

	private JSONObject addSeal(Session s, Map<String, String> p) throws Exception {
		if (s.certId == null)
			throw new Refused(3, "请先登录");
		X509Certificate cert = certificate(need(p, "certB64"));
		accounts.computeIfAbsent(certId(cert), k -> {
			Account a = new Account();
			a.cert = cert;
			return a;
		});
		byte[] pic = Base64.getMimeDecoder().decode(need(p, "sealB64"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(pic));
		if (img == null)
			throw new Refused(1, "印章图片不可读");
		int type = Integer.parseInt(p.getOrDefault("userType", "0"));
		JSONObject o = new JSONObject();
		o.put("sealB64", makeSeal(cert, need(p, "sealName"), p.getOrDefault("sealOwner", ""), p.getOrDefault("userName", ""), type,
				Long.parseLong(need(p, "sealStart")), Long.parseLong(need(p, "sealExprie")), pic, 0));
		return o;
	}

	/**
	 * Makes and keeps a seal for the certificate's owner with the app's seal classes (format 0 TX,
	 * 1 GM), as the seal office would; returns it in Base64.
	 */
	public String makeSeal(X509Certificate user, String name, String sealUser, String holder, int sealType, long start, long end,
			byte[] picture, int format) throws Exception {
		SealInfo info = new SealInfo();
		String sn = String.valueOf(serial.incrementAndGet());
		info.setVersion(1);
		info.setSealSerialNumber(sn);
		info.setAlgorithmIdentifier("SHA1WithRSA");
		info.setSealVersion(2);
		info.setSealType(sealType);
		info.setSealIdentifier("seal" + sn);
		info.setSealName(name);
		info.setSealUser(sealUser);
		info.setSealHolder(holder);
		info.setSealHolderPhone("");
		info.setSealHolderId("");
		info.setCertBindingType(1);
		info.setCertBindingName(subject(user, "GIVENNAME").length() > subject(user, "CN").length() ? "GIVENNAME" : "CN");
		info.setCert(Base64.getEncoder().encodeToString(user.getEncoded()));
		info.setSealMakerCert(Base64.getEncoder().encodeToString(makerCert.getEncoded()));
		info.setIssuerTime(new Date(Math.min(start, System.currentTimeMillis())));
		info.setBeginDate(new Date(start));
		info.setEndDate(new Date(end));
		info.setPictureType("png");
		info.setPicture(Base64.getEncoder().encodeToString(picture));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(picture));
		info.setWidth(img.getWidth());
		info.setHeight(img.getHeight());
		IDoSign maker = new IDoSign() {
			public byte[] sign(byte[] data) throws Exception {
				java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA", Ca.BC);
				sig.initSign(makerKeys.getPrivate());
				sig.update(data);
				return sig.sign();
			}

			public String getSignAlgorithm() {
				return "SHA1WithRSA";
			}
		};
		Stored x = new Stored();
		x.sn = sn;
		x.name = name;
		x.owner = certId(user);
		x.type = format;
		x.b64 = format == 1 ? new GMSealUtil().SESealToBase64(info, maker) : new TXSealUtil().SESealToBase64(info, maker);
		seals.put(sn, x);
		return x.b64;
	}

	/** A round red seal picture (PNG). */
	public static byte[] picture() throws IOException {
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.setStroke(new java.awt.BasicStroke(6));
		g.drawOval(6, 6, 108, 108);
		g.fillOval(50, 50, 20, 20);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	// ---- settings ----

	/**
	 * The seal office's settings for the apps (getConfig.do); "2" for base.seal.showTime and
	 * base.timeStamp.enable lets each app choose for itself. A font size of 0 is "automatic".
	 */
	private final Map<String, String> config = new ConcurrentHashMap<>(Map.of("base.seal.showTime", "1",
			"base.seal.time.format", "0", "base.seal.time.position", "居下", "base.seal.time.fontName", "宋体",
			"base.seal.time.color", "16711680", "base.seal.time.fontSize", "0", "base.timeStamp.enable", "1",
			"seal.IsVerifyValidDate", "1"));

	/** Sets one of the settings getConfig.do hands out, as the seal office would. */
	public void setConfig(String key, String value) {
		config.put(key, value);
	}

	private JSONObject getConfig(Map<String, String> p) {
		Map<String, String> values = new LinkedHashMap<>(config);
		values.put("base.timeStamp.url", timestampUrl);
		JSONObject o = new JSONObject(new LinkedHashMap<>());
		for (String k : p.getOrDefault("sn", "").split(","))
			if (values.containsKey(k))
				o.put(k, values.get(k));
		return o;
	}

	// ---- verification ----

	private static Date time(Map<String, String> p) {
		String t = p.get("time");
		return t == null || t.isEmpty() || t.equals("0") ? new Date() : new Date(Long.parseLong(t) * 1000);
	}

	private ISealParser parse(Map<String, String> p) throws Refused {
		String b64 = need(p, "seal").replace(' ', '+');
		String type = p.getOrDefault("type", "");
		try {
			return type.equals("0") ? new TXSealParse(b64) : type.equals("1") ? new GMSealParser(b64) : SESealParseFactory.getInstance(b64);
		} catch (RuntimeException e) {
			throw new Refused(1, "不能解析印章");
		}
	}

	/** The codes of one item: 1 the maker's signature, 2 the maker's certificate, 4 status, 8 time. */
	private JSONObject item(ISealParser seal, int item, Date at) {
		int code = 0;
		String msg = "";
		try {
			X509Certificate maker = seal.getSealMakerCert() != null ? certificate(seal.getSealMakerCert())
					: String.valueOf(makerCert.getSerialNumber().longValue()).equals(seal.getSealIssuerCertInfoSN()) ? makerCert : null;
			if (item == 1) {
				boolean good = maker != null;
				if (good && seal.getSealVersion() == 1) {
					good = Arrays.equals(MessageDigest.getInstance(seal.getSignatureAlgorithm()).digest(seal.getTBSign()), seal.getSignedData());
				} else if (good) {
					java.security.Signature v = java.security.Signature.getInstance(seal.getSignatureAlgorithm(), Ca.BC);
					v.initVerify(maker.getPublicKey());
					v.update(seal.getTBSign());
					good = v.verify(seal.getSignedData());
				}
				if (!good) {
					code = -2146500517;
					msg = "签章已被篡改";
				}
			} else if (item == 2) {
				String problem = maker == null ? "不是合法的证书" : checkCert(maker, at);
				if (problem != null) {
					code = problem.startsWith("证书已过期") ? -2146697214 : -2146697212;
					msg = problem;
				}
			} else if (item == 4) {
				Stored x = seals.get(seal.getSerialNumber());
				if (x == null || x.status != 1) {
					code = -2146500518;
					msg = "签章状态错误";
				}
			} else if (item == 8) {
				if (at.before(seal.getSealStartTime()) || at.after(seal.getSealExpiryTime())) {
					code = -2146500516;
					msg = "签章已过期或未生效";
				}
			}
		} catch (Exception e) {
			code = item == 2 ? -2146697208 : -2146500517;
			msg = String.valueOf(e);
		}
		JSONObject o = new JSONObject(new LinkedHashMap<>());
		o.put("code", code);
		o.put("msg", msg);
		return o;
	}

	private JSONObject verifySeal(Map<String, String> p) throws Refused {
		ISealParser seal = parse(p);
		Date at = time(p);
		for (int item : new int[] { 1, 2, 4, 8 }) {
			JSONObject o = item(seal, item, at);
			if (o.getIntValue("code") != 0)
				return o;
		}
		return item(seal, 0, at);
	}

	private JSONObject verifySealDetail(Map<String, String> p) throws Refused {
		ISealParser seal = parse(p);
		Date at = time(p);
		int items = Integer.parseInt(p.getOrDefault("items", "15"));
		JSONObject o = new JSONObject(new LinkedHashMap<>());
		for (int item : new int[] { 1, 2, 4, 8 })
			if ((items & item) != 0)
				o.put(String.valueOf(item), item(seal, item, at));
		return o;
	}

	private JSONObject verifyCert(Map<String, String> p) throws Exception {
		String problem;
		try {
			problem = checkCert(certificate(need(p, "cert")), time(p));
		} catch (java.security.cert.CertificateException e) {
			problem = "不是合法的证书";
		}
		JSONObject o = new JSONObject(new LinkedHashMap<>());
		o.put("code", problem == null ? "0" : problem.startsWith("证书已过期") ? "-2146697214" : "-2146697212");
		o.put("msg", problem == null ? "" : problem);
		return o;
	}

	// ---- certificates ----

	static X509Certificate certificate(String b64) throws java.security.cert.CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509", Ca.BC)
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64.replace(' ', '+'))));
	}

	/** Null when the certificate is the CA's own issue and valid at the time, else what is wrong. */
	private String checkCert(X509Certificate cert, Date at) {
		try {
			cert.checkValidity(at);
		} catch (java.security.cert.CertificateException e) {
			return "证书已过期或未生效";
		}
		for (boolean sm2 : new boolean[] { false, true }) {
			try {
				cert.verify(ca.caCert(sm2).getPublicKey(), Ca.BC);
				return null;
			} catch (Exception e) {
				// not from this CA
			}
		}
		return "不是合法的证书";
	}

	private static String subject(X509Certificate cert, String item) {
		for (org.bouncycastle.asn1.x500.RDN rdn : X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())
				.getRDNs(item.equals("CN") ? org.bouncycastle.asn1.x500.style.BCStyle.CN : org.bouncycastle.asn1.x500.style.BCStyle.GIVENNAME))
			return rdn.getFirst().getValue().toString();
		return "";
	}

	/** The account's key: the longer of the subject's GIVENNAME and CN (CN on a tie). */
	static String certId(X509Certificate cert) {
		String g = subject(cert, "GIVENNAME"), cn = subject(cert, "CN");
		return g.length() > cn.length() ? g : cn;
	}
}
