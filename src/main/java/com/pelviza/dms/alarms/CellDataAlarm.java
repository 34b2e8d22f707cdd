package com.pelviza.dms.alarms;

/**
 * Device-initiated alarm triggered by cellular data usage
 * 
 * @see DeviceInitiatedAlarm
 */
public class CellDataAlarm extends DeviceInitiatedAlarm
{
    // transmit data type
    public static final int TX = 0;
    
    // receive data type
    public static final int RX = 1;
    
    // summation of TX and RX
    public static final int TX_RX = 2;

    /**
     * 300 is kept when the period string cannot be parsed.
     */
    private int period = 300; // default period
    private int type = TX_RX; // default to tx_rx type
    private int bytes = 0;
    
    /**
     * Creates CellDataAlarm
     */
    public CellDataAlarm(int period, int type, int bytes, int index, boolean enabled)
    {
        super(index, enabled);
        this.period = period;
        this.bytes = bytes;
        setType(type);
    }
    
    /**
     * Takes raw setting strings; bad numbers keep the defaults and an unknown type means TX_RX.
     */
    public CellDataAlarm(String period, String type, String bytes, int index, boolean enabled)
    {
        super(index, enabled);
        
    	int i = this.period;
        try
        {
        	// A null or non-numeric period keeps 300 and logs to stdout.
        	i = Integer.parseInt(period);
        }
        catch(Exception e)
        {
            System.out.println("Exeption parsing period ("+period+") in cell data alarm");
        }
        this.period = i;
        
    	// Type text is matched without regard to case; e.g. "Receive" gives RX.
    	if ("transmit".equalsIgnoreCase(type))
    		i = TX;
    	else if ("receive".equalsIgnoreCase(type))
    		i = RX;
    	else
    		i = TX_RX;
    	setType(i);

        i = this.bytes;
		try
		{
		    // A bad byte count keeps 0 without logging.
		    i = Integer.parseInt(bytes);
		}
		catch (Exception e)
		{
        }
		setBytes(i);
    }
    
    /**
     * Returns a description of the alarm.  This can be used
     * in email subjects or bodies that contain the alarm description.
     * 
     * @return alarm description
     */
    public String getDescription()
    {
        return "Cellular data alarm";
    }
    
    /**
     * Returns the details of the current alarm: the cellular
     * data type, byte count and period.
     * 
     * @return specific details of the alarm
     */
    public String getDetails()
    {
        StringBuilder details = new StringBuilder();
        details.append("\nCellular Data Type: ");
        
        if (type == TX)
            details.append("transmit");
        else if (type == RX)
            details.append("receive");
        else
        	details.append("total (transmit/receive)");

        details.append("\nBytes: ");
        details.append(bytes);
        // Period is shown as minutes, e.g. the default gives "Time: 300 minutes".
        details.append("\nTime: ");
        details.append(period);
        details.append(" minutes");
        
        return details.toString();
    }

    /**
     * Set alarm execution period 
     * @param period
     */
    public void setPeriod(int period)
    {
        this.period = period;
    }

    /**
     * Get alarm execution period 
     */
    public int getPeriod()
    {
        return period;
    }
    
    /**
     * Set trigger type 
     * @param type
     */
    public void setType(int type)
    {
        // Values outside TX, RX and TX_RX are stored as TX_RX, so type always holds one of the
        // three.
        if (type!=TX && type!=RX && type!=TX_RX)
        	this.type = TX_RX;
        else
        	this.type = type;
    }

    /**
     * Get trigger type 
     */
    public int getType()
    {
        return type;
    }
    
    /**
     * Set bytes to receive before alarm condition is met
     * @param bytes
     */
    public void setBytes(int bytes)
    {
        this.bytes = bytes;
    }
    
    /**
     * Gets bytes to receive before alarm condition is met
     */
    public int getBytes()
    {
        return bytes;
    }
}
