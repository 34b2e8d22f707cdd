// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.embr.dp.api.Session;
import net.embr.fw.application.FirmwareLoader;
import net.embr.fw.application.FirmwareManager;
import net.embr.fw.application.FirmwareTarget;

/** The "FirmwareManager" extension: one loader per session, with its targets. */
public class StubFirmwareManager implements FirmwareManager {
  private final Map<Session, FirmwareLoader> loaders = new WeakHashMap<Session, FirmwareLoader>();

  public FirmwareLoader getLoader(Session session) {
    synchronized (loaders) {
      FirmwareLoader l = loaders.get(session);
      if (l == null) {
        l = new Loader(session.getDeviceType());
        loaders.put(session, l);
      }
      return l;
    }
  }

  private static class Loader implements FirmwareLoader {
    private final String deviceType;
    private final List<FirmwareTarget> targets = new ArrayList<FirmwareTarget>();

    Loader(String deviceType) {
      this.deviceType = deviceType;
    }

    public synchronized FirmwareTarget getTarget(int index) {
      while (targets.size() <= index)
        targets.add(new FirmwareTarget(targets.size(), deviceType));
      return targets.get(index);
    }

    public synchronized List<FirmwareTarget> getTargets() {
      return new ArrayList<FirmwareTarget>(targets);
    }
  }
}
