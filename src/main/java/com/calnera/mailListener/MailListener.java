/*
 * Reads an XML configuration file and starts one ListenerThread per mailBox element. main requires
 * the file path; init then registers the argument names in the shared XmlArgs. start parses the
 * file and sets up the logger. For each mailBox it clears the XmlArgs, fills it from the element,
 * checks the mandatory values and builds a thread. Threads start only after all mailBox elements
 * have been read, and a mailBox missing a mandatory value is skipped with a printed stack trace.
 */
package com.calnera.mailListener;

import com.calnera.util.MxJAXPUtils;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the main class of the mail listener API. It polls mailboxes defined in the configuration file at a specified interval.
 * It supports multiple mail boxes. For each mail box a ListenerThread is started and polls the mail box for messages.
 * Messages are parsed into MxMessage and sent to a JPO.
 */

public final class MailListener 
{
	/**
	 * Reused for every mailBox: values are cleared before each one, while the definitions from
	 * init are kept.
	 */
	protected XmlArgs _argProc = new XmlArgs(MailListener.class.toString());
	/**
	 * Sized to the number of mailBox elements; only the first i entries, one per valid mailbox,
	 * are filled.
	 */
	protected ListenerThread _thread[] = null;
	
	static public void main(String[] argv) throws Exception 
	{
		MailListener m = new MailListener();
		if (argv.length==0)
		{
			System.out.println("Usage: java com.calnera.mailListener.MailListener CONFIG_FILE");
			return;
		}
		// init must run first, because start reads values by name and those names exist only after
		// add.
		m.init();
		m.start(argv[0]);
	}

	public void init()
	{
		// protocol, user, jpo and mailHost are mandatory; process throws if any of them is empty
		// for a mailBox.
		_argProc.add("protocol", "Protocol", true);
		_argProc.add("password", "Password", false);
		_argProc.add("user", "User", true);
		_argProc.add("passwordEncrypted", "PasswordEncrypted", false);
		_argProc.add("jpo", "JPO", true);
		_argProc.add("jpoMethod", "JPOMethod", false);
		_argProc.add("mailHost", "mailHost", true);
		_argProc.add("interval","Polling interval",false);
		_argProc.add("matrixUrl","Matrix Url",false);
	}
	
	public void start(String configFile) throws Exception
	{
		String logFile;
		FileHandler fh = null;
		Logger l;
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved in the configuration file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File(configFile));
			
			doc.getDocumentElement().normalize();
			
			Element root = doc.getDocumentElement();
			// getAttribute returns an empty string when the attribute is missing, so the length
			// test decides whether a file handler is made.
			logFile = root.getAttribute("logfile");
			
			l = Logger.getLogger("com.calnera.mailListener");
			// Without parent handlers nothing goes to the console, so with no log file the records
			// are not written anywhere.
			l.setUseParentHandlers(false);

			if (logFile != null && logFile.length() > 0)
			{
				try {
					// A file that cannot be opened is reported on stderr, and the listener runs
					// without a log file.
					fh = new FileHandler(logFile);
					} catch (Exception e) { e.printStackTrace(); }
			}
			
			if (fh != null)
			{
				// FINE records, such as the message count per poll, are below this level and are
				// not written.
				fh.setLevel(Level.INFO);
				fh.setFormatter(new MxFormatter());
				l.addHandler(fh);
			}

			NodeList mailBox_lst = root.getElementsByTagName("mailBox");
			Node mailBox_node;
			Element  mailBox_elmt;
			String protocol;
			String user,password,jpo,jpoMethod,mailHost,mxUrl;
			protocol = user = password = jpo = jpoMethod = mailHost = mxUrl = null;

			int i = 0;
			int interval = 0;
			
			boolean debug = false;

			// Read once and shared by every mailbox; it turns on both the mail session debug
			// output and the polling trace.
			if ("true".equalsIgnoreCase(System.getProperty("ematrix.smtp.debug")))
				debug = true;

			_thread = new ListenerThread[mailBox_lst.getLength()];
			
			for (int temp = 0; temp < mailBox_lst.getLength(); temp++) 
			{
				try
				{
					mailBox_node = mailBox_lst.item(temp);
					if (mailBox_node.getNodeType() == Node.ELEMENT_NODE) 
					{
						mailBox_elmt = (Element) mailBox_node;
						
				        _argProc.clear();
				        
						// protocol is an attribute of mailBox; all other values are child
						// elements.
						_argProc.setValue("protocol",mailBox_elmt.getAttribute("protocol"));

						setText(mailBox_elmt, "user");
						setText(mailBox_elmt, "password");
						setText(mailBox_elmt, "passwordEncrypted");
						setText(mailBox_elmt, "jpo");
						setText(mailBox_elmt, "jpoMethod");
						setText(mailBox_elmt, "mailHost");
						setText(mailBox_elmt, "interval");
						setText(mailBox_elmt, "matrixUrl");

				        // Throws when a mandatory value is absent; the catch below then skips this
				        // mailBox without advancing i.
				        _argProc.process();

				        protocol = _argProc.getValue("protocol","");
						user = _argProc.getValue("user","");
						password = _argProc.getValue("password","");
						jpo = _argProc.getValue("jpo","");
						jpoMethod = _argProc.getValue("jpoMethod","MxMain");
						mailHost = _argProc.getValue("mailHost","");
						mxUrl = _argProc.getValue("matrixUrl","");

						// Milliseconds, since ListenerThread passes it to Thread.sleep; 10000
						// means a poll every ten seconds.
						interval = _argProc.getValue("interval",10000);

						_argProc.getValue("passwordEncrypted", false);

						_thread[i++] = new ListenerThread(mailHost,protocol,user,password,jpo,jpoMethod,interval,mxUrl,debug,l);
					}
				} catch (Exception z)
				{
					z.printStackTrace();
				}
			}
			
			// Example: with three mailBox elements where the second lacks user, i ends at 2.
			// _thread then holds the first and third mailboxes' threads and a null, and only those
			// two threads are started.
			for (int j = 0; j < i; j++)
			{
				_thread[j].start();
			}
		} catch (Exception x)
		{
			x.printStackTrace();
		}
	}
	
	private void setText(Element elmt,String s)
	{
		_argProc.setValue(s, MxJAXPUtils.getElementValue(elmt, s));
	}
}
