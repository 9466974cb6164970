/*
 * Polls one mailbox for ever in its own thread. run connects a Matrix Context once, then loops: it
 * calls processMail, then sleeps _interval milliseconds. processMail opens INBOX read-write and
 * hands each message to processMessage. processMessage parses the message with MxMessageParser and
 * passes its XML form as the only argument to the configured JPO method, using the shared _ctx. A
 * message processed without an exception is flagged deleted and expunged; one that throws stays in
 * the folder and is tried again on the next poll.
 */
package com.calnera.mailListener;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.MethodNotSupportedException;
import jakarta.mail.Session;
import jakarta.mail.URLName;
import jakarta.mail.internet.InternetAddress;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.JPO;

/**
 * The ListenerThread listens to a mailbox.
 */

final class ListenerThread extends Thread
{
	private String _host;
	private String _protocol;
	private String _user;
	private String _password;
	private String _jpo;
	private String _jpoMethod;
	private int _interval;
	private String _matrixUrl;
	private boolean _debug;

	/**
	 * Created once in run before the first poll and reused for every JPO call this thread makes.
	 */
	private Context _ctx;
	private Logger _logger;
	
	public ListenerThread(String host,String protocol,String user,String password, String jpo, String jpoMethod,int interval,String matrixUrl,boolean debug, Logger l)
	{
		_host = host;
		_protocol = protocol;
		_user=user;
		_password=password;
		_jpo = jpo;
		_jpoMethod = jpoMethod;
		_interval = interval;
		_matrixUrl = matrixUrl;
		_debug = debug;
		_logger = l;
	}

	public void run()
	{
		// Only this masked form may be logged; the URLName built below carries the real password.
		// User and password are URL-encoded there, so that an at-sign, colon or slash in them is
		// not read as part of the URL.
		String url = _protocol+"://"+_user+":xxxxxxx@"+_host+"/INBOX";
		_logger.log(Level.INFO,"Starting Mail Listener for "+url);
		URLName urlname = new URLName(_protocol+"://"+URLEncoder.encode(_user,StandardCharsets.UTF_8)+":"+URLEncoder.encode(_password,StandardCharsets.UTF_8)+"@"+_host+"/INBOX");

	    Properties props = new Properties();
	    
	    // The properties are empty, so protocol, host and credentials come only from the URLName
	    // passed to getFolder.
	    Session session = Session.getInstance(props, null);
	    session.setDebug(_debug);

		try
		{
			_ctx = new Context(_matrixUrl);
			// Only a remote server URL is accepted; for a local context, or when the connection
			// fails, the thread ends without ever polling.
			if (_ctx.isLocal())
			{
				_logger.log(Level.SEVERE,"MatrixUrl must connect to a running server. RMI in Process is not supported.");
				return;
			}
		} catch (Exception e1)
		{
			_logger.log(Level.SEVERE,"Can't connect to the Matrix server at "+_matrixUrl,e1);
			return;
		}

		// Errors inside processMail are logged there, so a failed poll does not end this loop.
		while (true)
		{
			trace("polling ...");
			
			processMail(session,urlname);

			try
			{
				trace("sleeping "+_interval+"...");
			    Thread.sleep(_interval);
			} catch (InterruptedException e)
			{
			}
		}
	}

	private void processMail(Session session,URLName urlname)
	{
		Folder folder = null;
		try
		{
		    // Open the Folder
		    folder = session.getFolder(urlname);
		    // Checked before open so the log names the URL rather than failing on a null folder.
		    if (folder == null)
		    {
		    	throw new Exception("Can't open mail folder "+urlname.toString());
		    }
		    folder.open(Folder.READ_WRITE);

		    Message[] msgs = folder.getMessages();
		    _logger.log(Level.FINE,msgs.length+" messages in folder");
		    
		    for (int i=0;i< msgs.length;i++)
		    {
		    	try
				{
		    		processMessage(msgs[i]);
				    // Deletion follows a successful processMessage, so a message whose JPO call
				    // threw keeps its place and is retried on the next poll.
				    if (folder.getMode() == Folder.READ_WRITE)
			        {
	    		    	msgs[i].setFlag(Flags.Flag.DELETED,true);
			        }
				} catch (Exception ex)
				{
					// Only builds the log line; the loop then goes on with the next message.
					Message  m = msgs[i];
					String f = "";
		    		Address[] a;
				    if ((a = m.getFrom()) != null)
					    f = InternetAddress.toString(a);
					_logger.log(Level.SEVERE,"Exception while processing message From: '"+f+"' Subject: '" + m.getSubject() + "' Sent: '"+m.getSentDate()+"'",ex);

				}
		    }
		    if (folder.getMode() == Folder.READ_WRITE)
	        {
			    try
			    {
	    		    // Removes the messages flagged above; a store that cannot expunge leaves them
	    		    // merely flagged.
	    		    folder.expunge();
			    } catch (MethodNotSupportedException ex) { }
	        }

		    // Close the folder
		    folder.close(true);
		} catch (Exception ex)
		{
			_logger.log(Level.SEVERE,"Error processing mail",ex);
		} finally
		{
			// An exception after open leaves the folder open, and the store that getFolder
			// connected stays connected after every poll; both are closed here.
			try
			{
				if (folder != null)
				{
					if (folder.isOpen())
						folder.close(true);
					folder.getStore().close();
				}
			} catch (MessagingException ex) { }
		}
	}

	private void trace(String s)
	{
		if (_debug)
			System.out.println(s);
	}

	private int processMessage(Message m) throws Exception
	{
		MxMessageParser p = new MxMessageParser(m,_logger);
		p.parse();

	    String r[] = { p.toRaw() };
    	// The JPO gets a one-element String array holding the XML built by toRaw, and its result
    	// is cast to Integer.
    	return (Integer)JPO.invoke(_ctx, _jpo,null, _jpoMethod, r);
	}

}
