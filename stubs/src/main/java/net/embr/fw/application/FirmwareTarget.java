// Stand-in for the host server, not the real host.
package net.embr.fw.application;

/** One firmware target of a device (index 0 is the EOS): what to load, and whether to load it. */
public class FirmwareTarget {
  private final int index;
  private final String deviceType;
  private String description;
  private byte[] image;
  private int version;
  private boolean needsUpdate;

  public FirmwareTarget(int index, String deviceType) {
    this.index = index;
    this.deviceType = deviceType;
  }

  public int getIndex() { return index; }

  public String getDeviceType() { return deviceType; }

  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }

  public byte[] getImage() { return image; }
  public void setImage(byte[] image) { this.image = image; }

  /** 0 when no version was set (an update from a supplied image). */
  public int getVersion() { return version; }
  public void setVersion(int version) { this.version = version; }

  public boolean getNeedsUpdate() { return needsUpdate; }
  public void setNeedsUpdate(boolean needsUpdate) { this.needsUpdate = needsUpdate; }
}
