/*
 * Reads a file into an output DataSet, or appends an input DataSet to a file, depending on the
 * resolved properties. executeAll gathers its settings through getProperty, which looks first at
 * the input DataSet's properties, then its text values, then the processor's own properties, with
 * adapter properties as a further fallback. It then builds the path with getFullFileName, which
 * rejects paths outside the base directory, and hands off to executeAllForWrite, readLengthMode or
 * readTextMode. setAdapterProperties, or setAttribute with "adapter-properties", must run before
 * executeAll, because adapterProperties is dereferenced when the mode is chosen and when the path
 * is built.
 */
package corelogic.adapter.file;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.io.ParseUtil;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Scanner;

/**
 * Adapter단위에서 위임받는 Processor구현체.<br/>
 * 파일을 텍스트(구분자) 모드 또는 길이 모드로 읽거나 쓴다.
 */
public class SmartFileProcessor extends Processor implements ProcessProperties {

	/**
	 * Adapter-level defaults for mode, delimiters, root directory and number format, read by
	 * several methods during executeAll.
	 */
	private AdapterProperties adapterProperties; 


	private String direction = null;
	/**
	 * setProperty sets this to -1 when direction is "reverse"; otherwise it stays 1.
	 */
	private long directionVal = 1;
	/** 필드 구분자. */
	private String delimiter;
	/** 레코드 구분자. */
	private String lineDelimiter;
	/** 어댑터 프로퍼티의 레코드 구분자 바이트. */
	private byte[] lineDelim;
	
	/** 읽기/쓰기모드일때 파일이름. */
	private String filename;
	/** 읽기모드일때 읽기 시작할 행 순번(첫 행:0). */
	private int startRow = 0;
	/** 읽기모드일때 입력받을 최대 행 수. */
	private int maxRow = Integer.MAX_VALUE;
	/**
	 * 읽기모드일때 선택할 행 수. (0 이상일 경우 적용)
	 */
	private int selectRowNum = -1;
	/**
	 * 길이 모드일때 파일의 맨 처음에서 건너뛸 바이트 길이.
	 */
	private int skipByteLength = 0;

	/** 읽기/쓰기모드일때 파일 캐릭터셋. */
	private String fileEncoding;

	/** 에러나면 이 로우 무시한다. */
	private boolean skipReadLineError = false;
	/** 텍스트 모드에서 행을 나눌 때 StringUtil.split에 넘기는 텍스트. */
	private String skipBlockText;

	/** 길이 모드에서 숫자 필드를 텍스트로 읽을지 여부. */
	private boolean isNumberTextType = true;
	
	/**
	 * executeAll sets this to true when the runtime class is a subclass; each selected row is then
	 * also collected into its own DataSet and passed to readOneRowDataSet.
	 */
	private boolean readOneRowDataSetCall = false;


	/**
	 * 생성자.
	 */
	public SmartFileProcessor() {
		super();
	}

	/**
	 * A name that does not begin with '/' is appended to the adapter root directory; a name that
	 * begins with '/' is appended to the WEB_DOCUMENT_ROOT attribute. Joining is plain
	 * concatenation, so root "in/" and "a.txt" give "in/a.txt", while root "in" gives "ina.txt".
	 */
	public String getFullFileName(String filename) {
		String fileFullPath = filename;
		String baseDir;
		boolean baseIsDirectory;
		if (filename.indexOf('/') != 0) {
			baseDir = String.valueOf(adapterProperties
					.getRootDirectory());
			fileFullPath = baseDir
					+ filename;
			// When the root ends with a separator or is empty, it is a directory boundary;
			// otherwise the file name extends the root's last segment, and containment is checked
			// against that bare prefix.
			baseIsDirectory = baseDir.length() == 0 || baseDir.endsWith("/")
					|| baseDir.endsWith(File.separator);
		} else {
			// String.valueOf turns a null attribute into the text "null".
			baseDir = String.valueOf(CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT"));
			fileFullPath = baseDir 
					+ fileFullPath;
			baseIsDirectory = true;
		}
		// Throws IllegalArgumentException when the combined path resolves outside baseDir.
		checkInsideBase(baseDir, fileFullPath, baseIsDirectory);

		return fileFullPath;
	}

	/**
	 * Both paths are canonicalised, so "..", "." and symbolic links are resolved before the prefix
	 * test; for example, "x/../../y" under base "/srv/in/" resolves above the base and is
	 * rejected. Any IOException during resolution is also turned into IllegalArgumentException.
	 */
	private static void checkInsideBase(String baseDir, String fullPath, boolean baseIsDirectory) {
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			String path = new File(fullPath).getCanonicalPath();
			// A path equal to the base itself is accepted.
			if (path.equals(basePath))
				return;
			// Appending the separator stops a sibling such as "/srv/inx/f" from matching base
			// "/srv/in" through a plain prefix test.
			if (baseIsDirectory && !basePath.endsWith(File.separator))
				basePath += File.separator;
			if (!path.startsWith(basePath))
				throw new IllegalArgumentException("invalid file name: " + fullPath);
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid file name: " + fullPath, e);
		}
	}

	/**
	 * 파일을 읽어서 {@link fenlevex.data.schema.IOSchema outputSchema}
	 * 의 포맷으로 fields를 파싱하여 결과를 output셋에 추가하거나,
	 * 쓰기모드이면 입력 데이터셋을 파일에 기록한다.
	 * 
	 * @param input
	 *            입력 데이터셋.
	 * @param output
	 *            출력 데이터셋.
	 * @param isSetOutput
	 *            true이면 읽은 값을 output데이터셋에 쌓는다.
	 * @see fenlevex.data.schema.IOSchema
	 */
	protected void executeAll(DataSet input, DataSet output,
			boolean isSetOutput) throws Exception {
		// Both mode checks fall back to the adapter properties, so adapterProperties must already
		// be set here.
		boolean isWriteMode = isWriteMode(input);
		boolean isLengthMode = isLengthMode(input);
		this.lineDelimiter = getLineDelimiter(input);
		// An empty line delimiter falls back to the system line separator. Otherwise, escapes
		// written as backslash plus a letter become control characters, so "\r\n" typed as four
		// characters becomes CR LF.
		if (!StringUtil.hasLength(lineDelimiter)) 
			lineDelimiter = System.getProperty("line.separator");
		else {
			this.lineDelimiter = StringUtil.replaceStr(lineDelimiter, "\\n", "\n");
			this.lineDelimiter = StringUtil.replaceStr(lineDelimiter, "\\r", "\r");
			this.lineDelimiter = StringUtil.replaceStr(lineDelimiter, "\\t", "\t");
		}
		
		this.filename = getProperty(input, "fileName");
		this.direction = getProperty(input, "direction");
		this.fileEncoding = getProperty(input, "fileEncoding");
		// Without an explicit encoding, the JVM default file.encoding is used.
		if (!StringUtil.hasText(fileEncoding))
			fileEncoding = System.getProperty("file.encoding");
		// The "delim" value replaces the adapter's or "delimiter" property's delimiter only when given.
		if (getProperty(input,"delim") != null) this.delimiter=getProperty(input,"delim");
		// dbms.max_row is read only from the input properties; a non-numeric value throws
		// NumberFormatException here.
		if (input.getProperty("dbms.max_row") != null)
			maxRow = Integer.parseInt(input
					.getProperty("dbms.max_row"));

		//fullpath
		String fileFullPath = getFullFileName(filename);
		Logger.debug.println("<SmartFileProcessor> file:"+fileFullPath+"["+fileEncoding+"]");

		File f = new File(fileFullPath);
		// Write mode creates a missing file itself (executeAllForWrite).
		if (!f.exists() && !isWriteMode)
			throw new FileNotFoundException(fileFullPath);

		// Only subclasses get per-row callbacks.
		if(this.getClass()!=SmartFileProcessor.class)
			readOneRowDataSetCall = true;
		
		if (isWriteMode)
			executeAllForWrite(input, f);
		else {
			// These read-only settings are parsed only in read mode. getPropertyInt returns the
			// default for values that are missing or not numbers.
			this.startRow = getPropertyInt(input, "start-row", 0);
			this.skipByteLength = getPropertyInt(input, "skipByteLength", 0);
			this.selectRowNum = getPropertyInt(input, "select-rownum", -1); //특정 row만 가져옴 
			// parseBoolean yields false for null or for any text other than "true" (case ignored).
			this.skipReadLineError = Boolean.parseBoolean(getProperty(input,
					"skipReadLineError"));
			this.skipBlockText = getProperty(input, "skipBlockText");

			if (isLengthMode)
				readLengthMode(input, output, f, isSetOutput);
			else
				readTextMode(input, output, f, isSetOutput);
		}
		
	}
	
	/**
	 * The two-argument form always stores the values that are read into output.
	 */
	@Override
	protected void executeAll(DataSet input,DataSet output) throws Exception {
		this.executeAll(input, output, true);	
	}



	/**
	 * 읽기모드(구분자).
	 * 
	 * @param input
	 * @param output
	 * @param f
	 */
	protected void readTextMode(DataSet input, DataSet output,File f, boolean isSetOutput) 
	throws Exception {
		// Text mode takes its field layout from the first output block of the input schema.
		IOSchema bodySchema = input.getIOSchema();
		Block[] blocks = bodySchema.getOutputBlocks();
		Field[] fields = blocks[0].getFields();

		TextReader reader = null;

		try {
			// A line delimiter containing "\n" uses BufferedReader.readLine, which splits on \n,
			// \r or \r\n whatever the exact delimiter is; other delimiters go to Scanner, which
			// treats them as a regular expression.
			if(lineDelimiter.indexOf("\n")>=0)
				reader = new  TextReader(new BufferedReader(new InputStreamReader(new FileInputStream(f), fileEncoding)));
			else
				reader = new TextReader(new Scanner(f, fileEncoding), this.lineDelimiter);
			// With selectRowNum at 0 or more, endRow is the exclusive upper bound on seq; for
			// example, startRow 2 and selectRowNum 3 select seq 2, 3 and 4.
			int endRow = selectRowNum + startRow;
			String line;
			int seq = 0; // 읽은 행 순번
			int idx = 0; // 실제 선택한 개수
			int p = 0; // 실제 파일 줄수
			while (reader.next()) {
				try {
					line = reader.readLine();
					boolean isBoundary = (selectRowNum < 0 || seq < endRow);
					if (seq >= startRow && isBoundary) {
						DataSet tmp = null;
						if(this.readOneRowDataSetCall)
							tmp = new DataSet();
						int startFieldIdx = 0;
						// A first field with a positive size is cut off as a fixed-width prefix
						// before splitting. For example, size 3 on "ABC1,2" yields "ABC", and then
						// "1" and "2" go to fields 1 and 2.
						int firstFieldSize = fields[0].getSize();
						if (firstFieldSize > 0) {
							String val = line.substring(0, firstFieldSize);
							line = line.substring(firstFieldSize);
							if(isSetOutput)
								output.add(fields[startFieldIdx].getName(),val);
							if(tmp != null ) tmp.add(fields[startFieldIdx].getName(),val);
							startFieldIdx++;
						}
						String[] data = StringUtil.split(line, delimiter,skipBlockText);
						// More split values than schema fields raises
						// ArrayIndexOutOfBoundsException, which the handler below reports with the
						// line number.
						for (int j = 0; j < data.length; j++) {
							if (data[j].length() >= 0) { // 빈 값도 포함
								if(isSetOutput) 
									output.add(fields[startFieldIdx].getName(),data[j]);
								if(tmp != null ) tmp.put(fields[startFieldIdx].getName(),data[j]);
								startFieldIdx++;
							}
						}
						// idx is the zero-based count of rows selected so far.
						if(tmp != null) readOneRowDataSet(idx, tmp, output);
						idx++;
					}

					// idx counts selected rows; the loop stops once it reaches maxRow.
					if (maxRow <= idx) 
						isBoundary = false;
					
					if (!isBoundary) 
						break;
					
				} catch (ArrayIndexOutOfBoundsException aoe) {
					// p + 1 is the one-based physical line. When errors are skipped, values
					// already added to output from the failing row stay there.
					if (!skipReadLineError) 
						throw new ArrayIndexOutOfBoundsException((p + 1)
								+ "line parse error. check fields count");
					
				} catch (Exception e) {
					if (!skipReadLineError)
						throw new Exception((p + 1) + "line parse error ", e);
				}
				// The counters also advance after a skipped error row, so later rows keep their
				// true positions.
				seq++;
				p++;
			}
		} finally {
			// Closes whichever underlying reader TextReader wraps.
			if (reader != null)	reader.close();
		}
	}

	/**
	 * 읽기모드(길이지정).
	 * 
	 * @param input
	 * @param output
	 * @param file
	 * @param isSetOutput
	 */
	protected void readLengthMode(DataSet input, DataSet output, File file,
			boolean isSetOutput) throws Exception {
		// Length mode takes its layout from the output schema's first output block, unlike text
		// mode.
		Block block = output.getIOSchema().getOutputBlocks()[0];

		Field[] fields = block.getFields();
		// Record size is the sum of the field sizes plus the line delimiter length. For example,
		// fields of 10 and 5 bytes with CR LF give 17 bytes, and the buffer holds ten records.
		int lineFeedMarkSize = lineDelimiter.length();
		int lineSize = block.getTotalFieldSize() + lineFeedMarkSize;
		ByteBuffer bb = ByteBuffer.allocateDirect(lineSize * 10);
		FileInputStream f = new FileInputStream(file);
		FileChannel ch = f.getChannel();
		try {
			
			// 파일 앞부분을 skipByteLength 만큼 건너뜀
			if (this.skipByteLength > 0) {
				bb.limit(this.skipByteLength);
				ch.read(bb);
				bb.clear();
			}
			
			// Rows before startRow are skipped by reading one record length at a time.
			if(startRow>0) {
				for(int i=0;i<startRow;i++) {
					bb.limit(lineSize);
					ch.read(bb);
					bb.clear();
				}
			}
			
			// seq counts from 0 after the skipped rows, so selectRowNum alone bounds it.
			int endRow = selectRowNum;
			int readSize = 0;
			int seq = 0;
			int rowCnt = 0;
			while ((readSize = ch.read(bb)) > 0) {
				bb.flip();
				int parseSize = 0;
				try {
					while (readSize > parseSize) {
						boolean isBoundary = (selectRowNum < 0 || seq < endRow);
			
						// Reaching maxRow ends the read through the return below.
						if (maxRow <= rowCnt) 
							isBoundary = false;
						
						if (isBoundary) {
							
							DataSet tmpDs = null;
							if(this.readOneRowDataSetCall)
								tmpDs = new DataSet();

							// 데이터 생성한다.
							for (Field fd : fields) {
								// parseSize tracks the bytes consumed in this chunk; the outer
								// loop stops once it reaches readSize.
								parseSize += fd.getSize();
								byte[] tmp = new byte[fd.getSize()];
								bb.get(tmp);
								
								Object val = null;
								try {
									switch (fd.getType()) {
									case 30: // int
										// With isNumberTextType (true by default), numeric fields
										// are parsed from text in the default charset; otherwise
										// ParseUtil decodes the raw bytes.
										if (isNumberTextType)
											val = Integer.parseInt(new String(tmp));
										else
											val = ParseUtil.transBytesToInt(tmp, 0, fd.getSize());
										break;
									case 40: // long
										if (isNumberTextType)
											val = Long.parseLong(new String(tmp));
										else
											val = ParseUtil.transBytesToLong(tmp, 0, fd.getSize());
										break;
									default:
										 val = new String(tmp, fileEncoding);
									}
								} catch (NumberFormatException nfe) {
									// Text that is not a number becomes 0; for example, "  12"
									// padded with spaces fails Integer.parseInt and yields 0.
									val = 0; // 숫자 아닌거면..
								}
								
								if(isSetOutput)
									output.add(fd.getName(),val);
								if(tmpDs != null) tmpDs.add(fd.getName(), val);
							} // end for
							
							if(tmpDs !=null) readOneRowDataSet(seq, tmpDs, output);

							rowCnt++;
						}

						// Returning from inside the try still closes the stream in the finally
						// block.
						if (!isBoundary) 
							return;

						seq++;
						// The line delimiter bytes are skipped after each record; parsing of the
						// chunk stops when too few bytes remain.
						if (bb.remaining() < lineFeedMarkSize) break;
						bb.position(bb.position() + lineFeedMarkSize); // 줄바꿈skip
						if (bb.remaining() <= 0) break;
					} // end while
				} catch (BufferUnderflowException bufe) {
					// 버퍼에 남은 데이터가 한 행보다 짧으면 다음 블록을 읽는다.
				}
				// Resets the buffer so that the next channel read fills it from the start.
				bb.clear();
			}// end while
		} finally {
			StreamUtil.closeStream(f);
		}
	}



	/**
	 * 입력 프로퍼티 -> 입력 텍스트 -> 프로세스 프로퍼티 순으로 값을 찾는다.
	 * 
	 * @param input
	 * @param key
	 * @return
	 */
	private String getProperty(DataSet input, String key) {
		// dataset property
		String val = input.getProperty(key);
		// A property that is present wins even when it is empty; a text value counts only when it
		// is non-empty; otherwise the processor property is used.
		if (val != null) return val;

		// dataset text
		val = input.getText(key);
		if (val != null && val.length() > 0)
			return val;
		else // adapter property
			return getProperty(key);
	}

	/**
	 * @param input
	 * @param key
	 * @param defaultVal
	 * @return
	 */
	private int getPropertyInt(DataSet input, String key, int defaultVal) {
		int result = defaultVal;
		String val = this.getProperty(input , key);
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so a missing key
			// also returns defaultVal.
			result = Integer.parseInt(val);
		} catch (NumberFormatException e) {} // nothing..
		return result;
	}

	/**
	 * 입력 데이터셋을 파일의 끝에 기록한다.
	 * 
	 * @param input
	 *            입력 데이터셋.
	 * @param f
	 *            기록할 파일.
	 */
	private void executeAllForWrite(DataSet input, File f) throws Exception
	{
		// Deletion happens only for the exact value "true"; a failed delete is only logged.
		if("true".equals(getProperty(input,"deleteBeforeWrite"))) {
			if(!f.delete()) Logger.err.println("파일 삭제 실패." + f.getName());
		}
		if(!f.exists()) {
			// A failed creation is only logged, and writing still proceeds.
			if(!f.createNewFile()) Logger.err.println("파일 생성 실패." + f.getName());
		}
		// fields info
		IOSchema bodySchema = input.getIOSchema();
		Block[] blocks = bodySchema.getInputBlocks();
		Block b = blocks[0];
		Field[] fields = b.getFields();
		
		// The row count comes from the number of values in the first field.
		int maxCount = input.getCount(fields[0].getName());

		
		// 파일의 가장 끝에 내용 입력. 여러번 내용이 쓰이도록(1,2,3) 처리한다.
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		
		try {
		
			// Seeking to the end and writing through the same file descriptor appends, so repeated
			// calls add records after the existing content.
			raf = new RandomAccessFile(f,"rw");
			raf.seek(raf.length());
			fos = new FileOutputStream(raf.getFD());
			bos =  new BufferedOutputStream(fos);
			int filedLength = fields.length;
			boolean isLengthMode = this.isLengthMode(input);   
			// The number format for writing comes only from the adapter properties.
			boolean isTextNumber = this.adapterProperties.isTextNumber();
			
			byte[] delimBytes = delimiter.getBytes(fileEncoding);
			byte[] lineDelimBytes = lineDelimiter.getBytes(fileEncoding);
			
			Logger.debug.println("SmartFileProcessor Write [isLengthMode:"+isLengthMode+"] [isTextNumber:"+isTextNumber+"]"
					+ " [delimiter:"+delimiter+"] [lineDelimiter:"+lineDelimiter+"]"
					);
			
			for (int i = 0; i < maxCount; i++) {
				for (int j = 0; j < filedLength; j++) {
					
					Field fld = fields[j];
					int type = fld.getType();
					
					String keyName = fld.getName();
					if (isLengthMode) {

						String d ;
						int fieldSize = fld.getSize();

						// Types 30 and 50 are written as int and types 40 and 60 as long. Text
						// numbers are padded with StringUtil.fillZero to the field size; otherwise
						// ParseUtil encodes them as binary.
						switch (type) {
						case 30:
						case 50:
							if (isTextNumber) {
								int v = input.getInt(keyName, i);
								d = StringUtil.fillZero(String.valueOf(v), fieldSize);
								bos.write(d.getBytes());
							} else {
								byte[] data = ParseUtil.transIntToBytes(input.getInt(keyName, i),fieldSize);
								bos.write(data);
							}
							break; 
						case 40:
						case 60:
							if (isTextNumber) {
								long v = input.getLong(keyName, i);
								d = StringUtil.fillZero(String.valueOf(v), fieldSize);
								bos.write(d.getBytes());
							} else {
								byte[] data = ParseUtil.transLongToBytes(input.getLong(keyName, i),fieldSize);
								bos.write(data);
							}
							break;
						default:	// string..
							// Strings are fitted to fieldSize by ParseUtil, padded with spaces and
							// encoded in fileEncoding.
							byte[] data = ParseUtil.transStringToBytes(input.get(keyName, i).toString(), fieldSize, 1000, (byte)' ', fileEncoding);
							bos.write(data);
						}

					}
					else {
						// In delimited output, both number branches write decimal digits in the
						// default charset, while strings use fileEncoding.
						switch (type) {
						case 30:
						case 50:
							if (isTextNumber) {
								int v = input.getInt(keyName, i);
								bos.write(String.valueOf(v).getBytes());
							} else {
								int v = input.getInt(keyName, i);
								bos.write(String.valueOf(v).getBytes());
							}
							break;
						case 40:
						case 60:
							if (isTextNumber) {
								long v = input.getLong(keyName, i);
								bos.write(String.valueOf(v).getBytes());
							} else {
								long v = input.getLong(keyName, i);
								bos.write(String.valueOf(v).getBytes());
							}
							break;
						default:
							bos.write(input.get(keyName, i).toString().getBytes(fileEncoding));
						}

						// The delimiter goes between fields, never after the last one.
						if (j + 1 != filedLength) 							
							bos.write(delimBytes);
					}
				}
				// 한레코드 다기록후 라인 변경문자 기록
				bos.write(lineDelimBytes);
				
			} // end for on Dataset row
			// Flushes buffered bytes before the streams and the RandomAccessFile are closed.
			bos.flush();
		} finally {
			StreamUtil.closeStream(bos);
			StreamUtil.closeStream(fos);
			
			if(raf!=null) raf.close();
		}
		
		
	}

	/**
	 * {@link ProcessProperties ProcessProperties}속성들을 설정한다.
	 * 
	 * @see ProcessProperties#setProperty(String, String)
	 */
	@Override
	public void setProperty(String key, String value) {
		// Every key is stored in the process properties; "direction" and "delimiter" are also
		// cached in fields.
		getProcessProperties().setProperty(key, value);
		if ("direction".equals(key)) {
			if ("reverse".equals(value))
				this.directionVal = -1;
		} else if ("delimiter".equals(key)) {
			this.delimiter = value;
		}
	}

	/**
	 * @param properties
	 */
	public void setAdapterProperties(AdapterProperties properties) {
		this.adapterProperties = properties;
		
		
		// Replaces any delimiter set earlier through setProperty, so the call order matters; a
		// "delim" value given at run time still overrides both.
		this.delimiter = properties.getDelimiter();
		this.lineDelim = this.adapterProperties.getLineDelimiter().getBytes();
	} // end setAdapterProperties()

	/**
	 * "adapter-properties" 속성이면 어댑터 프로퍼티로도 설정한다.
	 */
	@Override
	public void setAttribute(String key, Object value) {

		// A value that is not an AdapterProperties throws ClassCastException before the parent
		// sees the key.
		if ("adapter-properties".equals(key)) {
			AdapterProperties props = (AdapterProperties) value;
			this.setAdapterProperties(props);
		}
		// 부모 속성을 적용한다.
		super.setAttribute(key, value);
	}

	/**
	 * 입력 값 또는 어댑터 프로퍼티가 쓰기모드인지 확인한다.
	 * 
	 * @param input
	 * @return
	 */
	private boolean isWriteMode(DataSet input) {
		// Write mode applies when readWrite is "write" or the adapter is configured for writing.
		String readWrite = this.getProperty(input, "readWrite");
		if (!"write".equals(readWrite)) {
			if (!this.adapterProperties.isWriteMode())
				return false;
		} 
		return true;
	}

	/**
	 * 입력 값 또는 어댑터 프로퍼티가 길이모드인지 확인한다.
	 * 
	 * @param input
	 * @return
	 */
	private boolean isLengthMode(DataSet input) {
		// Length mode applies when lengthMode is "true", mode is "length", or the adapter says so.
		String lengthMode = this.getProperty(input, "lengthMode");
		String mode = this.getProperty(input, "mode");
		if (!"true".equals(lengthMode) && !"length".equals(mode)) {
			if (!this.adapterProperties.isLengthMode()) 
				return false;
		} 
		return true;
	}

	/**
	 * @param input
	 * @return
	 */
	private String getLineDelimiter(DataSet input) {
		String lineDelimiter = this.getProperty(input,"lineDelimiter");
		// The input or processor value is used only when it passes StringUtil.hasText; otherwise
		// the adapter's delimiter is used.
		if(StringUtil.hasText(lineDelimiter)) return lineDelimiter;
		lineDelimiter = this.adapterProperties.getLineDelimiter();
		return lineDelimiter;
	}
	
	/**
	 * BufferedReader와 Scanner를 선택적으로 사용함.
	 *
	 */
	private static class TextReader {

		/**
		 * Exactly one of br and sc is set, depending on the constructor used.
		 */
		private BufferedReader br = null;

		private Scanner sc = null;

		/**
		 * @param br
		 */
		private TextReader(BufferedReader br) {
			super();
			this.br = br;
		}

		/**
		 * @param sc
		 */
		private TextReader(Scanner sc,String delimText) {
			super();
			this.sc = sc;
			// Scanner treats delimText as a regular expression.
			this.sc.useDelimiter(delimText);
		}
		
		/**
		 * For a BufferedReader, availability is reported by ready(); for a Scanner, by hasNext().
		 */
		private boolean next() throws IOException {
			if(this.br!=null)
				return br.ready();
			else
				return sc.hasNext();
		}
		private String readLine() throws IOException {
			if(this.br!=null)
				return br.readLine();
			else
				return sc.next();
		}
		/**
		 * Closes whichever source was given to the constructor.
		 */
		private void close() {
			if(this.br!=null)
				StreamUtil.closeStream(br);
			else
				sc.close();
		}
		
	}
	
}// end class SmartFileProcessor
