package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the app's backend: com.wk.mobilesign.http.MyUrl (BaseUrl = BaseIP +
 * "yizhengqian/interface/v1/", BaseUrl3 = BaseIP + "yizhengqian/interface/v2/"), the seal module's
 * MyUrl (same base v1), the image-to-PDF download BaseIP + "yizhengqian/" + pdfPath and the seal
 * module's image download getBaseIp() + sealPath.
 * <p>
 * <b>Setting:</b> the app reads MyUrl.BaseIP once from the system property {@code MyUrl.BaseIP}
 * (the code's value as default); pointed here it is {@code http://127.0.0.1:PORT/}. The seal
 * module's MyUrl.getBaseIp() is the same BaseIP. Paths the code does not name, chosen here (v1):
 * getSignResult, qrCodeSeal, saveSealHash, getSealHash, getCertListQuery, imgToSeal, getSettings,
 * filebank/downloadLogfile.
 *
 * <h3>Protocol</h3>
 * Calls are form POSTs (application/x-www-form-urlencoded, UTF-8; query parameters are read too;
 * cvt/pic, imgToSeal and filebank/uploadFileBank are multipart). The answer is a JSON object:
 * {@code status} (0 done; -1 refused; -2 passCode unknown: log in again; -404 for wx/login of an
 * unbound WeChat id), {@code msg} and, where there is any, {@code data}. Calls that take a passCode
 * act for its user. Dates are "yyyy-MM-dd HH:mm:ss" strings, createDate fields millis.
 * <ul>
 * <li>Accounts: {@code codes} {phoneNumber} and {@code getMailCodes} {email}: a 6-digit code valid
 * 10 minutes, written to the server's log as an SMS or mail gateway would deliver it (also
 * {@link #code(String)}).
 * {@code regUser} {phoneNumber, verifyCode, userPwd}; {@code regCompany} {email, emailVerifyCode,
 * userPwd, companyName}: data {userId}. {@code login} {pnoraccount (phone or email; a suffix
 * appmark + one digit is dropped when the setting appmark is set), userPwd} and {@code autologin}
 * {passCode}: data {userId, passCode, phoneNumber, email, name, idCard, userIdentity, iscompany,
 * companyName, wxid}. {@code verifyCode} {phone or mail, verifyCode} (the code stays valid);
 * {@code findBackPwd} {phoneNumber or mail, verifyCode, newPassword} (ends the user's sessions);
 * {@code users} {oldPassword, or verifyCode for phoneNumber; newPassword}; {@code updateUser}
 * {name, idCard, userIdentity, checkRealId (kept as realAuthId), companymail, iscompany,
 * companyName; phoneNumber only when the user has none}; {@code user/getUserInfo} ?passCode: data
 * as login's without passCode, plus realAuthId. v2: {@code wx/login} {code}: the WeChat id is "wx_"
 * + code (no sign-in service is asked); bound: data as login's; else status -404, data the WeChat
 * id. {@code user/regOrBind} {phoneNumber, verifyCode, userPwd, wxid}: binds wxid to the phone's
 * user, or registers the phone; {@code user/unBindWx}.</li>
 * <li>Certificates: {@code bindingCertCnByPassCode} {signCertB64, deviceType, authSeal,
 * phoneDeviceSN}, {@code bindingCertCn} (the user by phoneNumber or email), {@code updateCertb64}
 * {signCertB64}: only a certificate this server's CA issued; its certCn is the subject's
 * GIVENNAME (else CN); data {certCn, serialNumber}. {@code mseal/getLoginCertCN}: data [binding:
 * certCn, serialNumber, signCertB64, deviceType, authSeal, phoneDeviceSN, bindDate].
 * {@code mseal/getCertCNByPhone} {phoneNumber}: data [{certCn, companyName, iscompany}].
 * {@code getCertListQuery} {username, isEncode}: {success, msg, data {certList [{cert_cn,
 * user_cert_type ("org" when the subject's name, as the enrolment issued it from UserName, is a
 * registered company's name, else "user"), serialNumber}]}} of the
 * certificates the CA issued to that name, URL-encoded when isEncode is "1".</li>
 * <li>Logs: {@code addLog} {type, descript, typeflag, certflag, signflag}; {@code getLogList}
 * {qryType 1 all, 2 this week, 3 this year, 4 before this year; pageNum, pageSize}: data {total,
 * logs [{id, type, descript, typeflag, certflag, signflag, createDate, createTime}]}, newest
 * first.</li>
 * <li>File bank: {@code filebank/uploadFileBank} (multipart: fileHash, fileBankLogId, file
 * fileBankFile, id): a file replaces file id's content or makes a new file named after the part
 * (".pdf" dropped; fileHash, when sent, must be its MD5); every upload records a version
 * (fileBankLogId; the one given is updated); data and returnJson {id, fileBankLogId, fileShowName,
 * fileHash}. {@code filebank/qryFileBanklist} {pageNum, pageSize}: data [{id, fileShowName,
 * fileHash, fileSize, createDate, updateDate}], newest first. {@code filebank/downloadfile}
 * ?passCode&amp;id and {@code filebank/downloadLogfile} ?passCode&amp;id=fileBankLogId (the owner, or
 * the owner of a seal used on it): the PDF. {@code filebank/delBankfile} {id "a,b,"},
 * {@code filebank/renameFile} {id, fileShowName}.</li>
 * <li>Conversions: {@code cvt/pic} (multipart passCode, file...): data {pdfPath "cvt/ID.pdf"}, a PDF
 * page per image, at yizhengqian/cvt/ID.pdf. {@code imgToSeal} (multipart file): the image with
 * near-white made transparent, PNG: data {sealPath "yizhengqian/seal/ID.png"}.</li>
 * <li>Seals: {@code mseal/saveSeal.do} {sealName, picPath, sealType.id, sealSN, sealBase64,
 * deviceSN, certCN, sealAuthId} (by sealSN: new or updated): data {id, sealDetailId}.
 * {@code mseal/getSealDetailList}, {@code mseal/getSealDetailByUser} {certCn},
 * {@code mseal/getSealDetailByCertCn} {certCn} (any user's): data {sealDetailList [{sealDetailId,
 * sealId, sealSn, sealName, picPath, certCN, deviceSN, useCount}]}. {@code mseal/sealAuth}
 * {seal.id, tSealDetail.id, toUser.name, toUser.phoneNumber, authCode, authStart, authEnd}: the
 * seal's owner grants it. {@code mseal/getMySealAuth.do} {pageNum, pageSize}: total, data [{id,
 * status (1 on, 0 off), authStart, authEnd, authCode, seal {id, sealName, sealSN, picPath}, toUser
 * {id, name, phoneNumber}, tSealDetail {id, sealSn, useCount}}]. {@code mseal/updateSealAuthStatus}
 * {id, status}. Grants to the user (matched by phone), status 1: {@code mseal/getSealAuth},
 * {@code mseal/getSealAuth1} ?pageNum&amp;pageSize, {@code mseal/getSealAuth2} {id} (any status),
 * {@code mseal/getValidAuthSeal} (now within authStart..authEnd): data {total, sealAuthList [{id,
 * status, authStart, authEnd, companyName, sealName, sealId, picPath, fromUser {id, name},
 * sealDetailAuthList [{sealDetailId, sealSn, certCN}]}]}. {@code mseal/getSealUseRecord}: data [grants
 * given, as getMySealAuth.do's]; {@code mseal/getContextPerson}: data [{toUser {name,
 * phoneNumber}}] (distinct). {@code mseal/saveSealAuthLog} {sealSN, sealFileName, fileBankLogId}:
 * data {id}. {@code mseal/getSealAuthLog.do} {sealAuthId, or sealId, or sealSN; toUserId}: data
 * [{id, sealSN, sealFileName, sealDate, name, userId, fileBankLogId}] of the caller's seals or
 * by the caller. {@code mseal/getSealCountBySn} {sealSN "[SN1, SN2]"}: data "n1,n2", uses of
 * each.</li>
 * <li>Business orders (a QR code's serviceNo; made by the business system: {@link #newOrder}, or
 * {@code bizOrder} with the order's fields as the form: data {serviceNo, qrText (the QR code's
 * text: Base64 of {"serviceNo"})}):
 * {@code getSignResult} {passCode, serviceNo}: data {serviceNo, opType, appName, userId,
 * originalB64, pdfJson, signCert, sealImgB64Array, cardId (when the order has one), skey, nkey,
 * state}. {@code qrCodeSign} {serviceNo, passCode, certCn, signature, bakkey, encryptCertB64} or
 * {errorCode, errorMsg}: opType 0, 1, 6, 10, 15: the signatures (comma-separated for 10) over the
 * Base64-decoded originalB64 parts must verify with the user's bound certificate certCn
 * (SHA1withRSA, or SM3withSM2 DER or r||s); opType 1, 12, 13 only for the order's userId (or
 * "everybody"); 12: keeps encryptCertB64; 13: first call makes skey (16 random bytes) and nkey (a
 * DESede key), each a PKCS#7 envelope (3DES) to encryptCertB64 (RSA), the next keeps bakkey;
 * others: kept. {@code saveSealHash} {serviceNo, sealB64, signatureCertB64}: the
 * business side's digest, sealhash = Base64 SHA-256 of originalB64's bytes (or pdfJson) and
 * sealB64; {@code getSealHash} {serviceNo}: data {sealhash, opType}; {@code qrCodeSeal}
 * {serviceNo, passCode, certCn, signature}: one signature per hash.</li>
 * <li>{@code getSettings} {keys (comma-separated)}: data {key: value} of the server's settings
 * ({@link #settings()}); d2pUrl defaults to this server's doc-to-PDF stand-in.</li>
 * </ul>
 * State is kept in memory, and in dataDir/backend.json when the server has a dataDir;
 * {@link #table(String)} shows it to tests.
 */
public final class Backend implements HttpHandler {

	static final String PATH = "/yizhengqian/";
	private static final String V1 = PATH + "interface/v1/", V2 = PATH + "interface/v2/";
	private static final long CODE_LIFE = 10 * 60 * 1000;

	private static volatile Backend running;

	private final Ca ca;
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong ids = new AtomicLong(1000);
	private final Map<String, List<JSONObject>> tables = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String[]> codes = new HashMap<>();
	private final Map<String, byte[]> contents = new HashMap<>();
	private final Map<String, String> settings = new LinkedHashMap<>();

	private final java.io.File store;

	/** The backend on the CA; its state is kept in dataDir/backend.json (when dataDir is given). */
	Backend(Ca ca, java.io.File dataDir) throws IOException {
		this.ca = ca;
		store = dataDir == null ? null : new java.io.File(dataDir, "backend.json");
		if (store != null && store.exists()) {
			JSONObject s = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8),
					com.alibaba.fastjson.parser.Feature.OrderedField);
			ids.set(s.getLongValue("ids"));
			JSONObject t = s.getJSONObject("tables");
			for (String k : t.keySet())
				for (Object row : t.getJSONArray(k))
					rows(k).add((JSONObject) row);
			for (String k : new String[] { "sessions", "settings" })
				for (Map.Entry<String, Object> e : s.getJSONObject(k).entrySet())
					(k.equals("sessions") ? sessions : settings).put(e.getKey(), (String) e.getValue());
			for (Map.Entry<String, Object> e : s.getJSONObject("contents").entrySet())
				contents.put(e.getKey(), Base64.getDecoder().decode((String) e.getValue()));
		}
		running = this;
	}

	/** Writes the state to dataDir/backend.json, whole (codes are not kept). */
	private void save() throws IOException {
		if (store == null)
			return;
		JSONObject s = new JSONObject(true);
		s.put("ids", ids.get());
		s.put("tables", tables);
		s.put("sessions", sessions);
		s.put("settings", settings);
		JSONObject c = new JSONObject(true);
		for (Map.Entry<String, byte[]> e : contents.entrySet())
			c.put(e.getKey(), Base64.getEncoder().encodeToString(e.getValue()));
		s.put("contents", c);
		store.getParentFile().mkdirs();
		java.io.File tmp = new java.io.File(store.getPath() + ".tmp");
		java.nio.file.Files.write(tmp.toPath(), JSON.toJSONString(s, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
		java.nio.file.Files.move(tmp.toPath(), store.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
				java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	/** A refusal: answered with this status and message. */
	private static final class Refused extends Exception {
		final int status;
		final Object data;

		Refused(String msg) {
			this(-1, msg, null);
		}

		Refused(int status, String msg, Object data) {
			super(msg);
			this.status = status;
			this.data = data;
		}
	}

	// ---- what tests reach

	/** The last code sent to this phone number or mail address (null when none). */
	public static String code(String to) {
		Backend b = running;
		synchronized (b) {
			String[] c = b.codes.get(to);
			return c == null ? null : c[0];
		}
	}

	/** The server's settings (getSettings), to change. */
	public static Map<String, String> settings() {
		return running.settings;
	}

	/** Copies of a table's rows: users, certs, logs, files, fileLogs, seals, auths, sealLogs, orders. */
	public static List<JSONObject> table(String name) {
		Backend b = running;
		synchronized (b) {
			List<JSONObject> copy = new ArrayList<>();
			for (JSONObject row : b.rows(name))
				copy.add(JSON.parseObject(row.toJSONString()));
			return copy;
		}
	}

	/**
	 * A business order, as the business system places it (opType, appName, userId or "everybody",
	 * originalB64, pdfJson, signCert, sealImgB64Array, cardId...): its serviceNo.
	 */
	public static String newOrder(Map<String, ?> fields) {
		Backend b = running;
		synchronized (b) {
			JSONObject o = new JSONObject(true);
			o.putAll(fields);
			o.put("serviceNo", "SN" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + b.ids.incrementAndGet());
			o.put("state", "new");
			b.rows("orders").add(o);
			try {
				b.save();
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
			return o.getString("serviceNo");
		}
	}

	// ---- dispatch

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (!path.startsWith(V1) && !path.startsWith(V2)) {
				byte[] data;
				synchronized (this) {
					data = contents.get(path.substring(PATH.length()));
				}
				if (data == null || !(path.startsWith(PATH + "cvt/") || path.startsWith(PATH + "seal/")))
					Http.send(ex, 404, "text/plain", "no such file".getBytes());
				else
					Http.send(ex, 200, path.endsWith(".png") ? "image/png" : "application/pdf", data);
				return;
			}
			String name = path.startsWith(V1) ? path.substring(V1.length()) : "v2/" + path.substring(V2.length());
			List<Multipart.Part> parts = Multipart.parts(ex);
			Map<String, String> p = Multipart.fields(ex, parts);
			if (name.equals("filebank/downloadfile") || name.equals("filebank/downloadLogfile")) {
				byte[] data;
				synchronized (this) {
					data = download(p, name.endsWith("Logfile"));
				}
				Http.send(ex, 200, "application/pdf", data);
				return;
			}
			JSONObject answer = new JSONObject(true);
			answer.put("status", 0);
			answer.put("msg", "成功");
			if (name.equals("getCertListQuery")) {
				synchronized (this) {
					certListQuery(p, answer);
				}
				String json = answer.toJSONString();
				Http.send(ex, 200, "text/plain; charset=utf-8", ("1".equals(p.get("isEncode"))
						? URLEncoder.encode(json, StandardCharsets.UTF_8) : json).getBytes(StandardCharsets.UTF_8));
				return;
			}
			try {
				Object data;
				synchronized (this) {
					try {
						data = call(name, p, parts, ex, answer);
					} finally {
						save();
					}
				}
				if (data != null)
					answer.put("data", data);
			} catch (Refused e) {
				answer.put("status", e.status);
				answer.put("msg", e.getMessage());
				if (e.data != null)
					answer.put("data", e.data);
			}
			Http.send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchCall e) {
			Http.send(ex, 404, "text/plain", ("no such call: " + path).getBytes());
		} catch (Refused e) {
			Http.send(ex, 404, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			JSONObject answer = new JSONObject(true);
			answer.put("status", -1);
			answer.put("msg", "服务器错误: " + e);
			Http.send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final class NoSuchCall extends Exception {
	}

	private Object call(String name, Map<String, String> p, List<Multipart.Part> parts, HttpExchange ex, JSONObject answer)
			throws Exception {
		switch (name) {
		case "codes":
			return sendCode(required(p, "phoneNumber"));
		case "getMailCodes":
			return sendCode(required(p, "email"));
		case "regUser":
			return register(required(p, "phoneNumber"), null, p.get("verifyCode"), required(p, "userPwd"), null, null);
		case "regCompany":
			return register(null, required(p, "email"), p.get("emailVerifyCode"), required(p, "userPwd"), required(p, "companyName"), null);
		case "login":
			return login(p);
		case "autologin": {
			JSONObject u = user(p);
			return loginData(u, p.get("passCode"));
		}
		case "verifyCode":
			verifyCode(p, false);
			return null;
		case "findBackPwd":
			findBackPwd(p);
			answer.put("msg", "密码重置成功");
			return null;
		case "users":
			changePwd(p);
			answer.put("msg", "密码修改成功");
			return null;
		case "updateUser":
			updateUser(p);
			return null;
		case "user/getUserInfo":
			return userView(user(p));
		case "bindingCertCn":
			return bindCert(userByAccount(p.get("phoneNumber"), p.get("email")), p);
		case "bindingCertCnByPassCode":
		case "updateCertb64":
			return bindCert(user(p), p);
		case "mseal/getLoginCertCN":
			return certsOf(user(p).getString("id"));
		case "mseal/getCertCNByPhone":
			return certCnByPhone(p);
		case "addLog":
			return addLog(p);
		case "getLogList":
			return logList(p);
		case "filebank/uploadFileBank": {
			JSONObject data = upload(p, parts);
			answer.put("returnJson", data.clone());
			return data;
		}
		case "filebank/qryFileBanklist":
			return fileList(p, answer);
		case "filebank/delBankfile":
			delFiles(p);
			answer.put("msg", "删除成功");
			return null;
		case "filebank/renameFile":
			renameFile(p);
			return null;
		case "cvt/pic":
			return imgToPdf(p, parts);
		case "imgToSeal":
			return imgToSeal(parts);
		case "mseal/saveSeal.do":
			answer.put("msg", "保存成功");
			return saveSeal(p);
		case "mseal/getSealDetailList":
			return sealDetails(user(p).getString("id"), null);
		case "mseal/getSealDetailByUser":
			return sealDetails(user(p).getString("id"), p.get("certCn"));
		case "mseal/getSealDetailByCertCn":
			user(p);
			return sealDetails(null, required(p, "certCn"));
		case "mseal/sealAuth":
			answer.put("msg", "添加成功");
			return sealAuth(p);
		case "mseal/getMySealAuth.do": {
			List<JSONObject> all = granted(user(p));
			answer.put("total", all.size());
			return page(all, p);
		}
		case "mseal/getSealUseRecord":
			return granted(user(p));
		case "mseal/getContextPerson":
			return contacts(user(p));
		case "mseal/updateSealAuthStatus":
			updateAuthStatus(p);
			return null;
		case "mseal/getSealAuth":
		case "mseal/getSealAuth1":
		case "mseal/getSealAuth2":
		case "mseal/getValidAuthSeal":
			return received(user(p), name, p);
		case "mseal/saveSealAuthLog":
			return saveSealLog(p);
		case "mseal/getSealAuthLog.do":
			return sealLogs(p);
		case "mseal/getSealCountBySn":
			return sealCounts(p);
		case "bizOrder": {
			JSONObject d = new JSONObject(true);
			d.put("serviceNo", newOrder(p));
			d.put("qrText", Base64.getEncoder().encodeToString(("{\"serviceNo\":\"" + d.getString("serviceNo") + "\"}").getBytes(StandardCharsets.UTF_8)));
			return d;
		}
		case "getSignResult":
			user(p);
			return orderView(order(p));
		case "qrCodeSign":
			qrCodeSign(p);
			return null;
		case "saveSealHash":
			saveSealHash(p);
			return null;
		case "getSealHash": {
			JSONObject o = order(p);
			JSONObject d = new JSONObject(true);
			d.put("sealhash", o.getString("sealhash") == null ? "" : o.getString("sealhash"));
			d.put("opType", o.getIntValue("opType"));
			return d;
		}
		case "qrCodeSeal":
			qrCodeSeal(p);
			return null;
		case "getSettings":
			return settings(p, ex);
		case "v2/wx/login":
			return wxLogin(p);
		case "v2/user/regOrBind":
			return regOrBind(p);
		case "v2/user/unBindWx": {
			JSONObject u = user(p);
			if (empty(u.getString("wxid")))
				throw new Refused("未绑定微信");
			u.put("wxid", "");
			answer.put("msg", "解绑成功");
			return null;
		}
		default:
			throw new NoSuchCall();
		}
	}

	// ---- helpers

	private List<JSONObject> rows(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	private JSONObject row(String table, String key, String value) {
		for (JSONObject r : rows(table))
			if (value != null && value.equals(r.getString(key)))
				return r;
		return null;
	}

	private JSONObject newRow(String table) {
		JSONObject r = new JSONObject(true);
		r.put("id", String.valueOf(ids.incrementAndGet()));
		r.put("createDate", System.currentTimeMillis());
		rows(table).add(r);
		return r;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String required(Map<String, String> p, String key) throws Refused {
		String v = p.get(key);
		if (empty(v))
			throw new Refused("缺少参数" + key);
		return v.trim();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	private static byte[] digest(String alg, byte[]... data) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance(alg);
		for (byte[] d : data)
			md.update(d);
		return md.digest();
	}

	private static String pwdHash(String userId, String pwd) throws GeneralSecurityException {
		return hex(digest("SHA-256", (userId + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
	}

	/** The session's user. */
	private JSONObject user(Map<String, String> p) throws Refused {
		String id = sessions.get(p.get("passCode"));
		JSONObject u = id == null ? null : row("users", "id", id);
		if (u == null)
			throw new Refused(-2, "登录已失效，请重新登录", null);
		return u;
	}

	private JSONObject userByAccount(String phone, String email) throws Refused {
		JSONObject u = !empty(phone) ? row("users", "phoneNumber", phone.trim()) : !empty(email) ? row("users", "email", email.trim()) : null;
		if (u == null)
			throw new Refused("该账号未注册");
		return u;
	}

	private static String displayName(JSONObject u) {
		for (String k : new String[] { "name", "phoneNumber", "email" })
			if (!empty(u.getString(k)))
				return u.getString(k);
		return "";
	}

	private JSONObject userView(JSONObject u) {
		JSONObject v = new JSONObject(true);
		v.put("userId", u.getString("id"));
		for (String k : new String[] { "phoneNumber", "email", "name", "idCard", "userIdentity", "iscompany", "companyName", "companymail",
				"wxid", "realAuthId" })
			v.put(k, u.getString(k) == null ? "" : u.getString(k));
		return v;
	}

	private JSONObject loginData(JSONObject u, String passCode) {
		JSONObject v = userView(u);
		v.put("passCode", passCode);
		return v;
	}

	// ---- accounts

	private JSONObject sendCode(String to) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(to.trim(), new String[] { code, String.valueOf(System.currentTimeMillis()) });
		System.out.println("[backend] verification code for " + to.trim() + ": " + code);
		return null;
	}

	private void checkCode(String to, String code, boolean consume) throws Refused {
		String[] c = empty(to) ? null : codes.get(to.trim());
		if (empty(code) || c == null || !c[0].equals(code.trim()) || System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_LIFE)
			throw new Refused("验证码错误或已过期");
		if (consume)
			codes.remove(to.trim());
	}

	private JSONObject register(String phone, String email, String code, String pwd, String companyName, String wxid) throws Exception {
		if (phone != null && row("users", "phoneNumber", phone) != null || email != null && row("users", "email", email) != null)
			throw new Refused("该账号已注册");
		checkCode(phone != null ? phone : email, code, true);
		JSONObject u = newRow("users");
		u.put("phoneNumber", phone == null ? "" : phone);
		u.put("email", email == null ? "" : email);
		u.put("pwd", pwdHash(u.getString("id"), pwd));
		u.put("name", "");
		u.put("idCard", "");
		u.put("userIdentity", "0");
		u.put("iscompany", "0");
		u.put("companyName", companyName == null ? "" : companyName);
		u.put("companymail", "");
		u.put("wxid", wxid == null ? "" : wxid);
		u.put("realAuthId", "");
		JSONObject d = new JSONObject(true);
		d.put("userId", u.getString("id"));
		return d;
	}

	private JSONObject login(Map<String, String> p) throws Exception {
		String account = required(p, "pnoraccount");
		String appmark = settings.get("appmark");
		if (!empty(appmark) && account.matches(".+" + java.util.regex.Pattern.quote(appmark) + "\\d"))
			account = account.substring(0, account.length() - appmark.length() - 1);
		JSONObject u = row("users", "phoneNumber", account);
		if (u == null)
			u = row("users", "email", account);
		if (u == null || empty(p.get("userPwd")) || !pwdHash(u.getString("id"), p.get("userPwd")).equals(u.getString("pwd")))
			throw new Refused("账号或密码错误");
		return loginData(u, newSession(u));
	}

	private String newSession(JSONObject u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String passCode = hex(b);
		sessions.put(passCode, u.getString("id"));
		return passCode;
	}

	private JSONObject verifyCode(Map<String, String> p, boolean consume) throws Refused {
		String phone = p.getOrDefault("phone", p.get("phoneNumber")), mail = p.get("mail");
		JSONObject u = userByAccount(phone, mail);
		checkCode(!empty(phone) ? phone : mail, p.get("verifyCode"), consume);
		return u;
	}

	private void findBackPwd(Map<String, String> p) throws Exception {
		String pwd = required(p, "newPassword");
		JSONObject u = verifyCode(p, true);
		u.put("pwd", pwdHash(u.getString("id"), pwd));
		sessions.values().removeIf(id -> id.equals(u.getString("id")));
	}

	private void changePwd(Map<String, String> p) throws Exception {
		JSONObject u = user(p);
		String pwd = required(p, "newPassword");
		if (!empty(p.get("oldPassword"))) {
			if (!pwdHash(u.getString("id"), p.get("oldPassword")).equals(u.getString("pwd")))
				throw new Refused("原密码错误");
		} else {
			String phone = empty(p.get("phoneNumber")) ? u.getString("phoneNumber") : p.get("phoneNumber");
			if (!phone.equals(u.getString("phoneNumber")))
				throw new Refused("手机号与账号不符");
			checkCode(phone, p.get("verifyCode"), true);
		}
		u.put("pwd", pwdHash(u.getString("id"), pwd));
	}

	private void updateUser(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		for (String k : new String[] { "name", "idCard", "userIdentity", "companymail", "iscompany", "companyName" })
			if (p.containsKey(k))
				u.put(k, p.get(k));
		if (p.containsKey("checkRealId"))
			u.put("realAuthId", p.get("checkRealId"));
		String phone = p.get("phoneNumber");
		if (!empty(phone) && empty(u.getString("phoneNumber")) && row("users", "phoneNumber", phone) == null)
			u.put("phoneNumber", phone);
	}

	private JSONObject wxLogin(Map<String, String> p) throws Refused {
		String wxid = "wx_" + required(p, "code");
		JSONObject u = row("users", "wxid", wxid);
		if (u == null)
			throw new Refused(-404, "微信号未绑定", wxid);
		return loginData(u, newSession(u));
	}

	private JSONObject regOrBind(Map<String, String> p) throws Exception {
		String phone = required(p, "phoneNumber"), wxid = p.getOrDefault("wxid", "").trim();
		if (!wxid.isEmpty() && row("users", "wxid", wxid) != null)
			throw new Refused("该微信号已绑定");
		JSONObject u = row("users", "phoneNumber", phone);
		if (u == null) {
			if (wxid.isEmpty() && empty(p.get("userPwd")))
				throw new Refused("请输入密码");
			return register(phone, null, p.get("verifyCode"), p.getOrDefault("userPwd", ""), null, wxid);
		}
		if (wxid.isEmpty())
			throw new Refused("该手机号已注册");
		checkCode(phone, p.get("verifyCode"), true);
		u.put("wxid", wxid);
		JSONObject d = new JSONObject(true);
		d.put("userId", u.getString("id"));
		return d;
	}

	private JSONObject settings(Map<String, String> p, HttpExchange ex) {
		Map<String, String> all = new LinkedHashMap<>();
		all.put("d2pUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + D2p.PATH);
		all.putAll(settings);
		JSONObject d = new JSONObject(true);
		for (String k : p.getOrDefault("keys", "").split(","))
			if (all.containsKey(k.trim()))
				d.put(k.trim(), all.get(k.trim()));
		return d;
	}

	// ---- certificates

	private X509Certificate issuedCert(String b64) throws Refused {
		try {
			X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509", Ca.BC)
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64.trim())));
			for (X509Certificate i : ca.issued())
				if (i.getSerialNumber().equals(c.getSerialNumber()) && java.util.Arrays.equals(i.getEncoded(), c.getEncoded()))
					return c;
		} catch (Exception e) {
			throw new Refused("证书格式错误");
		}
		throw new Refused("证书不是本CA签发的");
	}

	static String certCn(X509Certificate c) {
		X500Name n = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
		for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : new org.bouncycastle.asn1.ASN1ObjectIdentifier[] { BCStyle.GIVENNAME, BCStyle.CN }) {
			RDN[] r = n.getRDNs(oid);
			if (r.length > 0)
				return IETFUtils.valueToString(r[0].getFirst().getValue());
		}
		return "";
	}

	private JSONObject bindCert(JSONObject u, Map<String, String> p) throws Exception {
		X509Certificate c = issuedCert(required(p, "signCertB64"));
		String serial = c.getSerialNumber().toString(16);
		String cn = certCn(c);
		rows("certs").removeIf(r -> r.getString("serialNumber").equals(serial)
				|| r.getString("userId").equals(u.getString("id")) && r.getString("certCn").equals(cn));
		JSONObject r = newRow("certs");
		r.put("userId", u.getString("id"));
		r.put("certCn", cn);
		r.put("serialNumber", serial);
		r.put("signCertB64", Base64.getEncoder().encodeToString(c.getEncoded()));
		for (String k : new String[] { "deviceType", "authSeal", "phoneDeviceSN" })
			r.put(k, p.getOrDefault(k, ""));
		r.put("bindDate", now());
		JSONObject d = new JSONObject(true);
		d.put("certCn", cn);
		d.put("serialNumber", serial);
		return d;
	}

	private JSONArray certsOf(String userId) {
		JSONArray a = new JSONArray();
		for (JSONObject r : rows("certs"))
			if (r.getString("userId").equals(userId)) {
				JSONObject v = new JSONObject(true);
				v.putAll(r);
				v.remove("id");
				v.remove("userId");
				a.add(v);
			}
		return a;
	}

	private JSONArray certCnByPhone(Map<String, String> p) throws Refused {
		JSONObject u = userByAccount(required(p, "phoneNumber"), null);
		JSONArray a = new JSONArray();
		for (Object o : certsOf(u.getString("id"))) {
			JSONObject v = new JSONObject(true);
			v.put("certCn", ((JSONObject) o).getString("certCn"));
			v.put("companyName", u.getString("companyName"));
			v.put("iscompany", u.getString("iscompany"));
			a.add(v);
		}
		return a;
	}

	private void certListQuery(Map<String, String> p, JSONObject answer) {
		answer.clear();
		String name = p.getOrDefault("username", "").trim();
		JSONArray list = new JSONArray();
		for (X509Certificate c : ca.issued()) {
			if (!certCn(c).equals(name))
				continue;
			String serial = c.getSerialNumber().toString(16);
			JSONObject v = new JSONObject(true);
			v.put("cert_cn", name);
			v.put("user_cert_type", row("users", "companyName", name) != null ? "org" : "user");
			v.put("serialNumber", serial);
			list.add(v);
		}
		answer.put("success", !list.isEmpty());
		answer.put("msg", list.isEmpty() ? "没有该用户的证书" : "成功");
		JSONObject d = new JSONObject(true);
		d.put("certList", list);
		answer.put("data", d);
	}

	// ---- logs

	private JSONObject addLog(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		JSONObject r = newRow("logs");
		r.put("userId", u.getString("id"));
		for (String k : new String[] { "type", "descript", "typeflag", "certflag", "signflag" })
			r.put(k, p.getOrDefault(k, ""));
		r.put("createTime", now());
		JSONObject d = new JSONObject(true);
		d.put("id", r.getString("id"));
		return d;
	}

	private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
		int num = 1, size = Integer.MAX_VALUE;
		try {
			num = Math.max(1, Integer.parseInt(p.getOrDefault("pageNum", "1")));
			size = Math.max(1, Integer.parseInt(p.getOrDefault("pageSize", String.valueOf(Integer.MAX_VALUE))));
		} catch (NumberFormatException e) {
			// the whole list
		}
		long from = (long) (num - 1) * size;
		return from >= all.size() ? new ArrayList<>() : all.subList((int) from, (int) Math.min(all.size(), from + size));
	}

	private JSONObject logList(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		Calendar week = Calendar.getInstance(), year = Calendar.getInstance();
		for (Calendar c : new Calendar[] { week, year }) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		week.setFirstDayOfWeek(Calendar.MONDAY);
		week.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		if (week.after(Calendar.getInstance()))
			week.add(Calendar.DAY_OF_MONTH, -7);
		year.set(Calendar.DAY_OF_YEAR, 1);
		String type = p.getOrDefault("qryType", "1");
		List<JSONObject> logs = new ArrayList<>();
		for (JSONObject r : rows("logs")) {
			long t = r.getLongValue("createDate");
			if (r.getString("userId").equals(u.getString("id")) && (type.equals("2") ? t >= week.getTimeInMillis()
					: type.equals("3") ? t >= year.getTimeInMillis() : !type.equals("4") || t < year.getTimeInMillis())) {
				JSONObject v = new JSONObject(true);
				v.putAll(r);
				v.remove("userId");
				logs.add(0, v);
			}
		}
		JSONObject d = new JSONObject(true);
		d.put("total", logs.size());
		d.put("logs", page(logs, p));
		return d;
	}

	// ---- file bank

	private JSONObject ownFile(JSONObject u, String id) throws Refused {
		JSONObject f = row("files", "id", id == null ? null : id.trim());
		if (f == null || !f.getString("userId").equals(u.getString("id")))
			throw new Refused("文件不存在");
		return f;
	}

	private JSONObject upload(Map<String, String> p, List<Multipart.Part> parts) throws Exception {
		JSONObject u = user(p);
		Multipart.Part file = Multipart.file(parts, "fileBankFile");
		JSONObject f;
		if (file != null) {
			String md5 = hex(digest("MD5", file.data));
			if (!empty(p.get("fileHash")) && !p.get("fileHash").trim().equalsIgnoreCase(md5))
				throw new Refused("文件校验失败");
			if (!empty(p.get("id"))) {
				f = ownFile(u, p.get("id"));
			} else {
				f = newRow("files");
				f.put("userId", u.getString("id"));
				String show = file.fileName == null ? "" : file.fileName;
				f.put("fileShowName", show.toLowerCase().endsWith(".pdf") ? show.substring(0, show.length() - 4) : show);
			}
			f.put("fileHash", md5);
			f.put("fileSize", file.data.length);
			f.put("updateDate", System.currentTimeMillis());
			contents.put("file/" + f.getString("id"), file.data);
		} else {
			f = ownFile(u, p.get("id"));
		}
		JSONObject log = empty(p.get("fileBankLogId")) ? null : row("fileLogs", "id", p.get("fileBankLogId").trim());
		if (log == null || !log.getString("fileId").equals(f.getString("id"))) {
			log = newRow("fileLogs");
			log.put("fileId", f.getString("id"));
			log.put("userId", u.getString("id"));
		}
		log.put("fileHash", f.getString("fileHash"));
		log.put("updateDate", System.currentTimeMillis());
		contents.put("fileLog/" + log.getString("id"), contents.get("file/" + f.getString("id")));
		JSONObject d = new JSONObject(true);
		d.put("id", f.getString("id"));
		d.put("fileBankLogId", log.getString("id"));
		d.put("fileShowName", f.getString("fileShowName"));
		d.put("fileHash", f.getString("fileHash"));
		return d;
	}

	private List<JSONObject> fileList(Map<String, String> p, JSONObject answer) throws Refused {
		JSONObject u = user(p);
		List<JSONObject> files = new ArrayList<>();
		for (JSONObject f : rows("files"))
			if (f.getString("userId").equals(u.getString("id"))) {
				JSONObject v = new JSONObject(true);
				v.putAll(f);
				v.remove("userId");
				files.add(0, v);
			}
		answer.put("total", files.size());
		return page(files, p);
	}

	private byte[] download(Map<String, String> p, boolean log) throws Refused {
		JSONObject u = user(p);
		String id = required(p, "id");
		if (!log)
			return contents.get("file/" + ownFile(u, id).getString("id"));
		JSONObject l = row("fileLogs", "id", id);
		boolean allowed = l != null && l.getString("userId").equals(u.getString("id"));
		for (JSONObject s : rows("sealLogs"))
			if (l != null && id.equals(s.getString("fileBankLogId")))
				for (JSONObject seal : rows("seals"))
					allowed |= seal.getString("sealSN").equals(s.getString("sealSN")) && seal.getString("userId").equals(u.getString("id"));
		if (!allowed)
			throw new Refused("文件不存在");
		return contents.get("fileLog/" + id);
	}

	private void delFiles(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		for (String id : required(p, "id").split(","))
			if (!id.trim().isEmpty()) {
				JSONObject f = ownFile(u, id);
				rows("files").remove(f);
				contents.remove("file/" + f.getString("id"));
			}
	}

	private void renameFile(Map<String, String> p) throws Refused {
		JSONObject f = ownFile(user(p), p.get("id"));
		f.put("fileShowName", required(p, "fileShowName"));
		f.put("updateDate", System.currentTimeMillis());
	}

	// ---- conversions

	private JSONObject imgToPdf(Map<String, String> p, List<Multipart.Part> parts) throws Exception {
		user(p);
		List<byte[]> images = new ArrayList<>();
		for (Multipart.Part part : parts)
			if (part.fileName != null && part.name.equals("file"))
				images.add(part.data);
		if (images.isEmpty())
			throw new Refused("缺少图片");
		String path = "cvt/" + ids.incrementAndGet() + ".pdf";
		try {
			contents.put(path, D2p.imagePdf(images));
		} catch (IOException e) {
			throw new Refused("转pdf失败: " + e.getMessage());
		}
		JSONObject d = new JSONObject(true);
		d.put("pdfPath", path);
		return d;
	}

	/** The image as an ARGB PNG whose near-white pixels are transparent (a seal's ink kept). */
	private JSONObject imgToSeal(List<Multipart.Part> parts) throws Exception {
		Multipart.Part file = Multipart.file(parts, "file");
		BufferedImage in = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.data));
		if (in == null)
			throw new Refused("不是图片");
		BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < in.getHeight(); y++)
			for (int x = 0; x < in.getWidth(); x++) {
				int rgb = in.getRGB(x, y);
				int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff, a = rgb >>> 24;
				out.setRGB(x, y, Math.min(Math.min(r, g), b) > 200 ? 0 : a << 24 | rgb & 0xffffff);
			}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(out, "png", png);
		String path = "seal/" + ids.incrementAndGet() + ".png";
		contents.put(path, png.toByteArray());
		JSONObject d = new JSONObject(true);
		d.put("sealPath", PATH.substring(1) + path);
		return d;
	}

	// ---- seals and grants

	private JSONObject saveSeal(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		String sn = required(p, "sealSN");
		JSONObject s = row("seals", "sealSN", sn);
		if (s != null && !s.getString("userId").equals(u.getString("id")))
			throw new Refused("印章编号已被使用");
		if (s == null) {
			s = newRow("seals");
			s.put("userId", u.getString("id"));
			s.put("sealSN", sn);
			s.put("sealDetailId", String.valueOf(ids.incrementAndGet()));
		}
		for (String k : new String[] { "sealName", "picPath", "sealBase64", "deviceSN", "certCN", "sealAuthId" })
			s.put(k, p.getOrDefault(k, ""));
		s.put("sealTypeId", p.getOrDefault("sealType.id", ""));
		JSONObject d = new JSONObject(true);
		d.put("id", s.getString("id"));
		d.put("sealDetailId", s.getString("sealDetailId"));
		return d;
	}

	private int uses(String sealSN, String userId) {
		int n = 0;
		for (JSONObject l : rows("sealLogs"))
			if (l.getString("sealSN").equals(sealSN) && (userId == null || userId.equals(l.getString("userId"))))
				n++;
		return n;
	}

	private JSONObject sealDetails(String userId, String certCn) {
		JSONArray list = new JSONArray();
		for (JSONObject s : rows("seals"))
			if ((userId == null || s.getString("userId").equals(userId)) && (empty(certCn) || certCn.trim().equals(s.getString("certCN")))) {
				JSONObject v = new JSONObject(true);
				v.put("sealDetailId", s.getString("sealDetailId"));
				v.put("sealId", s.getString("id"));
				v.put("sealSn", s.getString("sealSN"));
				for (String k : new String[] { "sealName", "picPath", "certCN", "deviceSN" })
					v.put(k, s.getString(k));
				v.put("useCount", uses(s.getString("sealSN"), null));
				list.add(v);
			}
		JSONObject d = new JSONObject(true);
		d.put("sealDetailList", list);
		return d;
	}

	private JSONObject sealAuth(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		JSONObject s = row("seals", "id", required(p, "seal.id"));
		if (s == null || !s.getString("userId").equals(u.getString("id")))
			throw new Refused("印章不存在");
		if (!empty(p.get("tSealDetail.id")) && !p.get("tSealDetail.id").trim().equals(s.getString("sealDetailId")))
			throw new Refused("印章明细不存在");
		String phone = required(p, "toUser.phoneNumber");
		JSONObject a = newRow("auths");
		a.put("sealId", s.getString("id"));
		a.put("fromUserId", u.getString("id"));
		a.put("toName", p.getOrDefault("toUser.name", ""));
		a.put("toPhone", phone);
		for (String k : new String[] { "authCode", "authStart", "authEnd" })
			a.put(k, p.getOrDefault(k, ""));
		a.put("status", 1);
		JSONObject d = new JSONObject(true);
		d.put("id", a.getString("id"));
		return d;
	}

	private JSONObject toUserOf(JSONObject a) {
		return row("users", "phoneNumber", a.getString("toPhone"));
	}

	private List<JSONObject> granted(JSONObject u) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject a : rows("auths")) {
			if (!a.getString("fromUserId").equals(u.getString("id")))
				continue;
			JSONObject s = row("seals", "id", a.getString("sealId"));
			JSONObject to = toUserOf(a);
			JSONObject v = new JSONObject(true);
			for (String k : new String[] { "id", "status", "authStart", "authEnd", "authCode", "createDate" })
				v.put(k, a.get(k));
			JSONObject seal = new JSONObject(true);
			seal.put("id", s.getString("id"));
			seal.put("sealName", s.getString("sealName"));
			seal.put("sealSN", s.getString("sealSN"));
			seal.put("picPath", s.getString("picPath"));
			v.put("seal", seal);
			JSONObject tu = new JSONObject(true);
			tu.put("id", to == null ? "" : to.getString("id"));
			tu.put("name", a.getString("toName"));
			tu.put("phoneNumber", a.getString("toPhone"));
			v.put("toUser", tu);
			JSONObject detail = new JSONObject(true);
			detail.put("id", s.getString("sealDetailId"));
			detail.put("sealSn", s.getString("sealSN"));
			detail.put("useCount", to == null ? 0 : uses(s.getString("sealSN"), to.getString("id")));
			v.put("tSealDetail", detail);
			list.add(0, v);
		}
		return list;
	}

	private JSONArray contacts(JSONObject u) {
		JSONArray list = new JSONArray();
		List<String> seen = new ArrayList<>();
		for (JSONObject g : granted(u)) {
			JSONObject tu = g.getJSONObject("toUser");
			String key = tu.getString("name") + "\n" + tu.getString("phoneNumber");
			if (seen.contains(key))
				continue;
			seen.add(key);
			JSONObject c = new JSONObject(true);
			tu.remove("id");
			c.put("toUser", tu);
			list.add(c);
		}
		return list;
	}

	private void updateAuthStatus(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		JSONObject a = row("auths", "id", required(p, "id"));
		if (a == null || !a.getString("fromUserId").equals(u.getString("id")))
			throw new Refused("授权不存在");
		String status = required(p, "status");
		if (!status.equals("0") && !status.equals("1"))
			throw new Refused("状态无效");
		a.put("status", Integer.parseInt(status));
	}

	private static Date parseDate(String s) {
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(f);
				df.setLenient(false);
				return df.parse(s.trim());
			} catch (ParseException | NullPointerException e) {
				// next form
			}
		}
		return null;
	}

	private JSONObject received(JSONObject u, String call, Map<String, String> p) throws Refused {
		List<JSONObject> list = new ArrayList<>();
		Date now = new Date();
		for (JSONObject a : rows("auths")) {
			JSONObject to = toUserOf(a);
			if (to == null || !to.getString("id").equals(u.getString("id")))
				continue;
			if (call.endsWith("2") ? !a.getString("id").equals(p.get("id")) : a.getIntValue("status") != 1)
				continue;
			Date start = parseDate(a.getString("authStart")), end = parseDate(a.getString("authEnd"));
			if (call.endsWith("ValidAuthSeal") && (start != null && now.before(start) || end != null && now.after(end)))
				continue;
			JSONObject s = row("seals", "id", a.getString("sealId"));
			JSONObject from = row("users", "id", a.getString("fromUserId"));
			JSONObject v = new JSONObject(true);
			for (String k : new String[] { "id", "status", "authStart", "authEnd" })
				v.put(k, a.get(k));
			v.put("companyName", empty(from.getString("companyName")) ? displayName(from) : from.getString("companyName"));
			v.put("sealName", s.getString("sealName"));
			v.put("sealId", s.getString("id"));
			v.put("picPath", s.getString("picPath"));
			JSONObject fu = new JSONObject(true);
			fu.put("id", from.getString("id"));
			fu.put("name", displayName(from));
			v.put("fromUser", fu);
			JSONObject detail = new JSONObject(true);
			detail.put("sealDetailId", s.getString("sealDetailId"));
			detail.put("sealSn", s.getString("sealSN"));
			detail.put("certCN", s.getString("certCN"));
			JSONArray details = new JSONArray();
			details.add(detail);
			v.put("sealDetailAuthList", details);
			list.add(0, v);
		}
		if (call.endsWith("2") && list.isEmpty())
			throw new Refused("授权不存在");
		JSONObject d = new JSONObject(true);
		d.put("total", list.size());
		d.put("sealAuthList", call.endsWith("1") ? page(list, p) : list);
		return d;
	}

	private JSONObject saveSealLog(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		if (!empty(p.get("user.id")) && !p.get("user.id").trim().equals(u.getString("id")))
			throw new Refused("用户不符");
		String sn = required(p, "sealSN");
		JSONObject l = newRow("sealLogs");
		l.put("userId", u.getString("id"));
		l.put("sealSN", sn);
		l.put("sealFileName", p.getOrDefault("sealFileName", ""));
		l.put("fileBankLogId", p.getOrDefault("fileBankLogId", ""));
		l.put("sealDate", now());
		JSONObject d = new JSONObject(true);
		d.put("id", l.getString("id"));
		return d;
	}

	private JSONArray sealLogs(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		String sn = p.get("sealSN"), toUserId = p.get("toUserId");
		if (!empty(p.get("sealAuthId"))) {
			JSONObject a = row("auths", "id", p.get("sealAuthId").trim());
			if (a == null)
				throw new Refused("授权不存在");
			JSONObject to = toUserOf(a);
			toUserId = to == null ? "-" : to.getString("id");
			sn = row("seals", "id", a.getString("sealId")).getString("sealSN");
		} else if (!empty(p.get("sealId"))) {
			JSONObject s = row("seals", "id", p.get("sealId").trim());
			if (s == null)
				throw new Refused("印章不存在");
			sn = s.getString("sealSN");
		}
		JSONArray list = new JSONArray();
		for (JSONObject l : rows("sealLogs")) {
			JSONObject seal = row("seals", "sealSN", l.getString("sealSN"));
			boolean mine = l.getString("userId").equals(u.getString("id")) || seal != null && seal.getString("userId").equals(u.getString("id"));
			if (!mine || !empty(sn) && !sn.trim().equals(l.getString("sealSN")) || !empty(toUserId) && !toUserId.trim().equals(l.getString("userId")))
				continue;
			JSONObject by = row("users", "id", l.getString("userId"));
			JSONObject v = new JSONObject(true);
			v.putAll(l);
			v.put("name", by == null ? "" : displayName(by));
			list.add(0, v);
		}
		return list;
	}

	private String sealCounts(Map<String, String> p) throws Refused {
		user(p);
		StringBuilder s = new StringBuilder();
		for (String sn : required(p, "sealSN").replace("[", "").replace("]", "").split(",")) {
			if (sn.trim().isEmpty())
				continue;
			s.append(s.length() == 0 ? "" : ",").append(uses(sn.trim(), null));
		}
		return s.toString();
	}

	// ---- business orders

	private JSONObject order(Map<String, String> p) throws Refused {
		JSONObject o = row("orders", "serviceNo", required(p, "serviceNo"));
		if (o == null)
			throw new Refused("业务不存在");
		return o;
	}

	private static JSONObject orderView(JSONObject o) {
		JSONObject v = new JSONObject(true);
		for (String k : new String[] { "serviceNo", "opType", "appName", "userId", "originalB64", "pdfJson", "signCert", "sealImgB64Array",
				"skey", "nkey", "state" })
			v.put(k, o.containsKey(k) ? o.get(k) : "");
		v.put("opType", o.getIntValue("opType"));
		if (o.containsKey("cardId"))
			v.put("cardId", o.get("cardId"));
		return v;
	}

	private void checkOrderUser(JSONObject o, JSONObject u) throws Refused {
		String who = o.getString("userId");
		int op = o.getIntValue("opType");
		if ((op == 1 || op == 12 || op == 13) && !"everybody".equals(who) && !u.getString("id").equals(who))
			throw new Refused("用户错误，没有权限进行该操作!");
	}

	private X509Certificate boundCert(JSONObject u, String certCn) throws Refused {
		for (JSONObject r : rows("certs"))
			if (r.getString("userId").equals(u.getString("id")) && r.getString("certCn").equals(certCn))
				return issuedCert(r.getString("signCertB64"));
		throw new Refused("证书未绑定: " + certCn);
	}

	private void qrCodeSign(Map<String, String> p) throws Exception {
		JSONObject u = user(p);
		JSONObject o = order(p);
		checkOrderUser(o, u);
		o.put("passUserId", u.getString("id"));
		if (p.containsKey("errorCode")) {
			o.put("errorCode", p.get("errorCode"));
			o.put("errorMsg", p.getOrDefault("errorMsg", ""));
			o.put("state", "error");
			return;
		}
		int op = o.getIntValue("opType");
		String certCn = p.getOrDefault("certCn", "");
		o.put("certCn", certCn);
		if (op == 0 || op == 1 || op == 6 || op == 10 || op == 15) {
			X509Certificate cert = boundCert(u, certCn);
			String[] originals = o.getString("originalB64") == null ? new String[0] : o.getString("originalB64").split(",", -1);
			String[] sigs = required(p, "signature").split(",", -1);
			if (op != 10 && originals.length > 1)
				originals = new String[] { o.getString("originalB64") };
			if (sigs.length != originals.length)
				throw new Refused("签名个数不符");
			boolean sm2 = Ca.isSm2(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()));
			for (int i = 0; i < sigs.length; i++) {
				Signature v = Signature.getInstance(sm2 ? "SM3withSM2" : "SHA1withRSA", Ca.BC);
				v.initVerify(cert.getPublicKey());
				v.update(Base64.getMimeDecoder().decode(originals[i].trim()));
				boolean ok;
				try {
					byte[] sig = Base64.getMimeDecoder().decode(sigs[i].trim());
					if (sm2 && sig.length == 64) // r || s, as SM2 devices give it
						sig = new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
								new org.bouncycastle.asn1.ASN1Integer(new java.math.BigInteger(1, java.util.Arrays.copyOf(sig, 32))),
								new org.bouncycastle.asn1.ASN1Integer(new java.math.BigInteger(1, java.util.Arrays.copyOfRange(sig, 32, 64))) }).getEncoded();
					ok = v.verify(sig);
				} catch (GeneralSecurityException | IllegalArgumentException | IOException e) {
					ok = false;
				}
				if (!ok)
					throw new Refused("签名验证失败");
			}
			o.put("signature", p.get("signature"));
			o.put("signCertB64", Base64.getEncoder().encodeToString(cert.getEncoded()));
			o.put("state", "signed");
		} else if (op == 12) {
			o.put("encryptCertB64", Base64.getEncoder().encodeToString(issuedCert(required(p, "encryptCertB64")).getEncoded()));
			o.put("state", "done");
		} else if (op == 13) {
			if (empty(p.get("bakkey"))) {
				X509Certificate cert = issuedCert(required(p, "encryptCertB64"));
				if (!"RSA".equals(cert.getPublicKey().getAlgorithm()))
					throw new Refused("不支持该加密证书");
				byte[] skey = new byte[16], nkey = new byte[24];
				random.nextBytes(skey);
				random.nextBytes(nkey);
				o.put("encryptCertB64", Base64.getEncoder().encodeToString(cert.getEncoded()));
				o.put("skeyPlain", Base64.getEncoder().encodeToString(skey));
				o.put("nkeyPlain", Base64.getEncoder().encodeToString(nkey));
				o.put("skey", envelope(skey, cert));
				o.put("nkey", envelope(nkey, cert));
				o.put("state", "keys");
			} else {
				o.put("bakkey", p.get("bakkey"));
				o.put("state", "done");
			}
		} else {
			o.put("signature", p.getOrDefault("signature", ""));
			o.put("bakkey", p.getOrDefault("bakkey", ""));
			o.put("state", "done");
		}
	}

	/** A PKCS#7 (CMS) EnvelopedData of data to the certificate (RSA key transport, 3DES-CBC), Base64. */
	private static String envelope(byte[] data, X509Certificate cert) throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(Ca.BC));
		return Base64.getEncoder().encodeToString(gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(Ca.BC).build()).getEncoded());
	}

	private void saveSealHash(Map<String, String> p) throws Exception {
		JSONObject o = order(p);
		String seal = required(p, "sealB64");
		o.put("sealB64", seal);
		o.put("signatureCertB64", p.getOrDefault("signatureCertB64", ""));
		String doc = o.getString("originalB64");
		byte[] docBytes = !empty(doc) ? Base64.getMimeDecoder().decode(doc.trim())
				: (o.getString("pdfJson") == null ? "" : o.getString("pdfJson")).getBytes(StandardCharsets.UTF_8);
		o.put("sealhash", Base64.getEncoder().encodeToString(digest("SHA-256", docBytes, seal.getBytes(StandardCharsets.US_ASCII))));
		o.put("state", "hashed");
	}

	private void qrCodeSeal(Map<String, String> p) throws Refused {
		JSONObject u = user(p);
		JSONObject o = order(p);
		int op = o.getIntValue("opType");
		if (op != 2 && op != 9 && op != 16)
			throw new Refused("该业务不是盖章业务");
		if (empty(o.getString("sealhash")))
			throw new Refused("摘要尚未生成");
		String[] sigs = required(p, "signature").split(",", -1);
		if (sigs.length != o.getString("sealhash").split(",").length)
			throw new Refused("签名个数不符");
		for (String s : sigs) {
			try {
				if (Base64.getMimeDecoder().decode(s.trim()).length == 0)
					throw new Refused("签名为空");
			} catch (IllegalArgumentException e) {
				throw new Refused("签名格式错误");
			}
		}
		o.put("passUserId", u.getString("id"));
		o.put("certCn", p.getOrDefault("certCn", ""));
		o.put("signature", p.get("signature"));
		o.put("state", "sealed");
	}
}
