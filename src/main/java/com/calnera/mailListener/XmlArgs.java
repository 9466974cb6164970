/*
 * Holds named configuration values, each with a mandatory flag. Names are defined once with add.
 * For each set of values the caller runs clear, then setValue per name, then process to check
 * mandatory values, then the typed getValue methods. These fall back to the given default when a
 * value is null or empty.
 */
package com.calnera.mailListener;

import java.util.HashMap;
import java.util.Map;

public final class XmlArgs
{
	protected final String _progName;

	protected class ArgPrototype
	{
		boolean _present;
		String _desc;
		boolean _mandatory;
		String _value;
		String _name;

		public ArgPrototype(String name, String desc, boolean mandatory) 
		{
			_name = name;
			_desc = desc;
			_mandatory = mandatory;
		}
	
		public boolean isMandatory()
		{
			return _mandatory;
		}

		public String getName()
		{
			return _name;
		}

		public String getDescription()
		{
			return _desc;
		}

		public void setValue(String value) 
		{
			_value = value;
		}

		public String getValue()
		{
			return _value;
		}
		
		public boolean hasValue()
		{
			// An empty string counts as no value, so an empty element both fails a mandatory check
			// and yields the default.
			return ((_value != null) && (_value.length() > 0));
		}
		
		public void clear()
		{
			_value = null;
		}
	}

	protected final Map<String,ArgPrototype> _args = new HashMap<String,ArgPrototype>();

	protected void process() throws Exception
	{
		// HashMap order is unspecified, so when several mandatory values are missing, the one
		// named in the exception can vary.
		for (ArgPrototype a : _args.values())
		{
	        if (a.isMandatory() && a.hasValue() == false)
	        {
		        throw new Exception("Value for "+a.getName()+" is Mandatory");
	        }
		}
	}
	public XmlArgs(String cls)
	{
		_progName = cls;
	}

	public void add(String name, String desc,boolean mandatory)
	{
		_args.put(name, new ArgPrototype(name, desc,mandatory));
	}

	public void clear()
	{
		for (ArgPrototype a : _args.values())
		{
			a.clear();
		}
	}
	
	public void setValue(String name, String value)
	{
		// A name never passed to add is silently ignored here, whereas the getValue methods
		// require the name to be registered.
		for (ArgPrototype a : _args.values())
		{
			if (a.getName().equals(name))
			{
				a.setValue(value);
				break;
			}
		}
	}

	public boolean getValue(String name,boolean defaultValue)
	{
		ArgPrototype a = _args.get(name);
		if (a.hasValue())
		{
			// Any text other than "true", in any letter case, gives false; "yes" gives false.
			return Boolean.valueOf(a.getValue());
		} else
			return defaultValue;
	}

	public int getValue(String name,int defaultValue)
	{
		ArgPrototype a = _args.get(name);
		if (a.hasValue())
		{
			// Non-numeric text such as "10s" throws NumberFormatException to the caller.
			return Integer.parseInt(a.getValue());
		} else
			return defaultValue;
	}

	public String getValue(String name,String defaultValue)
	{
		ArgPrototype a = _args.get(name);
		if (a.hasValue())
		{
			return a.getValue();
		} else
			return defaultValue;
	}
	
}
