package org.apache.commons.io.output;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A builder for byte arrays. Appends go to a list of chunks, avoiding overdimensioned arrays
 * or moving lots of elements around during a resize.
 */
public class ByteArrayOutputStream extends OutputStream {

	/**
	 * An empty buffer. 
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * The buffers used to store the content bytes
	 */
	private List buffers;

	/**
	 * The index of the current buffer being written to from the buffers list
	 */
	private int currentBufferIndex;

	/**
	 * The total count of bytes in all the filled buffers
	 */
	private int filledBufferSum;

	/**
	 * the current buffer being written to from the buffers list
	 */
	private byte[] currentBuffer;

	/**
	 * The total count of bytes written
	 */
	private int count;

	/**
	 * Create a new builder with a capacity of 1024 bytes.
	 */
	public ByteArrayOutputStream() {
		super();
		buffers = new ArrayList();
		needNewBuffer(1024);
	}

	/**
	 * Make the builder ready to receive more elements.
	 *
	 * @param newcount The total count of bytes that must fit.
	 */
	private void needNewBuffer(final int newcount) {
		if (currentBufferIndex < buffers.size() - 1) { // Recycling old buffer.
			//Finish writing current buffer
			filledBufferSum += currentBuffer.length;

			currentBufferIndex++;
			currentBuffer = (byte[])buffers.get(currentBufferIndex);
		} else { // Creating new buffer.
			int newBufferSize;
			if (currentBuffer == null) {
				newBufferSize = newcount;
				filledBufferSum = 0;
			} else { // Adding new buffer.
				// The new chunk is at least double the current one, or newcount - filledBufferSum
				// when larger. Example: a full 1024 chunk and newcount 1025 give max(2048, 1025) =
				// 2048. filledBufferSum is read before currentBuffer.length is added, so the new
				// chunk alone holds the rest of the pending write.
				newBufferSize = Math.max(currentBuffer.length << 1, newcount - filledBufferSum);
				filledBufferSum += currentBuffer.length;
			}

			currentBufferIndex++;
			currentBuffer = new byte[newBufferSize];
			buffers.add(currentBuffer);
		}
	}

	/**
	 * Convert to a <code>byte[]</code>.
	 *
	 * @return The new array.
	 */
	public synchronized byte[] toByteArray() {
		int remaining = count;
		if (remaining == 0) {
			// Every empty result is the same shared zero-length array.
			return EMPTY_BYTE_ARRAY;
		}
		final byte[] newBuffer = new byte[remaining];
		int pos = 0;
		for (int i = 0; i < buffers.size(); i++) {
			byte[] buf = (byte[])buffers.get(i);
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
		return new String(toByteArray());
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
			int newcount = count + len;
			int remaining = len;
			// count - filledBufferSum is the write position inside currentBuffer, since every chunk
			// before it is full.
			int inBufferPos = count - filledBufferSum;

			while (remaining > 0) {
				int part = Math.min(remaining, currentBuffer.length - inBufferPos);
				System.arraycopy(in, off + len - remaining, currentBuffer, inBufferPos, part);
				remaining -= part;
				if (remaining > 0) {
					needNewBuffer(newcount);
					inBufferPos = 0;
				}
			}
			count = newcount;
		}
	}

	/**
	 * Write the next byte.
	 *
	 * @param b The byte to write.
	 */
	@Override
	public synchronized void write(final int b) {
		int inBufferPos = count - filledBufferSum;
		if (inBufferPos == currentBuffer.length) {
			needNewBuffer(count + 1);
			inBufferPos = 0;
		}
		// Only the low 8 bits of b are stored.
		currentBuffer[inBufferPos] = (byte)b;
		count++;
	}

	/**
	 * Do nothing.
	 */
	@Override
	public void close() {
	}
}
