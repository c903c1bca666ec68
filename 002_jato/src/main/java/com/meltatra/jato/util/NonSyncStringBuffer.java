package com.meltatra.jato.util;

/**
 * A string buffer without synchronization, for building output in a single thread (tags, views).
 * The append methods return this buffer so that calls can be chained.
 */
public class NonSyncStringBuffer {
    private final StringBuilder buffer;

    public NonSyncStringBuffer() {
        buffer = new StringBuilder();
    }

    public NonSyncStringBuffer(int capacity) {
        buffer = new StringBuilder(capacity);
    }

    public NonSyncStringBuffer(String value) {
        buffer = new StringBuilder(value);
    }

    /**
     * Creates a buffer holding the given text, with room for the given number of further characters.
     */
    public NonSyncStringBuffer(String value, int capacity) {
        buffer = new StringBuilder(value.length() + capacity);
        buffer.append(value);
    }

    public NonSyncStringBuffer append(Object value) {
        buffer.append(value);
        return this;
    }

    public NonSyncStringBuffer append(String value) {
        buffer.append(value);
        return this;
    }

    public NonSyncStringBuffer append(char value) {
        buffer.append(value);
        return this;
    }

    public NonSyncStringBuffer append(int value) {
        buffer.append(value);
        return this;
    }

    public NonSyncStringBuffer insert(int offset, Object value) {
        buffer.insert(offset, String.valueOf(value));
        return this;
    }

    public int length() {
        return buffer.length();
    }

    public char charAt(int index) {
        return buffer.charAt(index);
    }

    public void ensureCapacity(int minimumCapacity) {
        buffer.ensureCapacity(minimumCapacity);
    }

    public String toString() {
        return buffer.toString();
    }
}
