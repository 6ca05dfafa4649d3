package g.a.a.a.b;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A builder for byte arrays. Appends go to a list of chunks, avoiding overdimensioned arrays
 * or moving lots of elements around during a resize.
 */
public class a extends OutputStream {

	/**
	 * An empty buffer. 
	 */
	private static final byte[] i = new byte[0];

	/**
	 * The buffers used to store the content bytes
	 */
	private List d;

	/**
	 * The index of the current buffer being written to from the buffers list
	 */
	private int e;

	/**
	 * The total count of bytes in all the filled buffers
	 */
	private int f;

	/**
	 * the current buffer being written to from the buffers list
	 */
	private byte[] g;

	/**
	 * The total count of bytes written
	 */
	private int h;

	/**
	 * Create a new builder with a capacity of 1024 bytes.
	 */
	public a() {
		super();
		d = new ArrayList();
		c(1024);
	}

	/**
	 * Make the builder ready to receive more elements.
	 *
	 * @param newcount The total count of bytes that must fit.
	 */
	private void c(final int newcount) {
		if (e < d.size() - 1) { // Recycling old buffer.
			//Finish writing current buffer
			f += g.length;

			e++;
			g = (byte[])d.get(e);
		} else { // Creating new buffer.
			int newBufferSize;
			if (g == null) {
				newBufferSize = newcount;
				f = 0;
			} else { // Adding new buffer.
				// The new chunk is at least double the current one, or newcount - f when larger.
				// Example: a full 1024 chunk and newcount 1025 give max(2048, 1025) = 2048. f is
				// read before g.length is added, so the new chunk alone holds the rest of the
				// pending write.
				newBufferSize = Math.max(g.length << 1, newcount - f);
				f += g.length;
			}

			e++;
			g = new byte[newBufferSize];
			d.add(g);
		}
	}

	/**
	 * Convert to a <code>byte[]</code>.
	 *
	 * @return The new array.
	 */
	public synchronized byte[] h() {
		int remaining = h;
		if (remaining == 0) {
			// Every empty result is the same shared zero-length array.
			return a.i;
		}
		final byte[] newBuffer = new byte[remaining];
		int pos = 0;
		for (int i = 0; i < d.size(); i++) {
			byte[] buf = (byte[])d.get(i);
			// The last chunk is only partly filled; remaining limits the copy to bytes actually
			// written.
			int c = Math.min(buf.length, remaining);
			System.arraycopy(buf, 0, newBuffer, pos, c);
			pos += c;
			remaining -= c;
			if (remaining == 0) {
				break;
			}
		}
		return newBuffer;
	}

	/**
	 * Convert the content to a <code>String</code> using the default charset.
	 *
	 * @return The new string.
	 */
	@Override
	public String toString() {
		return new String(h());
	}

	/**
	 * Copy <code>len</code> bytes from the specified byte array starting at offset <code>off</code>.
	 *
	 * @param in  The byte array to copy from.
	 * @param off The offset to start at.
	 * @param len The number of bytes to copy.
	 */
	@Override
	public void write(final byte[] in, final int off, final int len) {
		// The last test catches off + len overflowing int.
		if (
            off < 0
            || off > in.length
            || len < 0
            || off + len > in.length
            || off + len < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		synchronized (this) {
			int newcount = h + len;
			int remaining = len;
			// h - f is the write position inside g, since every chunk before it is full.
			int inBufferPos = h - f;

			while (remaining > 0) {
				int part = Math.min(remaining, g.length - inBufferPos);
				System.arraycopy(in, off + len - remaining, g, inBufferPos, part);
				remaining -= part;
				if (remaining > 0) {
					c(newcount);
					inBufferPos = 0;
				}
			}
			h = newcount;
		}
	}

	/**
	 * Write the next byte.
	 *
	 * @param b The byte to write.
	 */
	@Override
	public synchronized void write(final int b) {
		int inBufferPos = h - f;
		if (inBufferPos == g.length) {
			c(h + 1);
			inBufferPos = 0;
		}
		// Only the low 8 bits of b are stored.
		g[inBufferPos] = (byte)b;
		h++;
	}

	/**
	 * Do nothing.
	 */
	@Override
	public void close() {
	}
}
