/*
 * Captures a stream's bytes under a fixed cap, in one of two modes chosen at construction: head
 * keeps the earliest bytes in a growing array, and tail keeps the latest in a ring. Every write
 * goes through the synchronized bulk write, which adds all bytes to written before deciding what
 * to keep, so isTruncated can compare that count with size. toByteArray rebuilds the retained
 * bytes in arrival order, unwinding the ring from start when it has wrapped.
 */
package org.jenkinsci.plugins.cortexcloud.scanner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Output stream that collects its input up to a byte cap, allocating lazily and at most the cap — never the
 * full input.
 *
 * <p>{@link #head(int)} retains the first {@code max} bytes, {@link #tail(int)} retains the last {@code max}
 * bytes. {@link #isTruncated()} reports whether anything was dropped.
 */
public final class BoundedOutputStream extends OutputStream {

    /** Initial buffer size before it grows on demand toward {@link #max}. */
    private static final int INITIAL_SIZE = 8 * 1024;

    private final int max;
    private final boolean keepTail;
    /** Backing buffer. Lazily sized; for {@code tail} it reaches {@link #max} so the ring indices are valid. */
    private byte[] buf;
    /** Retained byte count. Fixed at {@link #max} once a tail ring reaches capacity. */
    private int size;
    /** Oldest byte's index within {@link #buf}; only meaningful once a tail ring is full. */
    private int start;
    /** Total bytes received, including any dropped. {@code written > size} means truncation. */
    private long written;

    private BoundedOutputStream(int max, boolean keepTail) {
        // A negative cap acts as zero.
        this.max = Math.max(0, max);
        this.keepTail = keepTail;
        this.buf = new byte[Math.min(this.max, INITIAL_SIZE)];
    }

    /** Retain up to the first {@code max} bytes; drop the rest. */
    public static BoundedOutputStream head(int max) {
        return new BoundedOutputStream(max, false);
    }

    /** Retain the last {@code max} bytes (ring buffer); drop everything before that. */
    public static BoundedOutputStream tail(int max) {
        return new BoundedOutputStream(max, true);
    }

    @Override
    public void write(int b) {
        // Wraps the byte in a one-element array so single-byte writes share the bulk path's
        // locking and bookkeeping.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        if (len <= 0) {
            return;
        }
        written += len;
        // A zero cap keeps nothing but still counts, so isTruncated turns true after the first
        // non-empty write.
        if (max == 0) {
            return;
        }

        if (!keepTail) {
            // Head: copy only the prefix that fits; drop the rest.
            final int n = Math.min(len, max - size);
            if (n > 0) {
                ensure(size + n);
                System.arraycopy(b, off, buf, size, n);
                size += n;
            }
            return;
        }

        // Tail: a ring buffer holding the most recent bytes.
        if (len >= max) {
            // This write alone covers the whole window; keep only its trailing max bytes.
            ensure(max);
            // With max 4 and len 10, this copies b[off+6..off+9]; start resets because the whole
            // buffer was replaced.
            System.arraycopy(b, off + len - max, buf, 0, max);
            size = max;
            start = 0;
            return;
        }
        if (size + len <= max) {
            // Still filling the window; the buffer grows as needed but never beyond max.
            ensure(size + len);
            System.arraycopy(b, off, buf, size, len);
            size += len;
            return;
        }

        // Steady state: evict the oldest len bytes and append the new ones in their place.
        ensure(max);
        int srcOff = off;
        int remaining = len;
        if (size < max) {
            // Partially filled: top up to capacity first.
            final int n = max - size;
            System.arraycopy(b, srcOff, buf, size, n);
            size = max;
            srcOff += n;
            remaining -= n;
        }
        // size == max and start points at the oldest byte; overwrite that whole span with the rest of b.
        final int first = Math.min(remaining, max - start);
        // Trace with max 4 after writing "abc": writing "de" tops up 'd' at index 3, then 'e'
        // lands at index 0 and start becomes 1, leaving buf e,b,c,d with b as the oldest byte.
        System.arraycopy(b, srcOff, buf, start, first);
        System.arraycopy(b, srcOff + first, buf, 0, remaining - first);
        start = (start + remaining) % max;
    }

    /** Grow the backing array (doubling) toward {@link #max}. Never shrinks. */
    private void ensure(int needed) {
        if (buf.length >= needed) {
            return;
        }
        // Long arithmetic keeps the doubling from overflowing int; with max 65536 and an 8192-byte
        // buffer, needing 8193 grows it to 16384.
        final int n = (int) Math.min(max, Math.max(needed, (long) buf.length * 2));
        buf = Arrays.copyOf(buf, n);
    }

    /** True once anything arrived that the cap caused us to drop. */
    public synchronized boolean isTruncated() {
        return written > size;
    }

    /** The retained bytes in order (the first {@code max} for head, the last {@code max} for tail). */
    public synchronized byte[] toByteArray() {
        // Head mode never moves start, and a tail ring keeps start at 0 until it wraps, so in that
        // case the bytes are already in order.
        if (start == 0) {
            return Arrays.copyOf(buf, size);
        }
        final byte[] out = new byte[size];
        // For buf e,b,c,d with start 1, this copies b,c,d and then e.
        final int first = size - start;
        System.arraycopy(buf, start, out, 0, first);
        System.arraycopy(buf, 0, out, first, start);
        return out;
    }

    /** The retained bytes decoded as UTF-8. */
    public String toUtf8() {
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }
}
