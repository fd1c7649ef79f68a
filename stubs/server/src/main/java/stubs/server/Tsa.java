package stubs.server;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the RFC 3161 timestamp server (the seal signer's base.timeStamp.url; client:
 * com.quasadex.tsp.TSGenerator): POST application/timestamp-query to {@link #PATH}, answer
 * application/timestamp-reply. Tokens are signed by the TSA certificate from {@link Ca}'s RSA CA
 * (SHA256withRSA), for SHA-1, SHA-2 and SM3 imprints; the certificate is in the token when the
 * request asks for it.
 */
final class Tsa implements HttpHandler {

	static final String PATH = "/tsa";

	/** anyPolicy: the TSA has no policy of its own. */
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.5.29.32.0");

	private final Ca ca;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	Tsa(Ca ca) {
		this.ca = ca;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				Http.send(ex, 405, "text/plain", "POST application/timestamp-query".getBytes());
				return;
			}
			TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().setProvider(Ca.BC).build("SHA256withRSA", ca.tsaKey(), ca.tsaCert()),
					new JcaDigestCalculatorProviderBuilder().setProvider(Ca.BC).build()
							.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
					POLICY);
			tokens.addCertificates(new JcaCertStore(Collections.singletonList(ca.tsaCert())));
			TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
			byte[] answer;
			TimeStampRequest request;
			try {
				request = new TimeStampRequest(Http.body(ex));
			} catch (IOException | RuntimeException e) {
				request = null;
			}
			if (request == null)
				answer = gen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "not a TimeStampReq").getEncoded();
			else // a request the TSA cannot serve gets a rejection with its reason
				answer = gen.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
			Http.send(ex, 200, "application/timestamp-reply", answer);
		} catch (Exception e) {
			Http.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
		}
	}
}
