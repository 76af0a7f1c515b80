/*
 * Sends one XML request to a remote server over a new TCP connection for each call and returns the
 * parsed XML reply as a SimplePropertyTree. Each request string goes out as a 4-byte little-endian
 * length followed by its UTF-8 bytes. DoWithBinary also writes raw bytes with no length prefix
 * right after the XML. The reply uses the same length-prefixed framing and is read by GetXml. The
 * static address and port are shared by every caller, and each failure is printed and ends in a
 * null result rather than an exception.
 */
package veltato.networkutils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParserException;

public class FrgServerRequest 
{
    /**
     * Read each time a request opens its socket, so a change applies to the next request but not
     * to one already connected; volatile lets a change made on one thread be seen by requests on
     * others.
     */
    public static volatile String address = "server.example";
    public static volatile Integer port = 45401;
    
    // Sends a little-endian 4-byte length prefix followed by the UTF-8 bytes
    private static void SendXml(String xml, DataOutputStream output)
    {
	try
	{
	    byte[] sbs = xml.getBytes("UTF8");
			
            // Example: a 300-byte payload (0x12C) gives the prefix bytes 2C 01 00 00.
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);

            lengthBuffer.putInt(sbs.length);
            byte[] res = lengthBuffer.array();

	    output.write( res );
	    output.write( sbs );
	}
	catch (java.io.UnsupportedEncodingException e) 
	{
            e.printStackTrace();
        }
	catch (IOException e) 
	{
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the bytes as they are, with no length, and swallows write errors, so the caller goes
     * on to wait for a reply either way.
     */
    private static void SendBinary(byte[] sbs, DataOutputStream output)
    {
	try
	{		
	    output.write( sbs );
	}
	catch (java.io.UnsupportedEncodingException e) 
	{
            e.printStackTrace();
        }
	catch (IOException e) 
	{
            e.printStackTrace();
        }
    }
    
    // Reads a little-endian 4-byte length prefix, then the UTF-8 payload
    private static String GetXml( DataInputStream is )
    {
	int bufferSize = 1024;

	byte[] buf = new byte[bufferSize];
    	int rsz = 0;
	int curSize = 0;
    	ByteArrayBuffer baf = new ByteArrayBuffer(0);
	try
	{
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    // Blocks until all four prefix bytes arrive, or throws EOFException if the stream ends
	    // first.
	    is.readFully(lengthBuffer.array(), 0, 4);
            
	    // The int view keeps the buffer's little-endian order, so the prefix decodes the same way
	    // SendXml encodes it; a zero or negative length skips the loop and yields an empty string.
	    Integer inputStrLen = lengthBuffer.asIntBuffer().get(0);
			
	    while (curSize < inputStrLen)
	    {
    	        rsz = is.read(buf, 0, buf.length);

    	        // read returns -1 at end of stream; turning that into EOFException sends it to the
    	        // catch below, which drops the partial data.
    	        if (rsz < 0)
					throw new EOFException();
    	        baf.append(buf, 0, rsz);
    	        curSize += rsz;		    	   
	    }
	}
	catch (IOException e) 
	{
    		e.printStackTrace();
    		// A reply cut short is no reply.
    		baf.clear();
	}			

	String inputLine = null;

	try {
    		// After a failed read the buffer is empty, so the result is an empty string rather
    		// than null.
    		inputLine = new String( baf.toByteArray(), "UTF-8");
    		
	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
	}
	    	
	return inputLine;
    }
      
	
    public static SimplePropertyTree Do( String request )
    {
	Socket MyClient = null;
	DataOutputStream os = null;
	DataInputStream is = null;

	SimplePropertyTree sp = null;
	try 
	{
    		// Opens a fresh blocking connection; nothing is pooled or reused between calls.
    		MyClient = new Socket( address, port );
    		os = new DataOutputStream( MyClient.getOutputStream() );
    		is = new DataInputStream( MyClient.getInputStream() );			

            SendXml(request, os);
            
            String ret = GetXml(is);
            // Turns the reply back into bytes because SimplePropertyTree.parse reads from a
            // stream.
            InputStream isStream = new ByteArrayInputStream(ret.getBytes("UTF-8"));
     
            try {
                sp = SimplePropertyTree.parse(isStream);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }			
            
	} catch (UnknownHostException e) {
	   	e.printStackTrace();
	} catch (IOException e) {
    		// Connection and I/O failures are only logged, so sp stays null.
    		System.out.println(e);
	} finally 
	{
    	// Closing the socket also closes its streams, so the two closes that follow find them
    	// already closed.
    	if( MyClient != null )
	    {
        	try {
				MyClient.close();
			} catch (IOException e1) 
			{
				e1.printStackTrace();
			}
	    	}
    	if( os != null )
	    {
    		try 
            {
        		os.close();
    		} catch (IOException e1) 
            {
			e1.printStackTrace();
			}
	    }
    	if( is != null )
	    {
        	try {
				is.close();
			} catch (IOException e1) 
			{
				e1.printStackTrace();
			}
	    }
	}
		
	// Null when connecting, sending, receiving or parsing failed.
	return sp;
    }
    
    /**
     * Works like Do but sends binaryArray on the same connection after the XML and before reading
     * the reply.
     */
    public static SimplePropertyTree DoWithBinary( String request, byte[] binaryArray )
    {
    	Socket MyClient = null;
    	DataOutputStream os = null;
    	DataInputStream is = null;

    	SimplePropertyTree sp = null;
    	try 
    	{
    		MyClient = new Socket( address, port );
    		os = new DataOutputStream( MyClient.getOutputStream() );
    		is = new DataInputStream( MyClient.getInputStream() );			
    		
    		SendXml(request, os);
    		SendBinary(binaryArray, os);
    		
            String ret = GetXml(is);
            InputStream isStream = new ByteArrayInputStream(ret.getBytes("UTF-8"));
     
            try {
                sp = SimplePropertyTree.parse(isStream);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }			
    		
    	} catch (UnknownHostException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		System.out.println(e);
    	} finally 
    	{
        	if( MyClient != null )
    	    {
	        	try {
    				MyClient.close();
    			} catch (IOException e1) 
    			{
    				e1.printStackTrace();
    			}
    	    }
    		
        	if( os != null )
    	    {
        		try 
                {
            		os.close();
        		} catch (IOException e1) 
                {
    			e1.printStackTrace();
    			}
    	    }
        	
        	if( is != null )
    	    {
	        	try {
    				is.close();
    			} catch (IOException e1) 
    			{
    				e1.printStackTrace();
    			}
    	    }
    	}

    	return sp;
    }
	
    
}
