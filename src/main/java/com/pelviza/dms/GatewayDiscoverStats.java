/*
 * Stores one gateway's discovery counters (cached count, discovered count and last time) in a
 * single StatMessage row of the config database. The row is keyed by the gateway's device ID and
 * type 100. Every getter and setter first calls load, which reads the row or creates it. Setters
 * change only the in-memory message, so store must be called to persist them.
 */
package com.pelviza.dms;

import java.util.ArrayList;
import java.util.Date;

import net.embr.dp.apisrvint.Gateway;
import net.embr.dp.db.ConfigDB;
import net.embr.util.log.StatMessage;
import net.embr.util.log.db.StatMessageSQLObj;

public class GatewayDiscoverStats {
    private static final int GATEWAY = 100;
    private static final int DISCOVER = 1;
    
    /**
     * Stays null until load runs, and is reused by every later call.
     */
    private StatMessage sm = null;
    private Gateway gateway = null;
    
    GatewayDiscoverStats(Gateway gateway) {
        this.gateway = gateway;
    }
    
    /**
     * If no row exists, a default row is built and added, then read back so that sm becomes the
     * stored instance. If that read returns null, the locally built message is kept.
     */
    public void load() {
        if (sm == null) {
            
            ConfigDB cp = new ConfigDB();
            StatMessageSQLObj smso = new StatMessageSQLObj();
            smso.setEventId(buildEventId());
            smso.setType(GATEWAY);
            
            sm = (StatMessage)cp.statMessage.get(smso);
            
            if (sm == null) {
                initStatMessage();
                cp.statMessage.add(sm, true);
                
                StatMessage t = (StatMessage)cp.statMessage.get(smso);
                if (t != null) {
                    sm = t;
                }
            }
        }
    }
    
    /**
     * Does nothing if load has never run. updateTime stamps the current time before the update is
     * written.
     */
    public void store(boolean updateTime) {
        if (sm != null) {
            if (updateTime) {
                sm.setTime(new Date());
            }
            ConfigDB cp = new ConfigDB();
            cp.statMessage.update(sm);
        }
    }
    
    public Date getLastTime() {
        load();
        return sm.getTime();
    }
    
    public void setLastTime(Date lastTime) {
        load();
        sm.setTime(lastTime);
    }
    
    public int getCached() {
        load();
        return sm.getValueInt();
    }
    
    public void setCached(int n) {
        load();
        sm.setValueInt(n);
    }
    
    public int getDiscovered() {
        load();
        return sm.getValueInt2();
    }
    
    public void setDiscovered(int n) {
        load();
        sm.setValueInt2(n);
    }
    
    /**
     * Positional fields: type 100, subtype 1, an empty address, then both counters at 0.
     */
    private void initStatMessage() {
        ArrayList list = new ArrayList();
        list.add(new Integer(GATEWAY));
        list.add(new Integer(DISCOVER));
        list.add(""); // empty ip address
        list.add(new Integer(0)); // send 0 for valueInt
        list.add(new Integer(0)); // send 0 for valueInt2
        sm = new StatMessage(buildEventId(), list);
        sm.setTime(new Date());
    }
    
    private String buildEventId() {
        return gateway.getDeviceId();
    }
}
