/*
 * Formats each log record as one or more lines, each prefixed with the record time, the id of the
 * logging thread and the level name. Every line of a multi-line message, and every line of the
 * exception text, gets the prefix. Of the stack trace, only the top frame is written.
 */
package com.calnera.mailListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class MxFormatter extends Formatter {

    SimpleDateFormat _df = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
    
    public String format(LogRecord r)
    {
        String[] lines = r.getMessage().split("\n");
        String threadName = "t"+Thread.currentThread().getId();
        StringBuffer buff = new StringBuffer();
        String date;
        Throwable t = r.getThrown();
        
        // SimpleDateFormat keeps state while formatting, so threads sharing this formatter must
        // not use it at the same time.
        synchronized(this)
        { 
        	date = _df.format(new Date(r.getMillis()));
        }
        
        String msgLevel = r.getLevel().getName();
        
        for(int i=0; i<lines.length; i++)
        {
            formatRecord(buff, date, threadName, msgLevel, lines[i]);
        }
        
        if (t != null)
        {
            lines = t.toString().split("\n");
            for(int i=0; i<lines.length; i++)
            {
                formatRecord(buff, date, threadName, msgLevel, lines[i]);
            }
            
            StackTraceElement[] s = t.getStackTrace();
            if (s.length > 0)
            {
        		formatRecord(buff, date, threadName, msgLevel, "at "+s[0].toString());
            }

        }
        
        return buff.toString();
    }

    private void formatRecord(StringBuffer buff, String date, String threadName, String msgLevel, String msg)
    {
        // Each line begins with a line break rather than ending with one, so consecutive records
        // join without blank lines.
        buff.append('\n');
        buff.append(
            date + " " + threadName + " " + msgLevel + " " + msg );
    }
   
}
