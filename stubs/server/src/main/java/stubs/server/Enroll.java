package stubs.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the online certificate enrolment server (MyUrl.ONLINE_URL ".../app/interface/";
 * client: com.tellafen.crypto.enroll.OnlineEnroll over enroll.server.HttpHandler).
 *
 * <h3>Protocol</h3>
 * Each call is {@code ONLINE_URL + name}, a POST of an application/x-www-form-urlencoded UTF-8 form
 * (query parameters are read as well). The answer is HTTP 200 with a body that is a JSON object,
 * URL-encoded as UTF-8 (gzip when the request accepts it). Every answer holds
 * {@code success} ("true", or "false" when refused) and {@code msg} (what went wrong, or what was
 * done); the Result-Code header is not sent. Accept numbers are "04" (new certificate) +
 * yyyyMMdd + a 6-digit sequence.
 * <ul>
 * <li>{@code requestNew}: the RequestForm's items: ProjectID, DivID, UserName, OperatorName,
 * IdentityCard, OperatorPhone, appopenmoney, TOKENTYPE (UserName and OperatorName required; all
 * items are kept). Answer: {@code acceptNo}.</li>
 * <li>{@code getCkeckCode}: {@code acceptNo}. Answer: {@code acceptNo}, {@code checkCode} (6 digits;
 * a real server would text it to OperatorPhone: the stand-in hands it back). A new call replaces
 * the code.</li>
 * <li>{@code getApplyForm}: {@code projectID}, {@code businessType} ("04"). Answer:
 * {@code projectID}, {@code businessType}, {@code columns}: array of {@code {name, required}}
 * ("true"/"false"), the form items requestNew takes.</li>
 * <li>{@code getApplyData}: {@code acceptNo}, {@code columnNames} (comma-separated item names).
 * Answer: {@code acceptNo}, {@code data}: object of each named item's stored value ("" when
 * absent); planID after applyChargePlan.</li>
 * <li>{@code applyChargePlan}: {@code acceptNo}, {@code planID}. Stores the plan. Answer:
 * {@code acceptNo}, {@code planID}.</li>
 * <li>{@code doNew}: {@code acceptNo}; {@code checkCode}: the code getCkeckCode gave, or the
 * client's time code (WKUtils.GetUniversalCodeUtils: local time as yyyyMMddHHmm, more digits may
 * follow, within 10 minutes of the server's clock); {@code pkcs10}: a PKCS#10 request, base64 DER
 * (PEM armour is dropped), RSA (e.g. SHA1WithRSA) or SM2 (SM3withSM2 with the GM/T default user ID,
 * key on sm2p256v1, named or explicit parameters), its signature must verify. One
 * certificate per accept number. The subject is the accept's, not the request's:
 * C=CN, OU=DivID, CN=UserName, GIVENNAME=UserName. Answer: {@code acceptNo}, {@code certType}
 * ("RSA" or "SM2"), {@code signCert} (base64 DER), {@code p7} (base64 certs-only PKCS#7 of the
 * certificate and its CA: PKCS7AndPFXCertResponse; no pfx is sent). An RSA certificate is for
 * signing and encryption alike (key usage digitalSignature, nonRepudiation, keyEncipherment,
 * dataEncipherment). For SM2 the certificate is for signing, and the server adds an encryption
 * key pair it makes with its certificate, as SM2CertResponse(context, encryptCert, signCert, keys)
 * takes them: {@code encryptCert} (base64 DER) and {@code keys} (base64 of 200 bytes:
 * ECCPUBLICKEYBLOB {BitLen 256 little-endian, X[64], Y[64]} + ECCPRIVATEKEYBLOB {BitLen, D[64]},
 * values right-aligned, the private key in the clear: the 388-byte envelope is not made).</li>
 * </ul>
 */
final class Enroll implements HttpHandler {

	static final String PATH = "/app/interface/";

	/** The form items requestNew takes, and whether each is required. */
	private static final String[][] COLUMNS = { { "ProjectID", "false" }, { "DivID", "false" }, { "UserName", "true" },
			{ "OperatorName", "true" }, { "IdentityCard", "false" }, { "OperatorPhone", "false" },
			{ "appopenmoney", "false" }, { "TOKENTYPE", "false" } };

	private static final long TIME_CODE_SLACK = 10 * 60 * 1000;

	/** One accepted application. */
	private static final class Accept {
		final Map<String, String> items = new ConcurrentHashMap<>();
		String checkCode;
		boolean issued;
	}

	private final Ca ca;
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger sequence = new AtomicInteger();
	private final Map<String, Accept> accepts = new ConcurrentHashMap<>();

	Enroll(Ca ca) {
		this.ca = ca;
	}

	/** A refusal, answered as success "false" with this message. */
	private static final class Refused extends Exception {
		Refused(String msg) {
			super(msg);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(PATH.length());
		JSONObject answer = new JSONObject(true);
		answer.put("success", "true");
		answer.put("msg", "");
		try {
			Map<String, String> p = Http.params(ex);
			switch (name) {
			case "requestNew":
				requestNew(p, answer);
				break;
			case "getCkeckCode":
				getCkeckCode(p, answer);
				break;
			case "getApplyForm":
				getApplyForm(p, answer);
				break;
			case "getApplyData":
				getApplyData(p, answer);
				break;
			case "applyChargePlan":
				applyChargePlan(p, answer);
				break;
			case "doNew":
				doNew(p, answer);
				break;
			default:
				Http.send(ex, 404, "text/plain", ("no such call: " + name).getBytes());
				return;
			}
		} catch (Refused e) {
			answer.put("success", "false");
			answer.put("msg", e.getMessage());
		} catch (Exception e) {
			answer.put("success", "false");
			answer.put("msg", "服务器错误: " + e);
		}
		Http.sendUrlEncodedJson(ex, answer);
	}

	private static String required(Map<String, String> p, String key) throws Refused {
		String v = p.get(key);
		if (v == null || v.trim().isEmpty())
			throw new Refused("缺少" + key);
		return v.trim();
	}

	private Accept accept(Map<String, String> p, JSONObject answer) throws Refused {
		String no = required(p, "acceptNo");
		Accept a = accepts.get(no);
		if (a == null)
			throw new Refused("受理号不存在: " + no);
		answer.put("acceptNo", no);
		return a;
	}

	private void requestNew(Map<String, String> p, JSONObject answer) throws Refused {
		Accept a = new Accept();
		for (String[] c : COLUMNS)
			if (c[1].equals("true"))
				required(p, c[0]);
		a.items.putAll(p);
		String no = "04" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", sequence.incrementAndGet());
		accepts.put(no, a);
		answer.put("acceptNo", no);
		answer.put("msg", "申请已受理");
	}

	private void getCkeckCode(Map<String, String> p, JSONObject answer) throws Refused {
		Accept a = accept(p, answer);
		String code = String.format("%06d", random.nextInt(1000000));
		synchronized (a) {
			a.checkCode = code;
		}
		answer.put("checkCode", code);
		answer.put("msg", "校验码已发送");
	}

	private void getApplyForm(Map<String, String> p, JSONObject answer) throws Refused {
		String type = required(p, "businessType");
		if (!type.equals("04"))
			throw new Refused("不支持的业务类型: " + type);
		JSONArray columns = new JSONArray();
		for (String[] c : COLUMNS) {
			JSONObject col = new JSONObject(true);
			col.put("name", c[0]);
			col.put("required", c[1]);
			columns.add(col);
		}
		answer.put("projectID", p.getOrDefault("projectID", ""));
		answer.put("businessType", type);
		answer.put("columns", columns);
	}

	private void getApplyData(Map<String, String> p, JSONObject answer) throws Refused {
		Accept a = accept(p, answer);
		JSONObject data = new JSONObject(true);
		for (String col : required(p, "columnNames").split(",")) {
			if (!col.trim().isEmpty())
				data.put(col.trim(), a.items.getOrDefault(col.trim(), ""));
		}
		answer.put("data", data);
	}

	private void applyChargePlan(Map<String, String> p, JSONObject answer) throws Refused {
		Accept a = accept(p, answer);
		String plan = required(p, "planID");
		a.items.put("planID", plan);
		answer.put("planID", plan);
	}

	private void doNew(Map<String, String> p, JSONObject answer) throws Refused, GeneralSecurityException, IOException {
		Accept a = accept(p, answer);
		String code = required(p, "checkCode");
		PKCS10CertificationRequest csr;
		try {
			String b64 = required(p, "pkcs10").replaceAll("-----[^-]*-----", "");
			csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(b64));
		} catch (IllegalArgumentException | IOException e) {
			throw new Refused("证书请求格式错误");
		}
		synchronized (a) {
			if (a.issued)
				throw new Refused("该受理号已签发证书");
			if (!code.equals(a.checkCode) && !isTimeCode(code))
				throw new Refused("校验码错误");
			X500NameBuilder dn = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN");
			String div = a.items.get("DivID");
			if (div != null && !div.isEmpty())
				dn.addRDN(BCStyle.OU, div);
			String user = a.items.get("UserName");
			X500Name subject = dn.addRDN(BCStyle.CN, user).addRDN(BCStyle.GIVENNAME, user).build();
			boolean sm2;
			X509Certificate sign;
			try {
				sm2 = Ca.isSm2(csr.getSubjectPublicKeyInfo());
				sign = ca.issue(csr, subject, sm2 ? Ca.SIGN_USAGE : Ca.SIGN_USAGE | Ca.ENCRYPT_USAGE);
			} catch (GeneralSecurityException e) {
				throw new Refused("证书请求无效: " + e.getMessage());
			}
			Base64.Encoder b64 = Base64.getEncoder();
			answer.put("certType", sm2 ? "SM2" : "RSA");
			answer.put("signCert", b64.encodeToString(sign.getEncoded()));
			answer.put("p7", b64.encodeToString(Ca.certsOnly(sign, ca.caCert(sm2))));
			if (sm2) {
				KeyPair kp = ca.sm2KeyPair();
				X509Certificate enc = ca.issue(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()), subject, Ca.ENCRYPT_USAGE);
				answer.put("encryptCert", b64.encodeToString(enc.getEncoded()));
				answer.put("keys", b64.encodeToString(keyBlobs(kp)));
			}
			a.issued = true;
			answer.put("msg", "证书已签发");
		}
	}

	/** The client's time code: its local time as yyyyMMddHHmm (more digits may follow), near the server's. */
	private static boolean isTimeCode(String code) {
		if (!code.matches("\\d{12,}"))
			return false;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
			f.setLenient(false);
			return Math.abs(f.parse(code.substring(0, 12)).getTime() - System.currentTimeMillis()) <= TIME_CODE_SLACK;
		} catch (ParseException e) {
			return false;
		}
	}

	/** GM/T 0016 ECCPUBLICKEYBLOB (132 bytes) + ECCPRIVATEKEYBLOB (68 bytes) of an SM2 key pair. */
	private static byte[] keyBlobs(KeyPair kp) {
		BCECPublicKey pub = (BCECPublicKey) kp.getPublic();
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(256).put(new byte[32]).put(pub.getQ().getAffineXCoord().getEncoded());
		b.put(new byte[32]).put(pub.getQ().getAffineYCoord().getEncoded());
		b.putInt(256).put(new byte[32]).put(BigIntegers.asUnsignedByteArray(32, ((BCECPrivateKey) kp.getPrivate()).getD()));
		return b.array();
	}
}
