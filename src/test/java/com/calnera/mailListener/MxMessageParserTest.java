package com.calnera.mailListener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class MxMessageParserTest
{
	final List<String> logged = new ArrayList<>();
	final Logger logger = Logger.getAnonymousLogger();
	{
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler()
		{
			public void publish(LogRecord r) { logged.add(r.getLevel() + " " + r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
	}

	MimeMessage message()
	{
		return new MimeMessage(Session.getInstance(new Properties()));
	}

	String raw(MimeMessage m) throws Exception
	{
		MxMessageParser p = new MxMessageParser(m, logger);
		p.parse();
		String xml = p.toRaw();
		return xml.substring(xml.indexOf("<MxMessage>"));
	}

	@Test
	void writesEveryField() throws Exception
	{
		MimeMessage m = message();
		m.setFrom(new InternetAddress("from@localhost"));
		m.setRecipient(RecipientType.TO, new InternetAddress("to@localhost"));
		m.setRecipient(RecipientType.CC, new InternetAddress("cc@localhost"));
		m.setRecipient(RecipientType.BCC, new InternetAddress("bcc@localhost"));
		m.setReplyTo(new InternetAddress[] { new InternetAddress("reply@localhost") });
		m.setSubject("Hi & bye");
		m.setSentDate(new Date(5000));
		m.setText("body");
		assertEquals("<MxMessage><version>1</version><To>to@localhost</To><From>from@localhost</From>"
			+ "<ReplyTo>reply@localhost</ReplyTo><Cc>cc@localhost</Cc><Bcc>bcc@localhost</Bcc><Subject>Hi &amp; bye</Subject>"
			+ "<Text>body</Text><HtmlText/><Sent>5000</Sent></MxMessage>", raw(m));
	}

	@Test
	void missingValuesAndATopLevelFileGiveEmptyElements() throws Exception
	{
		MimeMessage m = message();
		m.setText("not a body");
		m.setFileName("notes.txt");
		assertEquals("<MxMessage><version>1</version><To/><From/><ReplyTo/><Cc/><Bcc/><Subject/><Text/><HtmlText/></MxMessage>", raw(m));
		assertTrue(logged.isEmpty());
	}

	@Test
	void readsNestedAlternativesAndDropsAttachments() throws Exception
	{
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText("plain");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>html</p>", "text/html");
		alternative.addBodyPart(plain);
		alternative.addBodyPart(html);
		MimeBodyPart nested = new MimeBodyPart();
		nested.setContent(alternative);
		MimeBodyPart file = new MimeBodyPart();
		file.setText("file text");
		file.setFileName("a.txt");
		MimeBodyPart unnamed = new MimeBodyPart();
		unnamed.setText("unnamed text");
		unnamed.setDisposition(Part.ATTACHMENT);
		MimeMessage m = message();
		m.setFrom(new InternetAddress("from@localhost"));
		m.setSubject("mixed");
		m.setContent(new MimeMultipart(nested, file, unnamed));
		// sets the parts' Content-Type headers
		m.saveChanges();
		// no sent date, which the drop log lines must bear
		m.setSentDate(null);

		assertTrue(raw(m).contains("<Text>plain</Text><HtmlText>&lt;p&gt;html&lt;/p&gt;</HtmlText>"));
		assertEquals(2, logged.size());
		assertTrue(logged.get(0).startsWith("INFO Dropping attachment filename: 'a.txt' From: 'from@localhost' Subject: 'mixed'"));
		assertTrue(logged.get(1).startsWith("WARNING Dropping attachment From: 'from@localhost' Subject: 'mixed'"));
	}

	@Test
	void readsHtmlFromARelatedPartInsideTheAlternative() throws Exception
	{
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText("plain");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>html</p>", "text/html");
		MimeBodyPart related = new MimeBodyPart();
		related.setContent(new MimeMultipart("related", html));
		MimeMessage m = message();
		m.setContent(new MimeMultipart("alternative", plain, related));
		m.saveChanges();

		assertTrue(raw(m).contains("<Text>plain</Text><HtmlText>&lt;p&gt;html&lt;/p&gt;</HtmlText>"));
	}
}
