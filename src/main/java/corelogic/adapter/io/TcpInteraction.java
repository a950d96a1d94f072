/*
 * Runs one request/response exchange over a TcpConnection, driven by a TcpProcessor that calls
 * back into send and receive. execute looks up the schema for the transaction code and reads the
 * delimiters, the encoding and, when the connection has no socket yet, the server address from the
 * processor's properties, then runs the processor while holding the connection's lock. send lays
 * out the input fields in the connection's shared buffer, either at fixed widths or separated by
 * column and line delimiters; receive parses the reply in the same two ways into the output
 * DataSet. A socket opened here is dynamic and is closed when the interaction closes.
 */
package corelogic.adapter.io;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.io.ParseUtil;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import corelogic.adapter.AbstractInteraction;
import corelogic.spi.management.BLContextFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class TcpInteraction extends AbstractInteraction 
{
    private String logId = "<TCP:Interaction> ";
    /**
     * Default charset for encoding requests and decoding replies, replaced by the processor's
     * "encoding" property when that is set.
     */
    private String encoding = "EUC-KR";

    private TcpConnection connection;
	/**
	 * Set when execute opened the socket itself; close then closes the socket instead of leaving
	 * it for reuse.
	 */
	private boolean isDynamicConnectionMode = false;
	
	private String delimiterLine = null;
	private String delimiterColumn = null;
	private byte[] delimiterLineBytes = null;
	private byte[] delimiterColumnBytes = null;

	TcpInteraction(TcpConnection conn) {
        connection = conn;
        logId += conn.getId() + " ";
    }
    
	void init() throws IOException {
	}
	
	@Override
	public void close() throws ResourceException {
		if (isDynamicConnectionMode) {
			connection.closeSocket(true);
		}
	}

	/**
	 * Turns the two-character escape text backslash-n, backslash-t or backslash-r from a property
	 * into the real control character; any other value is kept as given.
	 */
	private String transform(String val) {
		if ("\\n".equals(val)) {
			return "\n";
		} else if ("\\t".equals(val)) {
			return "\t";
		} else if ("\\r".equals(val)) {
			return "\r";
		} else {
			return val;
		}
	}
	
    @Override
    protected void execute( String tr, DataSet input, DataSet output, IOSchema schema ) 
        throws ResourceException
    {
        // The schema is looked up by transaction code; the schema parameter is not used.
        IOSchema ioSchema = BLContextFactory.getInstance().getIOSchema(tr);
        
        input.setIOSchema(ioSchema, 0);

        TcpProcessor processor = (TcpProcessor) ioSchema.createProcessor();
        
        delimiterLine = processor.getProperty("delimiter.line");
        delimiterColumn = processor.getProperty("delimiter.column");
        
        if (StringUtil.hasText(delimiterLine)) {
			delimiterLine = transform(delimiterLine);
			delimiterLineBytes = delimiterLine.getBytes();
        }
        
        if (StringUtil.hasText(delimiterColumn)) {
			delimiterColumn = transform(delimiterColumn);
			delimiterColumnBytes = delimiterColumn.getBytes();
        }
        
        if (!connection.isInitialize()) {
        	isDynamicConnectionMode = true;
        	
        	String ip = processor.getProperty("server.ip");
        	String port = processor.getProperty("server.port");
        	// A "server" input value overrides the properties: "host:port" replaces both, a single
        	// item replaces only the IP, and any other count of items keeps the property values.
        	String serverUrl = input.getText("server");
        	String[] serverUrlItems = StringUtil.split(serverUrl, ":");
        	if (serverUrlItems.length == 1) {
        		ip = serverUrlItems[0];
        	} else if (serverUrlItems.length == 2) {
        		ip = serverUrlItems[0];
	        	port = serverUrlItems[1];
        	}
	    	InetSocketAddress addr = new InetSocketAddress(ip, Integer.parseInt(port));
	    	try {
	    		connection.connect(addr);
	    		Logger.dummy.println(logId + "connect " + ip + ":" + port);
	    	} catch (IOException ioe) {
	    		throw new ResourceException(ioe);
	    	}
        }
        
        // 출력전문에 스키마 셋팅
        if ( output.getIOSchema() == null )
            output.setIOSchema(ioSchema, 1);
        
        processor.setDataSetConnection(connection);
        processor.setInteraction(this);
        
        String enc = processor.getProperty("encoding");
        if (StringUtil.hasText(enc)) {
        	encoding = enc;
        }
        
        try {
        	// Locks the connection for the whole exchange, because send and receive share its
        	// single buffer.
        	synchronized (connection) {
        		processor.execute( input, output );
			}
        } catch (ResourceException re) {
            throw re;
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new ResourceException( e );
        }
    }

    void send(IOSchema schema, DataSet input) throws IOException {
    	ByteBuffer buf = connection.getByteBuffer();
        
        buf.limit(buf.capacity());
        buf.clear();
        
        byte[] result = null;
        
        int fieldSeq;
        
        // sp is the next write offset; each field is placed at sp, and sp then advances by the
        // field size plus any delimiter.
        int sp = 0;
        Block[] blocks = schema.getInputBlocks();
        for (Block block: blocks) {
        	Field[] fields = block.getFields();
        	fieldSeq = 0;
        	for (Field f: fields) {
        		fieldSeq++;
        		int size = f.getSize();

				switch (f.getType()) {
					// Type 30 fields are written as integers in size bytes; every other type is
					// written as text.
					case 30:
						int intVal = input.getInt(f.getName());
						result = ParseUtil.transIntToBytes(intVal, size);
						break;
					default:
						String val = input.getText(f.getName());
						// A field with size below 1 is variable length: it takes the encoded bytes
						// of the value, and sp advances by their count.
						if (size < 1 && val != null) {
							result = val.getBytes(encoding);
							size = result.length;
						} else {
							result = ParseUtil.transStringToBytes(val, size, 1000, (byte) 0x00, encoding);
						}
						break;
				}
				
				buf.position(sp);
        		buf.put(result);
        		sp += size;
        		
        		// After the last field of a block the line delimiter follows, and between fields
        		// the column delimiter. Example with sizes 4 and 6, "," and "\n": bytes 0-3, a
        		// comma at 4, bytes 5-10, and a newline at 11, so sp is 12.
        		if (fieldSeq == fields.length) {
        			if (delimiterLineBytes != null) {
                		buf.put(delimiterLineBytes);
                		sp += delimiterLineBytes.length;
        			}
        		} else {
        			if (delimiterColumnBytes != null) {
        				buf.put(delimiterColumnBytes);
        				sp += delimiterColumnBytes.length;
        			}
        		}
        	}
        }
        
        // Flip sets the limit to the bytes written, so only the assembled request is sent.
        buf.flip();
        connection.send(buf);
    }
    
    void receive(IOSchema schema, DataSet output) throws IOException {
    	ByteBuffer buf = connection.getByteBuffer();
        buf.clear();
        
        Field[] fields = schema.getOutputFieldArray();
        
        // Delimited mode: the reply is read as text and split into lines and then columns.
        if (delimiterLineBytes != null) {
            buf.limit(buf.capacity());
            // A reply may come in several segments: read until it ends with the line delimiter,
            // the buffer is full or the server closes the connection.
            while (buf.hasRemaining() && !endsWith(buf, delimiterLineBytes)) {
            	if (connection.receive(buf) < 0) break;
            }
            // A position of 0 means the peer closed before sending anything.
            int readSize = buf.position();
            if (readSize == 0) throw new EOFException(logId + "connection closed");
            byte[] tmp = new byte[readSize];
            buf.flip();
            buf.get(tmp);
            String readTxt = new String(tmp, encoding);
            String[] lines = StringUtil.split(readTxt, delimiterLine);
            for (String line : lines) {
            	String[] columns = StringUtil.split(line, delimiterColumn);
	            // Column c fills output field c; columns or fields beyond the shorter of the two
	            // are ignored, and each line adds another value under each field name.
	            for (int c=0; c < fields.length && c < columns.length; c++) {
	            	output.add(fields[c].getName(), columns[c]);
	            }
            }
        } else {
        	// Fixed-width mode: the expected reply length is the sum of the output field sizes,
        	// and reading stops only when exactly that many bytes have arrived.
        	int totalSize = 0;
            for (Field f : fields) {
            	totalSize += f.getSize();
            }
            
            // A total above the 8000-byte capacity makes limit throw IllegalArgumentException.
            buf.limit(totalSize);
            while (buf.hasRemaining()) {
            	if (connection.receive(buf) < 0) throw new EOFException(logId + "connection closed");
            }
            buf.flip();
           
            Block[] blocks = schema.getOutputBlocks();
            for (Block b : blocks) {
            	fields = b.getFields();
            	for (Field f : fields) {
            		Object val = null;
            		int size = f.getSize();
                    byte[] tmp = new byte[size];
                    buf.get(tmp);
                    
            		switch (f.getType()) {
            			default:
            				// Every field is decoded as trimmed text, whatever its type.
            				val = new String(tmp, encoding).trim();
                    		output.add(f.getName(), val);
            				break;
            		}
            	}
            }
        }
    }

	/**
	 * Checks, using absolute gets that leave the position unchanged, whether the bytes just before
	 * the position equal end. Example: at position 12 with a one-byte delimiter, only index 11 is
	 * compared.
	 */
	private static boolean endsWith(ByteBuffer buf, byte[] end) {
		int p = buf.position() - end.length;
		if (p < 0) return false;
		for (int i = 0; i < end.length; i++) {
			if (buf.get(p + i) != end[i]) return false;
		}
		return true;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

}
