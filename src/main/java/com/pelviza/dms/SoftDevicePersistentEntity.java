package com.pelviza.dms;

import net.embr.util.db.ByteArrayBlob;

/**
 * Persistent bean of SoftDevicePersistencyManager: one byte blob under a key made of the device id
 * and a key number. The persistency manager reads and writes it through the accessors named after
 * its elements (deviceIdAttributeKey, byteBlob, byteBlobFormat).
 */
public class SoftDevicePersistentEntity
{
    /**
     * Device id combined with a key number; the one key of the entity.
     */
    private String deviceIdAttributeKey;

    private ByteArrayBlob byteBlob;

    private String byteBlobFormat;

    public SoftDevicePersistentEntity()
    {
    }

    /**
     * Leaves byteBlobFormat null; set it separately when the format is known.
     */
    public SoftDevicePersistentEntity(String deviceIdAttributeKey, ByteArrayBlob byteBlob)
    {
        this.deviceIdAttributeKey = deviceIdAttributeKey;
        this.byteBlob = byteBlob;
    }

    public String getDeviceIdAttributeKey()
    {
        return deviceIdAttributeKey;
    }

    public void setDeviceIdAttributeKey(String deviceIdAttributeKey)
    {
        this.deviceIdAttributeKey = deviceIdAttributeKey;
    }

    public ByteArrayBlob getByteBlob()
    {
        return byteBlob;
    }

    public void setByteBlob(ByteArrayBlob byteBlob)
    {
        this.byteBlob = byteBlob;
    }

    public String getByteBlobFormat()
    {
        return byteBlobFormat;
    }

    public void setByteBlobFormat(String byteBlobFormat)
    {
        this.byteBlobFormat = byteBlobFormat;
    }

    /**
     * The blob's bytes, or null when there is no blob.
     */
    public byte[] getBytes()
    {
        // Null-safe, so callers can ask before any blob has been stored.
        return byteBlob == null ? null : byteBlob.getBytes();
    }
}
