/*
 * The fingerprint readers' stand-ins' shared arithmetic (com.BRMicro, com.digitalpersona.uareu):
 * a template (512 bytes) is an image's 16x16 grid of block means and block contrasts, each
 * normalised over the grid; two templates are scored 0..100 by their correlation, and match at
 * 60 or more. A flat image (no ridges) makes no template.
 */
package standin;

public class Prints {
	public static final int SIZE = 512, THRESHOLD = 60;

	/** The template of a grey image width x height, one byte a pixel; null when it is flat. */
	public static byte[] template(byte[] image, int width, int height) {
		int cw = width / 16, ch = height / 16;
		double[] t = new double[SIZE];
		for (int c = 0; c < 256; c++) {
			double sum = 0, sq = 0;
			for (int y = c / 16 * ch; y < (c / 16 + 1) * ch; y++)
				for (int x = c % 16 * cw; x < (c % 16 + 1) * cw; x++) {
					int v = image[y * width + x] & 0xff;
					sum += v;
					sq += v * v;
				}
			t[c] = sum / (cw * ch);
			t[256 + c] = Math.sqrt(Math.max(0, sq / (cw * ch) - t[c] * t[c]));
		}
		byte[] out = new byte[SIZE];
		return normalise(t, 0, out) & normalise(t, 256, out) ? null : out;
	}

	/** Half of t from off to zero mean and unit spread, in steps of 1/40; true when it is flat. */
	private static boolean normalise(double[] t, int off, byte[] out) {
		double mean = 0, var = 0;
		for (int i = off; i < off + 256; i++)
			mean += t[i] / 256;
		for (int i = off; i < off + 256; i++)
			var += (t[i] - mean) * (t[i] - mean) / 256;
		for (int i = off; i < off + 256; i++)
			out[i] = (byte) Math.max(-127, Math.min(127, var < 1e-6 ? 0 : Math.round((t[i] - mean) / Math.sqrt(var) * 40)));
		return var < 1e-6;
	}

	public static int score(byte[] a, byte[] b) {
		double ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < SIZE; i++) {
			ab += a[i] * b[i];
			aa += a[i] * a[i];
			bb += b[i] * b[i];
		}
		return aa == 0 || bb == 0 ? 0 : (int) Math.max(0, Math.round(ab / Math.sqrt(aa * bb) * 100));
	}
}
