/*
 * RCI connection that opens a new EDP connection on "connector_rci" for every command. It writes
 * the serialized command, closes the output side, and then reads the reply into the same command
 * object. The reply timeout comes from the rci.reply.timeout property.
 */
package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciConnectionBase;
import com.pelviza.config.util.SystemLog;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import net.embr.dp.edpapi.EDP;
import net.embr.dp.edpapi.EdpRCIConnection;
import net.embr.util.PropertiesManager;

public class RciEdpConnection extends RciConnectionBase {

    private EDP edp;

    private EdpRCIConnection rciCon;

    /**
     * Defaults to 45000; the constructor replaces it with the property value, and an unparseable
     * value keeps the default and logs the error.
     */
    private long rciReplyTimeout = 45000;

    public RciEdpConnection(String service, String deviceId) {
        edp = new EDP(service, deviceId, "connector_rci");

        try {
            String timeoutStr = PropertiesManager.getInstance().getProperty("rci.reply.timeout", "45000");
            rciReplyTimeout = Integer.parseInt(timeoutStr);
        } catch (Exception e) {
            SystemLog.log("Invalid format of rci.reply.timeout property", e);
        }
    }

    @Override
    public void sendCommand(RciCommand cmd) throws Exception {
        try {
            fireCommandStarted(cmd);
            
            rciCon = (EdpRCIConnection) (Object) edp.openConnection();
            rciCon.setTracing(false);
            rciCon.setTimeout(rciReplyTimeout);
            rciCon.enableCompression();

            OutputStream os = rciCon.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);

            cmd.writeToStream(dos);
            dos.flush();
            // Both output streams are closed before the input stream is requested, so the request
            // is complete before the reply is read.
            dos.close();
            os.close();

            InputStream dis = rciCon.getInputStream();
            cmd.readResult(dis);
            dis.close();
        } catch (Exception e) {
            throw e;
        } finally {
            fireCommandEnded(cmd);
        }
    }

    public URL getUrl() {
        URL url = null;
        try {
            url = new URL("0.0.0.0");
        } catch (Exception e) {
        }
        return url;
    }

    public void setUrl(URL url) {
    }
}
