package com.pelviza.dms.alarms;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Uses Java Mail to send an email to the specified email address.
 */
public class EmailAlarmAction implements AlarmAction
{
	/**
	 * Represents a normal priority value.
	 */
	public static final int NORMAL_PRIORITY = 0;
	
	/**
	 * Represents a high priority value.
	 */
	public static final int HIGH_PRIORITY = 1;
	
	// Properties of this email.
	private String subject = "";
	/**
	 * Null values passed in are stored as empty strings, so the getters never return null.
	 */
	private String body = "";
	private String toAddress = "";
	private String ccAddress = "";
	private String fromAddress = "";
	private int priority = NORMAL_PRIORITY;
	
	/**
	 * Creates an EmailAlarmAction with the specified parameters.
	 * 
	 * @param fromAddress Address of who the email is from.
	 * @param toAddress Recipients of the email. May be a concatenated list of addresses.
	 * @param ccAddress Carbon copies of the email. May be a concatenated list of addresses.
	 * @param subject Subject of the email.
	 * @param body Body of the email.
	 * @param priority A priority value for this email.
	 */
	public EmailAlarmAction( String fromAddress, String toAddress, String ccAddress,
			String subject, String body, int priority )
	{
		if ( subject != null )
			this.subject = subject;
		
		if ( body != null )
			this.body = body;
		
		if ( toAddress != null )
			this.toAddress = toAddress;
		
		if ( ccAddress != null )
			this.ccAddress = ccAddress;
		
		if ( fromAddress != null )
			this.fromAddress = fromAddress;
		
		setPriority( priority );
	}
	
	/**
	 * Creates an EmailAlarmAction with the specified parameters.
	 * 
	 * @param fromAddress Address of who the email is from.
	 * @param toAddress Recipients of the email. May be a concatenated list of addresses.
	 * @param ccAddress Carbon copies of the email. May be a concatenated list of addresses.
	 * @param subject Subject of the email.
	 * @param body Body of the email.
	 * @param priority A priority value for this email.
	 */
	public EmailAlarmAction( String fromAddress, String toAddress, String ccAddress,
			String subject, String body, String priority )
	{
		// Only the text "high", in any case, selects high priority. Any other text, or null, gives
		// normal priority.
		this( fromAddress, toAddress, ccAddress, subject, body, NORMAL_PRIORITY );
		
		if ( priority != null )
			setPriority( priority.equalsIgnoreCase( "high" ) ? HIGH_PRIORITY : NORMAL_PRIORITY );
	}
	
	/**
	 * This is a part of the alarm action interface.
	 * <p>
	 * Executes this email action.
	 */
	public void execute()
	{
		String smtpHost = System.getProperty( "log.email.smtphost" );
		
		// A missing or empty log.email.smtphost property, or the value "none", turns email off
		// without any error.
		if ( smtpHost == null || smtpHost.length() <= 0 || smtpHost.equals( "none" ) )
			return;
		
		try
		{
			Properties props = new Properties();
			props.put( "mail.smtp.host", smtpHost );
			Session session = Session.getInstance( props, null );
			
			// Build the message.
			Message mimeMessage = new MimeMessage( session );
			mimeMessage.setFrom( new InternetAddress( fromAddress ) );
			
			// Set the recipient addresses.
			setRecipients( mimeMessage, Message.RecipientType.TO, toAddress );
			setRecipients( mimeMessage, Message.RecipientType.CC, ccAddress );
			
			mimeMessage.setSubject( subject );
			mimeMessage.setText( body );
			mimeMessage.setSentDate( new Date() );
			
			if ( priority == HIGH_PRIORITY )
			{
				mimeMessage.addHeader( "X-Priority", "1" );
				mimeMessage.addHeader( "Priority", "Urgent" );
				// These headers are added only for HIGH_PRIORITY messages. Normal messages carry
				// no priority headers.
				mimeMessage.addHeader( "Importance", "high" );
			}
			
			// Send it!
			Transport.send( mimeMessage );
		}
		catch ( Exception e )
		{
			// Send failures are only printed, so a failed email never stops the other alarm
			// actions.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the body of this email.
	 * 
	 * @return The body of this email.
	 */
	public String getBody()
	{
		return ( body );
	}

	/**
	 * Sets the body of this email.
	 * 
	 * @param body The body of this email.
	 */
	public void setBody( String body )
	{
		if ( body == null )
			this.body = "";
		else
			this.body = body;
	}

	/**
	 * Returns the subject of this email.
	 * 
	 * @return The subject of this email.
	 */
	public String getSubject()
	{
		return ( subject );
	}

	/**
	 * Sets the subject of this email.
	 * 
	 * @param subject The subject of this email.
	 */
	public void setSubject( String subject )
	{
		if ( subject == null )
			this.subject = "";
		else
			this.subject = subject;
	}

	/**
	 * Returns the recipient address of this email.
	 * This may be a concatenated list of recipients.
	 * 
	 * @return The recipient address of this email.
	 */
	public String getToAddress()
	{
		return ( toAddress );
	}

	/**
	 * Sets the recipient address of this email.
	 * This may be a concatenated list of recipients.
	 * 
	 * @param toAddress The recipient address of this email.
	 */
	public void setToAddress( String toAddress )
	{
		if ( toAddress == null )
			this.toAddress = "";
		else
			this.toAddress = toAddress;
	}

	/**
	 * Returns the carbon copy recipient address of this email.
	 * This may be a concatenated list of recipients.
	 * 
	 * @return The carbon copy recipient address of this email.
	 */
	public String getCcAddress()
	{
		return ( ccAddress );
	}

	/**
	 * Sets the carbon copy recipient address of this email.
	 * This may be a concatenated list of recipients.
	 * 
	 * @param ccAddress The carbon copy recipient address of this email.
	 */
	public void setCcAddress( String ccAddress )
	{
		if ( ccAddress == null )
			this.ccAddress = "";
		else
			this.ccAddress = ccAddress;
	}

	/**
	 * Returns the sender address of this email.
	 * 
	 * @return The sender address of this email.
	 */
	public String getFromAddress()
	{
		return ( fromAddress );
	}

	/**
	 * Sets the sender address of this email.
	 * 
	 * @param fromAddress The sender address of this email.
	 */
	public void setFromAddress( String fromAddress )
	{
		if ( fromAddress == null )
			this.fromAddress = "";
		else
			this.fromAddress = fromAddress;
	}

	/**
	 * Returns the priority of this email.
	 * 
	 * @return The priority of this email.
	 */
	public int getPriority()
	{
		return ( priority );
	}

	/**
	 * Sets the priority of this email.
	 * 
	 * @param priority The priority of this email.
	 */
	public void setPriority( int priority )
	{
		// Any value other than HIGH_PRIORITY is stored as NORMAL_PRIORITY.
		this.priority = priority == HIGH_PRIORITY ? HIGH_PRIORITY : NORMAL_PRIORITY;
	}
	
	/**
	 * Returns a human readable version of this email.
	 */
	public String toString()
	{
		String result = "EmailAlarmAddress from=" + fromAddress + " to=" + toAddress +
				" cc=" + ccAddress + " priority=" + ( priority == HIGH_PRIORITY ? "high" : "normal" ) +
				" subject=" + subject +
				" body=" + body;
		
		return ( result );
	}
	
	// Private utility methods.
	private void setRecipients( Message message, Message.RecipientType type, String addresses ) throws MessagingException
	{
		ArrayList internetAddresses = new ArrayList();
		// An empty or null address list sets no recipients of that type.
		if ( addresses == null || addresses.length() == 0 )
			return;

		// There may be several people receiving this email.
		String[] addrs = addresses.split( "[\\s*,*]" );
		for ( int i = 0; i < addrs.length; ++i )
		{
			if ( addrs[ i ].length() > 0 )
				internetAddresses.add( new InternetAddress( addrs[ i ] ) );
		}
		
		if ( internetAddresses.size() > 0 )
			message.setRecipients( type, (Address[])internetAddresses.toArray( new InternetAddress[ internetAddresses.size() ] ) );
	}
}
