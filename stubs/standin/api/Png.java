// Stand-in for the app's API server: the small PNG images it serves (a plain square for picture
// URLs, and captcha images that show their digits as seven-segment figures). Written by hand so
// that no desktop graphics library is needed.
package standin.api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class Png {

	/** Segments a..g of the digits 0-9 (bit 0 = a). */
	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	static byte[] square(int size, int rgb) {
		int[] px = new int[size * size];
		for (int i = 0; i < px.length; i++)
			px[i] = rgb;
		return encode(size, size, px);
	}

	static byte[] digits(String code) {
		int w = code.length() * 14 + 8, h = 26;
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++)
			px[i] = 0xF0F0E0;
		for (int n = 0; n < code.length(); n++) {
			int seg = SEGMENTS[code.charAt(n) - '0'];
			int x = 6 + n * 14, y = 4, cw = 10, ch = 18, t = 2;
			if ((seg & 1) != 0) fill(px, w, x, y, cw, t);
			if ((seg & 2) != 0) fill(px, w, x + cw - t, y, t, ch / 2);
			if ((seg & 4) != 0) fill(px, w, x + cw - t, y + ch / 2, t, ch / 2);
			if ((seg & 8) != 0) fill(px, w, x, y + ch - t, cw, t);
			if ((seg & 16) != 0) fill(px, w, x, y + ch / 2, t, ch / 2);
			if ((seg & 32) != 0) fill(px, w, x, y, t, ch / 2);
			if ((seg & 64) != 0) fill(px, w, x, y + ch / 2 - 1, cw, t);
		}
		return encode(w, h, px);
	}

	private static void fill(int[] px, int w, int x, int y, int fw, int fh) {
		for (int j = y; j < y + fh; j++)
			for (int i = x; i < x + fw; i++)
				px[j * w + i] = 0x203060;
	}

	private static byte[] encode(int w, int h, int[] px) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					int c = px[y * w + x];
					raw.write(c >> 16 & 0xFF);
					raw.write(c >> 8 & 0xFF);
					raw.write(c & 0xFF);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!deflater.finished())
				z.write(buf, 0, deflater.deflate(buf));
			deflater.end();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(head);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", head.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
