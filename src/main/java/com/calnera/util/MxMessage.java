package com.calnera.util;

import jakarta.mail.Address;

import java.util.Date;

/**
 * A mail message as handed to a JPO: its addresses, dates, subject and bodies.
 */
public class MxMessage
{
	protected Address[] _fromEmailAddress;
	protected Address[] _toEmailAddress;
	protected Address[] _ccEmailAddress;
	protected Address[] _bccEmailAddress;
	protected Address[] _replyToEmailAddress;
	protected Date _sentDate;
	protected Date _receivedDate;
	protected String _subject;
	protected String _message;
	protected String _htmlMessage;
}
