/*
 * Turns maps, property sets, protocol messages and thread stacks into log text for the shared
 * softphone logger. Name/value output passes through appendProperty. That method filters names
 * unless FINEST is loggable and masks the values of names that mention a password or cert.
 * getMessageAsString masks Authorization and Cookie header values instead. addHandler sends a
 * logger's records to its own trace file, or back to the shared logger if the file cannot be
 * opened.
 */
package com.ibm.collaboration.realtime.telephony.softphone.util;

import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;

public class LoggingUtil
{
    private final static String CNAME = LoggingUtil.class.getName();
    
    public final static Logger LOGGER = Logger.getLogger("com.ibm.collaboration.realtime.telephony.softphone");
    
    private final static List<String> RELEVANT_PROPERTY_NAMES = 
        Arrays.asList(new String[] 
						{"communityId",
         				 "placeId",
         				 "ConferenceServerInstalled",
         				 "ExpectedConferenceAddresses",
         				 "MediaServerBuildId",
         				 "MediaServerBuildVersion",
         				 "ComputerEndpointAddressUri",
         				 "UnifiedNumber",
         				 "TelephoneConferenceEnabled",
         				 "VideoConferenceEnabled",
         				 "SIPConferenceEnabled",
         				 "ServiceProviderId",
         				 "ConferenceServiceName",
         				 "MeetingRoomId",
         				 "MaximumConferenceUsers",
         				 "MaximumAudioConferenceUsers",
         				 "MaximumVideoConferenceUsers",
         				 "MaximumExternalConferenceUsers",
         				 "AutoMuteSupported"});
    
    /**
     * Must match the whole name, so any name containing password or cert in any case qualifies,
     * e.g. "userPassword" or "clientCert".
     */
    private final static Pattern PATTERN_SENSITIVE = Pattern.compile(".*(password|cert).*", Pattern.CASE_INSENSITIVE);

    /**
     * MULTILINE makes ^ and $ bind to each line, so every header line is masked on its own. Group
     * 1 keeps the header name, colon and spaces, and group 2 is the value to be masked.
     */
    private final static Pattern PATTERN_CREDENTIALS = Pattern.compile("^((?:Authorization|Cookie)\\s*:\\s*)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private final static String LINE_SEPARATOR = System.getProperty("line.separator");
    
    static
    {
    	// Only raises the level when INFO is not yet loggable, so a finer level set earlier is
    	// kept.
    	if(!LOGGER.isLoggable(Level.INFO))
    		LOGGER.setLevel(Level.INFO);
        
    }
    
    
    public static void addHandler(Logger logger,Level level,String fileName){
    	Handler handler = null;
    	if (fileName != null){
    		try{
    			// With system.trace.file unset the path is empty and its parent is null, so the
    			// trace file resolves against the working directory.
    			File fTraceFile = new File(System.getProperty("system.trace.file",""));
    			File fSoftphoneTraceFile = new File(fTraceFile.getParentFile(),fileName);
    			fileName = fSoftphoneTraceFile.toString();
    			handler = new FileHandler(fileName);
    			handler.setFormatter(new SimpleFormatter());
    		}catch(Throwable t){
    			// On failure the handler stays null, and records are forwarded to the shared
    			// logger instead.
    			LOGGER.logp(Level.WARNING, CNAME, "addHandler", fileName,t);
    		}
    	}
    	final Handler fileHandler = handler;
    	
    	// The wrapper decides per record: the file handler receives the full record, while
    	// forwarding keeps only level, source and raw message.
    	logger.addHandler(new StreamHandler(){
		 @Override
		 public synchronized void publish(LogRecord record) 
		 {
			 if (fileHandler!=null){
				 fileHandler.publish(record);
    		}
			 else{
				 LOGGER.logp(record.getLevel(),record.getSourceClassName(),record.getSourceMethodName(), record.getMessage());
	    	}
		 }
    	});
    	// Stops records from also reaching the parent logger's handlers, which would write them
    	// twice.
    	logger.setUseParentHandlers(false);
    	logger.setLevel(level);
    }
    
    
    
    
    /**
     * Lines follow the map's key iteration order. An empty map gives an empty string, and a null
     * map gives null.
     */
    public static String getMapAsString(Map map, boolean filter)
    {
        String s = null;
        
        if(map != null)
        {
            StringBuffer sb = new StringBuffer();
            
            for(Object propertyName : map.keySet())
                appendProperty(map, filter, propertyName.toString(), sb);
            
            s = sb.toString();
        }
        
        return s;
    }
    
    
    /**
     * Defaults to filtered output.
     */
    public static String getMapAsString(Map map)
    {
        String s = null;
        
        if(map != null)
            s = getMapAsString(map, true);
        
        return s;
    }
    
    
    public static String getPropertiesAsString(Properties properties)
    {
        String s = null;
        
        if(properties != null)
            s = getMapAsString(((Properties) properties.clone()));
        
        return s;
    }
    
    
    /**
     * Returns null for a null message. The values of its Authorization and Cookie headers are
     * masked one star per character.
     */
    public static String getMessageAsString(Object message)
    {
        String s = null;
        
        if(message != null)
            s = PATTERN_CREDENTIALS.matcher(message.toString()).replaceAll(m -> m.group(1) + m.group(2).replaceAll(".", "*"));
        
        return s;
    }
    
    
    /**
     * Lists keys whose new value differs from the old one, but writes the old value, read from
     * oldProperties. A key missing from the old set compares unequal and is written as null.
     * Returns null if either argument is null.
     */
    public static String getPropertiesDeltasAsString(Properties newProperties, Properties oldProperties)
    {
    	String s = null;
    	
    	if (newProperties != null && oldProperties != null)
    	{
    		Properties newPropertiesClone = (Properties) newProperties.clone();
    		Iterator<Map.Entry<Object, Object>> itNewPropertiesClone = newPropertiesClone.entrySet().iterator();
    		StringBuffer sb = new StringBuffer();
    		while (itNewPropertiesClone.hasNext()) {
    			Map.Entry<Object, Object> meNewPropertiesClone = itNewPropertiesClone.next();
    			Object newPropertyNameClone = meNewPropertiesClone.getKey();
    			// Equal values are skipped, so identical sets give an empty string.
    			if (!meNewPropertiesClone.getValue().equals(oldProperties.get(newPropertyNameClone))){
    				appendProperty(oldProperties, true, meNewPropertiesClone.getKey().toString(), sb);
    			}
    		}
    		s = sb.toString();
		}
    	
    	
    	return s;
    }
    
    
    private static void appendProperty(Map map, boolean filter, String propertyName, StringBuffer sb)
    {
        // Conditions in order: unfiltered output passes every name, FINEST passes every name, and
        // otherwise only preference names and the fixed relevant list are written.
        if(!filter || LOGGER.isLoggable(Level.FINEST) || Preferences.getPreferences().getPreferenceNames().contains(propertyName) || RELEVANT_PROPERTY_NAMES.contains(propertyName))
        {
            // A name the map does not hold is written with the value null.
            String propertyValue = String.valueOf(map.get(propertyName));
            
            // Masking works on the rendered text, so a missing sensitive value "null" also becomes
            // "****".
            if(PATTERN_SENSITIVE.matcher(propertyName).matches())
                propertyValue = propertyValue.replaceAll(".", "*");
            
            sb.append(propertyName).append('=').append(propertyValue).append(LINE_SEPARATOR);
        }
    }
    
    
    public static String getAllThreadsAsString()
    {
        ByteArrayOutputStream base = new ByteArrayOutputStream();
        // Stack traces print into the in-memory buffer, and its bytes are turned back into the
        // returned string.
        PrintStream ps = new PrintStream(base);
        ps.println();
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        // Copies the keys into an array so the loop walks a fixed set of threads.
        Thread threads[] = map.keySet().toArray(new Thread[map.size()]);
        for(int i = 0; i < threads.length; i++)
        {
            Thread thread = threads[i];
            Throwable t = new Throwable(thread.getName() + '-' + thread.getName());
            // A throwable carries each thread's captured stack so printStackTrace formats it like
            // an exception.
            t.setStackTrace(map.get(thread));
            t.printStackTrace(ps);
            ps.println();
        }
        return base.toString();
    }
}
