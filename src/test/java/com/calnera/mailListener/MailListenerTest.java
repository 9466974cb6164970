package com.calnera.mailListener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MailListener against GreenMail. Listener threads never stop, so each case has its own
 * users and jpo names, and one GreenMail serves the whole class.
 */
class MailListenerTest
{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP_POP3_IMAP).withPerMethodLifecycle(false);

	// what the stand-in JPO prints
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@TempDir
	Path dir;

	@BeforeAll
	static void captureOut()
	{
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				printed.write(b);
				console.write(b);
			}
		}, true));
	}

	static String out()
	{
		return printed.toString(StandardCharsets.UTF_8);
	}

	// reserved URL characters, which must reach the mail server as they are
	static final String PASSWORD = "se@c:r/et";

	static String mailBox(String protocol, int port, String user, String jpo, String extra)
	{
		return "<mailBox protocol='" + protocol + "'><mailHost>localhost:" + port + "</mailHost>"
			+ (user == null ? "" : "<user>" + user + "</user>")
			+ "<password>" + PASSWORD + "</password><jpo>" + jpo + "</jpo><interval>200</interval>" + extra + "</mailBox>";
	}

	static final String URL = "<matrixUrl>http://localhost:8090/matrix</matrixUrl>";

	Path start(String mailBoxes) throws Exception
	{
		Path log = dir.resolve("listener.log");
		Path config = dir.resolve("config.xml");
		Files.writeString(config, "<mailListener logfile='" + log + "'>" + mailBoxes + "</mailListener>");
		MailListener m = new MailListener();
		m.init();
		m.start(config.toString());
		return log;
	}

	static GreenMailUser deliver(String user, String... mails) throws Exception
	{
		GreenMailUser u = greenMail.setUser(user + "@localhost", user, PASSWORD);
		for (String mail : mails)
		{
			u.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail.getBytes(StandardCharsets.US_ASCII))));
		}
		return u;
	}

	static String mail(String subject, String charset)
	{
		return "From: Alice <alice@localhost>\r\nTo: bob@localhost\r\nSubject: " + subject
			+ "\r\nDate: Thu, 17 Dec 2026 10:00:00 +0000\r\nContent-Type: text/plain; charset=" + charset + "\r\n\r\nbody of " + subject + "\r\n";
	}

	static int inbox(GreenMailUser u) throws Exception
	{
		return greenMail.getManagers().getImapHostManager().getInbox(u).getMessageCount();
	}

	static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100 && !condition.call(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	void handsImapAndPop3MailToTheJpoAndDeletesIt() throws Exception
	{
		GreenMailUser imap = deliver("imapuser", mail("imap mail", "us-ascii"));
		GreenMailUser pop = deliver("popuser", mail("pop mail", "us-ascii"));
		Path log = start(mailBox("imap", 3143, "imapuser", "ImapJpo", "<jpoMethod>onMail</jpoMethod>" + URL)
			+ mailBox("pop3", 3110, "popuser", "PopJpo", URL));

		await(() -> inbox(imap) == 0);
		await(() -> inbox(pop) == 0);
		assertTrue(out().contains("JPO ImapJpo method onMail on http://localhost:8090/matrix"));
		assertTrue(out().contains("JPO PopJpo method MxMain on http://localhost:8090/matrix"));
		assertTrue(out().contains("<Subject>imap mail</Subject><Text>body of imap mail</Text>"));
		assertTrue(out().contains("<Subject>pop mail</Subject>"));
		String text = Files.readString(log);
		assertTrue(text.contains("Starting Mail Listener for imap://imapuser:xxxxxxx@localhost:3143/INBOX"));
		assertTrue(text.contains("Starting Mail Listener for pop3://popuser:xxxxxxx@localhost:3110/INBOX"));
		assertFalse(text.contains(PASSWORD));
	}

	@Test
	void skipsAMailBoxWithoutUserAndLeavesMailWithoutMatrixUrl() throws Exception
	{
		GreenMailUser noUrl = deliver("nourl", mail("left alone", "us-ascii"));
		GreenMailUser next = deliver("next", mail("after skip", "us-ascii"));
		Path log = start(mailBox("imap", 3143, null, "NoUserJpo", URL)
			+ mailBox("imap", 3143, "nourl", "NoUrlJpo", "")
			+ mailBox("imap", 3143, "next", "NextJpo", URL));

		await(() -> inbox(next) == 0);
		await(() -> Files.readString(log).contains("MatrixUrl must connect to a running server"));
		assertEquals(1, inbox(noUrl));
		assertFalse(out().contains("NoUserJpo"));
		assertFalse(out().contains("NoUrlJpo"));
	}

	@Test
	void keepsAMailThatFailsAndHandlesTheNextOne() throws Exception
	{
		GreenMailUser u = deliver("faulty", mail("bad charset", "x-unknown").replace("Date: Thu, 17 Dec 2026 10:00:00 +0000\r\n", ""), mail("good charset", "us-ascii"));
		Path log = start(mailBox("pop3", 3110, "faulty", "FaultyJpo", URL));

		await(() -> out().contains("<Subject>good charset</Subject>"));
		await(() -> inbox(u) == 1);
		assertTrue(Files.readString(log).contains("SEVERE Exception while processing message From: 'Alice <alice@localhost>' Subject: 'bad charset'"));
		assertFalse(out().contains("<Subject>bad charset</Subject>"));
	}

	@Test
	void printsUsageWithoutArgument() throws Exception
	{
		MailListener.main(new String[0]);
		assertTrue(out().contains("Usage: java com.calnera.mailListener.MailListener CONFIG_FILE"));
	}
}
