/*
 * Value holder for a device's advertised name and its scan record bytes.
 */
package com.welnemex.therma;

/** What an instrument advertised when it was last seen: its local name and raw scan record. */
public class AdvertisingPacket {
    private final String localName;
    private final byte[] bytes;

    public AdvertisingPacket(String localName, byte[] bytes) {
        this.localName = localName;
        // The array is stored as passed, not copied, and the name and the bytes may each be null.
        this.bytes = bytes;
    }
}
