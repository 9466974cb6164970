package com.calnera.mailListener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class MxFormatterTest
{
	@Test
	void prefixesEveryLineAndKeepsOnlyTheTopFrame()
	{
		LogRecord r = new LogRecord(Level.SEVERE, "first\nsecond");
		r.setThrown(new IllegalStateException("broken"));
		String[] lines = new MxFormatter().format(r).split("\n", -1);

		assertEquals(5, lines.length);
		assertEquals("", lines[0]);
		String prefix = "^\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} t" + Thread.currentThread().getId() + " SEVERE ";
		assertTrue(lines[1].matches(prefix + "first"), lines[1]);
		assertTrue(lines[2].matches(prefix + "second"));
		assertTrue(lines[3].matches(prefix + "java.lang.IllegalStateException: broken"));
		assertTrue(lines[4].matches(prefix + "at com\\.calnera\\.mailListener\\.MxFormatterTest\\.prefixesEveryLineAndKeepsOnlyTheTopFrame\\(.*"));
	}
}
