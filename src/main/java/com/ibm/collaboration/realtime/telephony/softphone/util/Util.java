package com.ibm.collaboration.realtime.telephony.softphone.util;

import com.ibm.collaboration.realtime.util.Base64;

import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Utilities class
 */
public class Util
{
    private final static String CNAME = Util.class.getName();
    
    private final static Logger LOGGER = LoggingUtil.LOGGER;
    
    /** Cache of host names and their resolved IP addresses.  */
    private final static Map<String, String> resolvedHostAddresses = new Hashtable<String, String>();

    private final static Random RANDOM = new Random();
	
    /**
     * create the Base64 encoded string
     * @param data the data to encode
     *
     * @return String Base64 encoded string
     */
    static public String base64_encode(byte[] data)
    {
        return Base64.encode(data);
    }
    
    /**
     * decode the Base64 string
     * @param data the Base64 string to decode
     *
     * @return byte[] decoded data
     */
    static public byte[] base64_decode(String data)
    {
        return Base64.decode(data);
    }

    /**
     * Gets the value for the specified header field
     *
     * @param message
     * @param name
     *
     * @return String The value of the header field or null if the header field was not found
     */
    public static String getHeaderValue(String message, String name)
    {
        String value = null;

        if ((message != null) && (name != null))
        {
            // Matching ignores case, and a colon is added when absent, so "Via" matches "via:".
            name = name.toLowerCase();

            if (!name.endsWith(":"))
            {
                name += ":";
            }

            String messageLines[] = message.split("\r\n");
            for (int i = 0; i < messageLines.length; i++)
            {
                String messageLine = messageLines[i];
                // The first line that contains the name anywhere matches. The value is cut after
                // name.length() characters, which lines up only when the name starts the line.
                if (messageLine.toLowerCase().contains(name))
                {
                    value = messageLine.substring(name.length()).trim();
                    break;
                }
            }
        }

        return value;
    }
    
    /**
     * Gets the value of the modified sdp to be sent to the client
     *
     * @param message, conferenceSDPCredentialsURL
     */
    public static byte[] getModifiedSDP(byte[] message, String conferenceSDPCredentialsURL)
    {
        String line;
        byte[] modifiedSDP = null;

        try
        {
            if(message != null)
            {
                StringBuffer sb = new StringBuffer();
                
                RandomAccessFile sdpFile = null;
                try
                {
                    sdpFile = new RandomAccessFile(conferenceSDPCredentialsURL, "r");
                    while ((line = sdpFile.readLine()) != null)
                    {   
                        sb.append(line).append("\r\n");
                    }
                }
                finally
                {
                    if (sdpFile != null)
                        sdpFile.close();
                }
                
                line = sb.toString().trim();
                // Encoded with the platform default charset.
                modifiedSDP = line.getBytes();
            }
            
        }
        catch (Throwable t)
        {
            LOGGER.logp(Level.FINE, CNAME, "getModifiedSDP", t.toString(), t);
        }
        
        
        return modifiedSDP;
    }

	/**
	 * Keeps digits and skips dots up to the first other character, then pads to at least three
	 * digits. For example, "8.5-b2" gives "85", then "850", so 850. Returns -1 when the value is
	 * missing or unparsable.
	 */
	public static int getMediaServerVersion(Properties properties)
	{
		int mediaServerVersion = -1;
		
		try
		{
			if(properties != null)
			{
				String mediaServerBuildVersion = properties.getProperty("MediaServerBuildVersion");
				if (mediaServerBuildVersion != null)
				{
					StringBuffer sb = new StringBuffer();
					for(int i = 0; i < mediaServerBuildVersion.length(); i++)
					{
						char c = mediaServerBuildVersion.charAt(i);
						if(Character.isDigit(c))
							sb.append(c);
						else if(c != '.')
							break;
					}
					mediaServerBuildVersion = sb.toString();
					// Zeros are appended up to three digits, so "8" gives "800".
					while (mediaServerBuildVersion.length() < 3)
						mediaServerBuildVersion += "0";
					mediaServerVersion = Integer.parseInt(mediaServerBuildVersion);
				}
			}
		}
		catch(Throwable t)
		{
			LOGGER.logp(Level.FINE, CNAME, "getMediaServerVersion", t.toString(), t);
		}

		return mediaServerVersion;
	}

	public static String resolveHostAddress(String hostName)
	{
		// Cache hit returns without a lookup. Failed lookups are not cached, so they are retried
		// on every call.
		String hostAddress = resolvedHostAddresses.get(hostName);
        if (hostAddress == null)
        {
	        long startTime = System.currentTimeMillis();
	        try
	        {
	        	hostAddress =  InetAddress.getByName(hostName).getHostAddress();
	        	resolvedHostAddresses.put(hostName, hostAddress);
	        }
	        catch (UnknownHostException ex)
	        {
	            LOGGER.logp(Level.SEVERE, CNAME, "resolveHostAddress", ex.toString(), ex);
	            // On failure the host name itself is returned in place of an address.
	            hostAddress = hostName; // use host name if resolving fails
	        }
	        if (LOGGER.isLoggable(Level.FINE))
	        {
	        	LOGGER.logp(Level.FINE, CNAME, "resolveHostAddress", new StringBuffer().append("host=").append(hostName).append(" resolved=").append(hostAddress).append(" elapsed time=").append((System.currentTimeMillis() - startTime)).toString());
	        }
        }

		return hostAddress;
	}

    /**
     * Inclusive of both bounds: random(1, 3) gives range 3 and values 1 to 3. It throws when max <
     * min, as range is then not positive.
     */
    public static int random(int min, int max)
    {
    	int range = max + 1 - min;
    	return RANDOM.nextInt(range) + min;
    }
}
