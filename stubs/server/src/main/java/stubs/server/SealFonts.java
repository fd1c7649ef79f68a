package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the seal server's font download ({@code <seal server>/fonts/<file>}, the reader's
 * SettingFragment: the seal server URL without "interface", then TimeShowUtil.getFontPathByName):
 * serves the font files kept in {@code <dataDir>/fonts/} (none without a data dir).
 */
final class SealFonts implements HttpHandler {
	static final String PATH = "/WYSealService/fonts/";

	private final File dir;

	SealFonts(File dataDir) {
		dir = dataDir == null ? null : new File(dataDir, "fonts");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(PATH.length());
		File font = dir == null || name.contains("/") || name.contains("\\") ? null : new File(dir, name);
		if (font == null || !font.isFile()) {
			Http.send(ex, 404, "text/plain; charset=utf-8", ("no font " + name).getBytes("UTF-8"));
			return;
		}
		Http.send(ex, 200, "application/octet-stream", Files.readAllBytes(font.toPath()));
	}
}
