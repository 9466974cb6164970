package com.calnera.mailListener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XmlArgsTest
{
	@Test
	void processNamesAMissingOrEmptyMandatoryValue() throws Exception
	{
		XmlArgs args = new XmlArgs("test");
		args.add("user", "User", true);
		args.add("jpoMethod", "JPOMethod", false);
		assertEquals("Value for user is Mandatory", assertThrows(Exception.class, args::process).getMessage());
		args.setValue("user", "");
		assertEquals("Value for user is Mandatory", assertThrows(Exception.class, args::process).getMessage());
		// a name built at runtime, equal in text to the registered one
		args.setValue(new String("user"), "listener");
		args.process();
		args.clear();
		assertThrows(Exception.class, args::process);
	}

	@Test
	void getValueReadsTypesAndFallsBackToDefaults()
	{
		XmlArgs args = new XmlArgs("test");
		args.add("jpoMethod", "JPOMethod", false);
		args.add("interval", "Polling interval", false);
		args.add("passwordEncrypted", "PasswordEncrypted", false);
		args.setValue("jpoMethod", "");
		assertEquals("MxMain", args.getValue("jpoMethod", "MxMain"));
		assertEquals(10000, args.getValue("interval", 10000));
		args.setValue("interval", "250");
		args.setValue("passwordEncrypted", "TRUE");
		assertEquals(250, args.getValue("interval", 10000));
		assertTrue(args.getValue("passwordEncrypted", false));
		args.setValue("interval", "often");
		assertThrows(NumberFormatException.class, () -> args.getValue("interval", 10000));
	}
}
