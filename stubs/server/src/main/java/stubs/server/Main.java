package stubs.server;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in for every server the app calls, on 127.0.0.1 (README: "Stand-ins"). Each server area
 * is one class with its own path: the certificate enrolment server ({@link Enroll#PATH}) and the
 * RFC 3161 timestamp server ({@link Tsa#PATH}), both on the CA ({@link Ca}), and the seal server
 * ({@link Seal#NET}, {@link Seal#REG}), the identity server ({@link Identity#PATH}), the cloud OCR and
 * handwriting services ({@link Ocr#PATH}, {@link Ocr#AIP}).
 * <p>
 * Command line: {@code java -jar stubs/server/target/server.jar [port] [dataDir]} (port 8090 by
 * default; without dataDir everything is kept in memory). In-process: {@link #start(int)} (port 0
 * takes a free port; the port is returned) and {@link #stop()}.
 */
public final class Main {

	public static final int DEFAULT_PORT = 8090;

	private static HttpServer server;
	private static ExecutorService pool;
	private static Ca ca;
	private static Seal seal;

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, args.length > 1 ? new File(args[1]) : null);
		System.out.println("stand-in server on http://127.0.0.1:" + port + "/");
	}

	public static int start(int port) throws Exception {
		return start(port, null);
	}

	/** Starts the servers on 127.0.0.1 (once; a second start returns the running port). */
	public static synchronized int start(int port, File dataDir) throws Exception {
		if (server == null) {
			ca = new Ca(dataDir);
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.createContext(Enroll.PATH, new Enroll(ca));
			s.createContext(Tsa.PATH, new Tsa(ca));
			s.createContext(Backend.PATH, new Backend(ca, dataDir));
			s.createContext(D2p.PATH, new D2p());
			s.createContext(Update.PATH, new Update());
			s.createContext(Identity.PATH, new Identity());
			s.createContext(Ocr.PATH, new Ocr());
			s.createContext(Ocr.AIP, new Ocr());
			seal = new Seal(ca, "http://127.0.0.1:" + s.getAddress().getPort() + Tsa.PATH);
			s.createContext(Seal.NET, seal);
			s.createContext(Seal.REG, seal);
			s.createContext(SealFonts.PATH, new SealFonts(dataDir));
			pool = Executors.newCachedThreadPool();
			s.setExecutor(pool);
			s.start();
			server = s;
		}
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
			ca = null;
			seal = null;
		}
	}

	/** The running seal server (null when stopped). */
	public static synchronized Seal seal() {
		return seal;
	}

	/** The running server's CA (null when stopped). */
	public static synchronized Ca ca() {
		return ca;
	}
}
