/*
 * Turns a jakarta.mail Message into fields held by MxMessage and serializes them to XML. parse
 * copies the address headers, dates and subject, then walks the content. A multipart is descended
 * part by part; a plain-text part goes to _message and an HTML part to _htmlMessage. A part with a
 * file name or an attachment disposition is dropped, with a log line when it is nested. toRaw must
 * follow parse; it writes the collected fields as an MxMessage XML document and returns it as a
 * string.
 */
package com.calnera.mailListener;

import com.calnera.util.MxMessage;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class  encapsulates a mail message and its content.
 * Regular text body is stored in _message.
 * HTML body is stored in _htmlMessage.
 * Attachments are dropped and logged.
 */

public final class MxMessageParser extends MxMessage implements Serializable
{
	private static final long serialVersionUID = -622958794369607295L;

	protected Message _msg;
	/**
	 * Multipart nesting depth during the walk; it is 0 only while handling the message itself.
	 */
	protected int _level = 0;
	protected Logger _logger;

	public MxMessageParser(Message m,Logger l)
	{
		_msg = m;
		_logger= l;
	}
	
    public void parse() throws Exception
    {
    	Address[] a;
		// Each header is copied only when present, so a missing one leaves its field unchanged;
		// the cast needs the store to return InternetAddress objects.
		if ((a = _msg.getFrom()) != null)
				_fromEmailAddress = (InternetAddress[])a;

		if ((a = _msg.getRecipients(Message.RecipientType.TO)) != null)
				_toEmailAddress = (InternetAddress[])a;
	    if ((a = _msg.getRecipients(Message.RecipientType.CC)) != null)
	    		_ccEmailAddress = (InternetAddress[])a;

	    if ((a = _msg.getRecipients(Message.RecipientType.BCC)) != null)
	    		_bccEmailAddress = (InternetAddress[])a;
	    
	    if ((a = _msg.getReplyTo()) != null)
    		_replyToEmailAddress = (InternetAddress[])a;
    
	    _receivedDate = _msg.getReceivedDate();
	    _sentDate = _msg.getSentDate();
	    _subject = _msg.getSubject();
	    
		handleAllParts();
    }

    private void handleAllParts() throws Exception
    {
		// A multipart message is descended; anything else is handled as a single part, which is
		// the message itself.
		Object content = _msg.getContent();
		if (content instanceof Multipart)
	    	handleMultipart((Multipart)content);
		else
			handlePart(_msg);
    }
	
	private void handleMultipart(Multipart multipart) throws Exception, IOException
	{
		try
		{
			// Raised on entry and lowered in finally, so the depth is restored even when a part
			// throws.
			_level++;
			 
			// Only the plain and HTML alternatives are read, and a nested multipart such as the
			// multipart/related that holds HTML with its inline images. Since each one overwrites
			// the field, the last alternative of each type wins.
			if (multipart.getContentType().toLowerCase().startsWith("multipart/alternative"))
			{
				for(int i=0; i<multipart.getCount(); i++) 
				{
					if (multipart.getBodyPart(i).isMimeType("text/plain"))
					{
						handlePart(multipart.getBodyPart(i));
					} else
					if (multipart.getBodyPart(i).isMimeType("text/html"))
					{
						handlePart(multipart.getBodyPart(i));
					} else
					if (multipart.getBodyPart(i).isMimeType("multipart/*"))
					{
						handlePart(multipart.getBodyPart(i));
					}
				}
			} else
			{
				// Every part of any other multipart goes to handlePart, which decides between
				// nested multipart, attachment and body.
				for(int i=0; i<multipart.getCount(); i++) 
				{
					handlePart(multipart.getBodyPart(i));
				}
			}
		} finally
		{
			_level--;
		}
	}

	private void handlePart(Part p) throws Exception
	{
		String d = p.getDisposition();
		String f = p.getFileName();
		
		// The order of checks matters: a file name or attachment disposition drops the part before
		// its type is looked at, so a text/plain part with a file name never becomes the body.
		if (p.isMimeType("multipart/*"))
		{
			handleMultipart((Multipart)p.getContent());
		} else
		if (f != null)
		{
			// At level 0 the part is the whole message, so a single-part message with a file name
			// is ignored without a log line.
			if (_level != 0)
			{
				String x = "";
			    Address[] a;
			    if ((a = _msg.getFrom()) != null)
				    x = InternetAddress.toString(a);
			    
			    _logger.log(Level.INFO,"Dropping attachment filename: '"+f+"' From: '"+x+"' Subject: '" + _msg.getSubject() + "' Sent: '"+_msg.getSentDate()+"'");
			}
		} else
		if (d != null && d.equalsIgnoreCase(Part.ATTACHMENT))
		{
			if (_level != 0)
			{
				String x = "";
			    Address[] a;
			    if ((a = _msg.getFrom()) != null)
				    x = InternetAddress.toString(a);
			    
			    _logger.log(Level.WARNING,"Dropping attachment From: '"+x+"' Subject: '" + _msg.getSubject() + "' Sent: '"+_msg.getSentDate()+"'");
			}
		} else
		if (p.isMimeType("text/plain"))
		{
			// For text/plain, getContent returns a String; a later plain-text part overwrites an
			// earlier one.
			_message = (String)p.getContent();
		} else
		if (p.isMimeType("text/html"))
		{
			_htmlMessage = (String)p.getContent();
		}
	}
	
    public String toRaw() throws Exception 
    {
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();
		
		Element mx = doc.createElement("MxMessage");
		doc.appendChild(mx);

		Element version = doc.createElement("version");
		version.appendChild(doc.createTextNode("1"));
		mx.appendChild(version);

		Element to = doc.createElement("To");
		// InternetAddress.toString returns null for a null or empty array, so Objects.toString
		// turns an unset field into an empty element.
		to.appendChild(doc.createTextNode(Objects.toString(InternetAddress.toString(_toEmailAddress), "")));
		mx.appendChild(to);

		Element from = doc.createElement("From");
		from.appendChild(doc.createTextNode(Objects.toString(InternetAddress.toString(_fromEmailAddress), "")));
		mx.appendChild(from);

		Element replyTo = doc.createElement("ReplyTo");
		replyTo.appendChild(doc.createTextNode(Objects.toString(InternetAddress.toString(_replyToEmailAddress), "")));
		mx.appendChild(replyTo);

		Element cc = doc.createElement("Cc");
		cc.appendChild(doc.createTextNode(Objects.toString(InternetAddress.toString(_ccEmailAddress), "")));
		mx.appendChild(cc);

		Element bcc = doc.createElement("Bcc");
		bcc.appendChild(doc.createTextNode(Objects.toString(InternetAddress.toString(_bccEmailAddress), "")));
		mx.appendChild(bcc);

		Element subject = doc.createElement("Subject");
		subject.appendChild(doc.createTextNode(Objects.toString(_subject, "")));
		mx.appendChild(subject);

		// Text and HtmlText are written even when empty, so the receiver always finds both
		// elements.
		Element body = doc.createElement("Text");
		body.appendChild(doc.createTextNode(Objects.toString(_message, "")));
		mx.appendChild(body);

		Element htmlBody = doc.createElement("HtmlText");
		htmlBody.appendChild(doc.createTextNode(Objects.toString(_htmlMessage, "")));
		mx.appendChild(htmlBody);
		
		// Dates are written as milliseconds since the epoch and only when set; for example, a Date
		// 1500 ms after the epoch gives a Sent element with text 1500.
		if (_sentDate != null)
		{
			Element sent = doc.createElement("Sent");
			sent.appendChild(doc.createTextNode(Long.toString(_sentDate.getTime())));
			mx.appendChild(sent);
		}
		
		if (_receivedDate != null)
		{
			Element received = doc.createElement("Received");
			received.appendChild(doc.createTextNode(Long.toString(_receivedDate.getTime())));
			mx.appendChild(received);
		}

		 TransformerFactory tf = TransformerFactory.newInstance();
		 Transformer transformer = tf.newTransformer();
		 DOMSource source = new DOMSource(doc);
		 StringWriter sw = new StringWriter();
		 StreamResult result = new StreamResult(sw);
		 // With no stylesheet, the transformer copies the DOM as is; text is escaped, so angle
		 // brackets in a subject or HTML body appear as entities.
		 transformer.transform(source, result);
		 
		 return sw.toString();
    }
    
}
