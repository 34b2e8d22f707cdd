// Stand-in for the host server, not the real host.
package net.embr.fw.application;

/** The firmware targets of one device session. */
public interface FirmwareLoader {
  /** The target at this index, the same object on every call. */
  FirmwareTarget getTarget(int index);

  /** Targets handed out so far, by index. */
  java.util.List<FirmwareTarget> getTargets();
}
