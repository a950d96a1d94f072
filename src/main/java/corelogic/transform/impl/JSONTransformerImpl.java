package corelogic.transform.impl;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.util.JSONUtil;
import fenlevex.util.StringUtil;
import fenlevex.util.json.JSONParser;

import corelogic.spi.management.BLContextFactory;
import corelogic.transform.ErrorTransformer;
import corelogic.transform.HttpRequestTransformer;
import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * <b>JSONTransformerImpl 클래스</b>
 * 
 *  * JSON 입출력 데이터에 대한 transform을 처리함
 *     - input-transformer : 소스에서 입력 데이터를 읽는 처리를 함 ( transform(Reader) )
 *     - output-transformer : 목적지에 출력 데이터를 쓰는 처리를 함 (transform(writer), transform(os) )
 * <<XpathModel의 사용 예>>
 * [Input처리]
 *  - input data
 * 		{
 * 			"NAME":"고길동",
 * 			"LIST":[
 * 			 	"{COL1:"TEST1",COL2:"테스트1"}"
 * 			 	"{COL1:"TEST2",COL2:"테스트2"}"
 * 			 	"{COL1:"TEST3",COL2:"테스트3"}"
 * 			]
 * 		}
 *  - io schema<br>
 *  	<pre>
 *		&lt;dataset&gt;
 *			&lt;processor guid="input-transformer@corelogic.transform.impl.JSONTransformerImpl" /&gt;
 *			&lt;processor guid="output-transformer@corelogic.transform.impl.JSONTransformerImpl" /&gt;
 * 				&lt;property name="use-xpath-model" value="json" /&gt;
 * 			&lt;/processor&gt;
 * 			&lt;block name="I"&gt;
 * 				&lt;processor guid="input-transformer@corelogic.transform.impl.JSONTransformerImpl" /&gt;
 *                  &lt;processor guid="output-transformer@corelogic.transform.impl.JSONTransformerImpl" /&gt;
 * 					&lt;property name="use-xpath-model" value="json" /&gt;
 * 				&lt;/processor&gt;
 * 				&lt;field name="NAME" xpath="$.NAME"/&gt;
 * 			&lt;/block&gt;
 * 			&lt;block name="D" xpath="$.LIST[*]"&gt;
 * 				&lt;processor guid="input-transformer@corelogic.transform.impl.JSONTransformerImpl"&gt;
 *                  	&lt;property name="use-xpath-model" value="json" /&gt;
 * 				&lt;/processor&gt;
 * 				&lt;field name="COL1" xpath="COL1"/&gt;
 * 				&lt;field name="COL2" xpath="COL2"/&gt;
 * 			&lt;/block&gt;
 * 		&lt;/dataset&gt;
 * 		</pre>
 *	- input object<br>
 *			- I 블럭 : { NAME : "고길동" }<br>
 *			- D 블럭 : { COL1 : "TEST1", COL2 : "테스트1" }<br>
 *				     { COL1 : "TEST2", COL2 : "테스트2" }<br>
 *					 { COL1 : "TEST3", COL2 : "테스트3" }<br>
 * 
 * [Output처리]
 * 	- input data :
 * 		{
 * 			"I":{
 * 				"NAME":"고길동"
 * 			}
 * 			"D":[
 * 			 	{
 * 			 		"COL1":"TEST1"
 * 			 		"COL2":"테스트1"
 * 			 	},	
 * 			 	{
 * 			 		"COL1":"TEST2"
 * 			 		"COL2":"테스트2"
 * 			 	}	
 * 			 	{
 * 			 		"COL1":"TEST3"
 * 			 		"COL2":"테스트3"
 * 			 	}	
 * 			]
 * 		}			 	
 * 	- io schema<br>
 *  	<pre>
 *		&lt;dataset&gt;
 *			&lt;processor guid="input-transformer@corelogic.transform.impl.JSONTransformerImpl" /&gt;
 *			&lt;processor guid="output-transformer@corelogic.transform.impl.JSONTransformerImpl" /&gt;
 * 				&lt;property name="use-xpath-model" value="json" /&gt;
 * 			&lt;/processor&gt;
 * 			&lt;block name="I"&gt;
 *				&lt;field name="NAME" xpath="NAME"/&gt;
 * 			&lt;/block&gt;
 * 			&lt;block name="D" xpath="D[*]"&gt;
 * 				&lt;field name="COL1" xpath="COL1"/&gt;
 * 				&lt;field name="COL2" xpath="COL2"/&gt;
 * 			&lt;/block&gt;
 * 		&lt;/dataset&gt;
 * 		</pre>
 *	- output object :
 *		{
 *			"NAME":"고길동"
 *			"LIST":[
 *			 	"{COL1:"TEST1",COL2:"테스트1"}"
 *			 	"{COL1:"TEST2",COL2:"테스트2"}"
 *			 	"{COL1:"TEST3",COL2:"테스트3"}"
 *			]
 *		}
 * </pre>
 *
 */
public class JSONTransformerImpl extends TransformerBase implements ErrorTransformer, HttpRequestTransformer {
	
	/**
     * Generates the media type used for the content 
     * @return content type
     */
	@Override
	public String getContentType() {
		return "application/json; charset=" + getDefaultEncoding();
	}

	/**
     * 목적지에 예외 오브젝트를 출력 데이터로 쓰는 처리
     * 
     * @param errObj
     * @param os
     * @throws IOException
     * @throws TransformerException
     */
	public void transform(Throwable errObj, OutputStream os) throws IOException, TransformerException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(os, getDefaultEncoding()));
		try {
			Map<String, String> map = new HashMap<String, String>();
			String msg = "unknown";
			if(errObj != null) {
				msg = errObj.getMessage();
				// A missing or empty message becomes "invalid_request", and a null Throwable gives
				// "unknown", so the "error" key always has a non-empty value.
				if(StringUtil.hasLength(msg) == false) {
					msg = "invalid_request";
				}
			}
			map.put("error", msg);
			JSONUtil.printJSON(map, writer, null);
		}finally {
			// The writer is closed here, which also closes the caller's OutputStream.
			StreamUtil.closeStream(writer);
		}
	}
	
	/**
     * HTTP 객체를 데이터셋으로 변환하기 위해 DataSet을 생성하고 데이터를 읽어들이는 transformer를 수행한다.
     * 스키마 설정에 따라 xpath 모델 또는 일반 DataSet 모델로 읽어들인다.
     * 
     * @param bldName
     * @param req
     * @param resp
     * @return
     * @throws IOException
     * @throws TransformerException
     */
	public DataSet transform(String bldName,
			HttpServletRequest req, HttpServletResponse resp)
			throws IOException, TransformerException {
		try {
			IOSchema schema = BLContextFactory.getInstance().getIOSchema(bldName);
			boolean useXpathModel = isUseXpathModel(schema);
			//JSONTransformerImpl 에서 처리하는 DataSet은 사실 Map과 List를 커버하는 JSON 모델을 의미한다.
			if( useXpathModel ) {
				return bindXpathModelDataSet(schema, req, resp);
			}else {
				return bindDataSet(schema, req, resp);
			}
		} catch (ResourceException e) {
			// A schema lookup failure returns null instead of throwing, so callers must handle a
			// null DataSet.
			return null;
		}
	}
	
    /**
     * 목적지 객체에 데이터셋의 데이터를 쓰는 처리
     * 
     * @param DataSet
     * @param Writer
     * @throws Exception
     */	
	@Override
	public int transform(DataSet source, Writer writer)
			throws TransformerException {
		IOSchema schema = source.getIOSchema();
		try {
			boolean useXpathModel = isUseXpathModel(schema);
			PrintWriter pw = new PrintWriter( writer );
			if( useXpathModel ) {
				pw.print(printXpathModelDataSet(source, source.getBlocks()));
			}else {
				printDataSet(source, schema, pw);
			}
			writer.flush();
		} catch (IOException ioe) {
			throw new TransformerException("JSON transform error", ioe);
		}
		// Always returns -1; no count of records or bytes is reported.
		return -1;
	}

	/**
	 * 해당 IOSchema가 JSON Object 모델을 사용하는 지 여부를 리턴한다.
	 * 프로세서 속성으로 use-xpath-model이 설정 되었거나
	 * 명시적으로 설정되지 않았는 경우에는 자동으로 프로세서의 http.content.type이 JSON이면서 RESTFul방식 (bypass, hybrid)인 경우도 해당이 됨
	 * @param schema
	 * @return
	 */
	private boolean isUseXpathModel(IOSchema schema) {
		// The explicit property wins; otherwise a JSON content type combined with "hybrid" or
		// "bypass" response mode also selects the path-based model.
		boolean useXpathModel = ("json".equals(schema.getProcessor().getProperty("use-xpath-model")));
		if(useXpathModel == false) {
			String contentType = schema.getProcessor().getProperty("http.content.type");
			String transformMode = schema.getProcessor().getProperty("http.response.transform.mode");
			if("json".equals(contentType) && 
					("hybrid".equals(transformMode) || "bypass".equals(transformMode))) {
				useXpathModel = true;
			}
		}
		return useXpathModel;
	}


    /**
     * 소스 객체로부터 데이터셋으로 데이터를 읽어들이는 처리
     * 
     * @param DataSet
     * @param Reader
     * @throws Exception
     */
	@Override
	public int transform(DataSet source, Reader reader)
			throws TransformerException {
		IOSchema schema = source.getIOSchema();
		BufferedReader br = null;
		try {
			boolean useXpathModel = isUseXpathModel(schema);
			if( useXpathModel ) {
				br = new BufferedReader(reader);
				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				String data = buffer.toString();
				bindXpathModelDataSet(source, data);
			}else {
				JSONParser ps = new JSONParser();
				try {
					source.append(ps.parse(reader));
					source.setDeepSearch(true);
				}catch(Exception e) {
					throw new TransformerException("JSON transform error", e);
				}
			}
		} catch (IOException ioe) {
			throw new TransformerException("JSON transform error", ioe);
		}finally {
			StreamUtil.closeStream(br);
		}
		return -1;
	}
	
    /**
     * 요청 본문의 JSON을 읽어 DataSet으로 변환한다.
     * 파싱에 실패하면 null을 리턴한다.
     * 
     * @param schema
     * @param req
     * @param resp
     * @return
     * @throws Exception
     */
    private DataSet bindDataSet( IOSchema schema, HttpServletRequest req, HttpServletResponse resp )
            throws IOException, TransformerException
    {
    	Reader reader = req.getReader();
        JSONParser ps = new JSONParser();
        try {
			DataSet ds = null;	//요청들어오는 데이터셋에 기본적으로는 블럭 구성이 없이 들어오기 때문에 originDataSetModel을 지원한다.
			String forceOriginDataSetModel = schema.getProcessor().getProperty("transform.input.origin-dataset-model");
			if ("true".equals(forceOriginDataSetModel)) {
				ds = new DataSet();
				// Parsing straight into an empty DataSet handles bodies whose top level holds
				// fields directly rather than a block Map or List.
				ps.parse(reader, ds); // 최상위에 Map/List 말고 바로 필드들이 오는 경우
			}else {
				ds = ps.parse(reader);
				ds.setDeepSearch(true);
			}
        	ds.setIOSchema(schema, 0);
			return ds;
		}catch (Exception e) {
			// Any parse or binding failure yields null instead of an exception.
			return null;
		}
    }

    /**
     * DataSet 전체로부터 JSON을 생성시키는 작업을 한다.
     * 
     * @param source
     * @param schema
     * @param pw
     * @throws IOException
     */
    private void printDataSet(DataSet source, IOSchema schema, PrintWriter pw) throws IOException 
    {
    	if( "Y".equals(source.getProperty("IS_RESTFUL"))) {
    		// RESTful DataSets are written with the last toJSON flag set to false, all others with
    		// true.
    		source.toJSON(pw, null, false);
    	}else {
    		source.toJSON(pw, null, true);
    	}
    }
    
    /**
	 * 
	 * XpathModel 기반으로 request로 넘어온 정보를 다시 DataSet으로 변환한다. 
	 * @param schema
	 * @param req
	 * @param resp
	 * @return
	 * @throws IOException
	 * @throws TransformerException
	 */
	private DataSet bindXpathModelDataSet( IOSchema schema, HttpServletRequest req, HttpServletResponse resp)
            throws IOException, TransformerException
	{
	  DataSet input = null;
	  try{
	    StringBuilder buffer = new StringBuilder();
	    BufferedReader reader = req.getReader();
	    String line;
	    while ((line = reader.readLine()) != null) {
	      buffer.append(line);
	    }
	    String data = buffer.toString();

	    // An empty body returns null rather than an empty DataSet; read or bind errors are logged
	    // and also give null.
	    if (!"".equals(data)) {
	      input = new DataSet();
	      input.setIOSchema(schema, 0); //블럭과 필드의 xpathExpression을 사용하기 위해 스키마가 설정되어 있어야 함
	      bindXpathModelDataSet(input, data);
	    }
	  }catch( Exception cce ){
	    Logger.err.println("", cce);
	    input = null;
	  }
	  return input;
	}
	
	private void bindXpathModelDataSet( DataSet source, String data) throws IOException, TransformerException {
	    if( !"".equals(data) ) {
            Block[] blocks = source.getBlocks();

			// JsonPath.parse runs once per call; every block and field below reads from this same
			// parsed document, so block order does not affect what each block sees.
			DocumentContext dc = JsonPath.parse(data);

			int ic = blocks.length;
            for( int i = 0; i < ic; i++ ){
                    Block block = blocks[i];
                    String blockXpath = block.getXpathExpression();
                    if( blockXpath == null ){
                            // Without an explicit xpath, the first block maps to the document root
                            // and every later block to a top-level member named after the block,
                            // e.g. block "D" reads "$.D".
                            if(i == 0) blockXpath = "$"; //공통 정보, 즉 0번째는 블럭명을 쓰지 않음
                            else blockXpath = "$." + block.getName();
                    }
                    
                    // Multi-row is the default; the first block without an xpath (the document
                    // root, as on output) and an iterationNum explicitly set to 0 or 1 read a single row.
                    boolean isMultiRow = i > 0 || block.getXpathExpression() != null;
                    if( block.isIterationNumSet() ) {   //iterationNum이 있는 경우에만 값을 체크함(없으면 default true)
                            if(block.getIterationNum() == 1) {  //1이면 singleRow
                                    isMultiRow = false;
                            }else if(block.getIterationNum() == 0){ //0도 singleRow로 처리함
                                    isMultiRow = false;
                            }
                    }
                    
                    Field[] fields = block.getFields();
                    if(fields.length == 0) {
                            //필드가 아무것도 없으면 블럭도 추가하지 않음		
                    }else {
                            if( isMultiRow ){
                                    try {
                                            // In multi-row mode the block path must yield a List;
                                            // a path that yields a single object throws
                                            // ClassCastException, which is logged below, and a
                                            // missing path adds no rows.
                                            List<Object> list = dc.read(blockXpath);
                                            int lc = list.size();
                                            for( int l = 0; l < lc; l++ ){
                                                    Object entry = list.get(l);

                                                    int jc = fields.length;
                                                    for(int j = 0; j < jc; j++) {
                                                    	Field field = fields[j];

                                                    	if( !"false".equals(field.getProperty("visibility"))) {
                                                    		String fieldXpath = field.getXpathExpression();
                                                    		if(fieldXpath == null) {
                                                    			fieldXpath = field.getName();
                                                    		}
                                                    		
                                                    		// Map rows look up the field xpath as a plain key,
                                                    		// so nested paths such as "A.B" are not followed
                                                    		// here and yield null.
                                                    		if( entry instanceof Map) {
                                                    			Map map = (Map)entry;
                                                    			source.add(field.getName(), map.get(fieldXpath));
                                                    		}else if( entry instanceof List) {
                                                    			List entryList = (List)entry;
                                                    			// List rows accept only an index form such as "[2]",
                                                    			// which reads element 2; an index past the end
                                                    			// throws IndexOutOfBoundsException, which neither
                                                    			// catch below handles.
                                                    			if( fieldXpath.matches("\\[[0-9]*\\]") ){	//[0] 과 같이 시퀀스를 의미하는 표현식인 경우
                                                    				fieldXpath = fieldXpath.substring(1, fieldXpath.length()-1);
                                                    				source.add(field.getName(), entryList.get(Integer.parseInt(fieldXpath)));
                                                    			}else {
                                                    				Logger.debug.println("["+fieldXpath+"]표현식이 올바르지 않음.. [0] 또는 [1] 과 같은 시퀀스 형태여야 함");
                                                    			}
                                                    		}
                                                    	}
                                                    }
                                            }
                                    }catch(PathNotFoundException e) {
                                    }catch( ClassCastException cce ) {
                                            Logger.err.println("<JSONTransformerImpl> bindXpathModelDataSet error", cce);
                                    }
                            }else{
                                    try {
                                            //SINGLE ROW 인 경우에는 Map 객체로 캐스팅해서 ITEM 정보를 추출해 가져올 수 있도록 한다.
                                            Map<String, Object> singleMap = dc.read(blockXpath);
                                            int jc = fields.length;
                                            for(int j = 0; j < jc; j++) {
                                                    Field field = fields[j];

                                                    if( !"false".equals(field.getProperty("visibility"))) {
                                                    	String fieldXpath = field.getXpathExpression();
                                                    	if(fieldXpath == null) {
                                                    		fieldXpath = field.getName();
                                                    	}
                                                    	// Field xpaths starting with "$" are absolute, plain
                                                    	// names are looked up directly in the block map, and
                                                    	// dotted names are resolved relative to the block
                                                    	// path, e.g. block "$.I" with field "A.B" reads
                                                    	// "$.I.A.B".
                                                    	if( fieldXpath.startsWith( "$" ) ) {
                                                    		//해당 필드의 xpath가 $ 로 시작하는 경우에는 block에 상관없이 root level에서 절대 경로로 조회함
                                                    		source.put(field.getName(), dc.read(fieldXpath) );
                                                    	}else if( !fieldXpath.contains(".") ) {
                                                    		source.put(field.getName(), singleMap.get(fieldXpath) );
                                                    	}else {
                                                    		source.put(field.getName(), dc.read(blockXpath + "." + fieldXpath)); //블럭 경로 기준 상대 경로 조회
                                                    	}
                                                    }
                                            }

                                    }catch(PathNotFoundException e) {
                                    }
                            }
                    }
            }
	    }
	}	

	/**
	 * xpath 기반으로 해당 데이터셋을 JSON 객체로 변환한다.
	 * @param source
	 * @param blocks
	 * @return
	 * @throws IOException
	 */
	private String printXpathModelDataSet(DataSet source, Block[] blocks) throws IOException {
		DocumentContext dc = JsonPath.parse("{}");

        boolean isSkipWhenBlankData = "true".equals(source.getProperty("skip-nodata-field")) ;
        boolean isFixNull = source.isFixNull();
        // Null fixing is turned off while the JSON is built, so missing values stay null; the
        // original state is restored, or null-only branches are pruned, at the end.
        source.unfixNull();

        int bc = blocks.length;
		for(int b = 0; b<bc; b++) {
			Block block = blocks[b];
			
			String blockXpath = block.getXpathExpression();
			if(StringUtil.hasLength(blockXpath) == false) {
				if(b == 0) blockXpath = "$";
				else {
					blockXpath = "$." + block.getName();
					boolean isMultiRow = true;			//iterationNum 설정이 없으면 무조건 멀티임
					if( block.isIterationNumSet() ) {	//iterationNum이 있는 경우에만 값을 체크함(없으면 default true)
						if(block.getIterationNum() == 1) {	//1이면 singleRow
							isMultiRow = false;
						}else if(block.getIterationNum() == 0){	//0도 singleRow로 처리함
							isMultiRow = false;
						}
					}
					if(isMultiRow) {
						// Appending "[*]" makes the parent path end with "]", which sends every
						// field of this block through the per-row branch below.
						blockXpath += "[*]";
					}
				}
			}
			
			Field[] fields = block.getFields();
			if(fields.length == 0) {
				continue;
			}
			// The row count comes from how many values the first field holds, so all fields of a
			// block are assumed to have as many values as the first one. A count of 0 still gives
			// one pass, so single-value blocks are written once.
			int blockRepeatCount = source.getCount(fields[0].getName());
			if(blockRepeatCount == 0) {
				blockRepeatCount = 1;
			}
			
			for(int r=0; r < blockRepeatCount; r++) {
				int fc = fields.length;
				for(int f=0; f < fc; f++) {
					Field field = fields[f];
					String fieldName = field.getName();
					String fieldXpath = field.getXpathExpression();

					//force-visible 필드는 빈 값이어도 건너뛰지 않고 항상 출력한다.
					boolean forceVisible = "true".equals( field.getProperty( "force-visible" ) );

					if(!StringUtil.hasLength(fieldXpath)) {
						fieldXpath = fieldName;
					}
					
					// The field is written at the last dot segment of this path. For example,
					// "$.D[*]" with field "COL1" gives parent "$.D[*]" and key "COL1".
					String fullXapth = blockXpath + "." + fieldXpath;
					
					if(".".equals(fieldXpath)) {	//필드 xpath가 . 인 경우는 출력하지 않는다
						continue;
					}
					
					if(fieldXpath.startsWith("$") ) {
						//해당 필드의 xpath가 $ 로 시작하는 경우에는 block에 상관없이 root level의 절대 경로를 사용함
						fullXapth = fieldXpath;
					}
					
					int lastIdx = fullXapth.lastIndexOf(".");
					String parentXpath = fullXapth.substring( 0, lastIdx );

					String lastXpath = fullXapth.substring(lastIdx+1);

					// Every intermediate object or array is created beforehand, because dc.read
					// and dc.put fail on a parent that does not exist yet.
					makeObject(dc, parentXpath); //jsonpath read 오류 방지용
					
					if(parentXpath.endsWith("]")) {
						// A block whose first field is absent from the DataSet writes nothing for
						// any of its fields.
						if(source.containsKey(fields[0].getName())) {	// null block은 건너뛰도록 한다.
							// A new element is appended to the array once per row, on the first
							// field only. An index-style key such as "[0]" appends an empty list,
							// anything else appends an empty map, and later fields of the row fill
							// that element.
							if(f == 0) {
								String mapXapth = parentXpath.replace("[*]", "");
								if( lastXpath.matches("\\[[0-9]*\\]") ){	//[0] 과 같이 시퀀스를 의미하는 표현식인 경우
									dc.add(mapXapth, new ArrayList<Object>());
								}else {
									dc.add(mapXapth, new LinkedHashMap<String, Object>());
								}
							}
							
							// "[*]" is replaced by the row number, so row r writes into the r-th
							// array element appended just above.
							String replaceXpath = parentXpath.replace("[*]", "["+r+"]");	//멀티 Row인 경우, 즉 block path에 [*]가 포함된 경우는 [*]을 치환해서 사용해야 함.
	
							//데이터셋에서 제이슨 객체에 필드 값을 셋팅하는 부분
							Object fieldValue = source.get(fieldName, r);
							// With skip-nodata-field set, null values and values that are blank as
							// text are left out unless the field is force-visible.
							if( forceVisible || !isSkipWhenBlankData ) {
								setXpathModelValue(field, dc, replaceXpath, lastXpath, fieldValue);
							}else {
								if(fieldValue != null) {
									String strVal = String.valueOf(fieldValue);
									if(StringUtil.hasText(strVal)) {
										setXpathModelValue(field, dc, replaceXpath, lastXpath, fieldValue);
									}
								}
							}
						}
					}else {
						//데이터셋에서 제이슨 객체에 필드 값을 셋팅하는 부분
						Object fieldValue = source.get(fieldName);	//블럭이 없는 경우
						
						if( forceVisible || !isSkipWhenBlankData ) {
							makeObject(dc, parentXpath);
							setXpathModelValue(field, dc, parentXpath, lastXpath, fieldValue);
						}else {
							if(fieldValue != null) {
								String strVal = String.valueOf(fieldValue);
								if(StringUtil.hasText(strVal)) {
									makeObject(dc, parentXpath);
									setXpathModelValue(field, dc, parentXpath, lastXpath, fieldValue);
								}
							}
						}
					}
				}//end for fi
			}//end for ri
		}//end for bi

		if(isFixNull) {
	        source.fixNull();	//원래의 fixNull 상태로 복원
		}else {
	        // When null fixing was not active, any branch holding no String is removed. Numbers
	        // and booleans count as empty here, so the whole document can end up as {}.
	        cleanJSON(dc.read("$"));
		}
		
		return dc.jsonString();
	}	
	
	/**
	 * 
	 * JSON 객체에 필드 값을 셋팅하는 부분이다.
	 * 
	 * @param field
	 * @param dc
	 * @param parentXpath
	 * @param lastXpath
	 * @param value
	 */
	private void setXpathModelValue( Field field, DocumentContext dc, String parentXpath, String lastXpath, Object value) {
		//필드 속성으로 json.split 값이 있으면 값을 해당 구분자(s-colon은 ;)로 나누어 배열로 셋팅한다.
		//값이 비어 있는 경우에는 빈 배열을 생성한다.
		String jsonSplit = field.getProperty("json.split");
		if(StringUtil.hasText(jsonSplit)) {
			// The value must be a String or null when json.split is set; any other type throws
			// ClassCastException.
			String strValue = (String) value;
			// The empty array is always created, so a blank value still produces [].
			dc.put( parentXpath, lastXpath, new ArrayList<Object>());
			if(StringUtil.hasText(strValue)) {
				if("s-colon".equals( jsonSplit )) {
					jsonSplit = ";";
				}
				// The separator is used as a regular expression by String.split; "s-colon" is
				// mapped to ";" before this call.
				String[] splitValue = strValue.split(jsonSplit);	//split 하기
				int svc = splitValue.length;
				for( int sv = 0; sv < svc; sv++) {
					dc.add(parentXpath+"."+ lastXpath, splitValue[sv]);
				}
			}
		}else {
			// A Map parent receives the value under lastXpath, and a List parent has the value
			// appended, so lastXpath is ignored for arrays.
			Object target = dc.read(parentXpath);
			if(target instanceof Map) {
				((Map)target).put(lastXpath, value);
			}else if(target instanceof List){
				((List)target).add(value);
			}
		}
	}
	
	/**
	 * 최상위 JSON 객체를 시작으로 하위 그래프를 탐색하면서 문자열 데이터가 한개라도 존재하는지 여부를 확인하고
	 * 존재하지 않는 경우 해당 블럭이나 필드를 삭제한다.
	 *  - 이때 최상위 블럭을 비롯해 어떤 데이터도 외부로 노출되지 않을 수 있다.
	 * @param obj
	 * @return
	 */
	private boolean cleanJSON(Object obj) {
		boolean valueExist = false;
		if (obj instanceof String) {
			valueExist =  true;
		}else if (obj instanceof Map) {
			Map<String, Object> map = (Map)obj;
			// The keys are copied first so that entries can be removed from the map while
			// iterating without a ConcurrentModificationException.
			Iterator<String> iter = map.keySet().iterator();
			List<String> fields = new ArrayList<String>();
			while (iter.hasNext()) {
				fields.add(iter.next());
			}
			for (String field: fields) {
				Object value = map.get(field);
				if ( cleanJSON(value) ) {
					valueExist = true;
				}else {
					map.remove(field);
				}
			}
		}else if (obj instanceof List) {
			List list = (List)obj;
			for (int i = 0; i < list.size(); i++) {
				if (cleanJSON(list.get(i))) {
					valueExist = true;
				}else {
					// The index is stepped back after a removal so the element that shifts into
					// this slot is checked too.
					list.remove(i);
					i--;
				}
			}
		}
		return valueExist;
	}


	/**
	 * null인 경우에도 Map 객체형태로 만들어주기 위함
	 * @param dc
	 * @param parentXpath (반드시 $로 시작해야 함)
	 */
	private void makeObject(DocumentContext dc, String parentXpath) {
		StringBuilder sb = new StringBuilder("$");
		
		// Segment 0 is assumed to be "$" and is skipped, since the builder already starts with it;
		// a dot inside a bracketed key would be split wrongly.
		String[] pathSplit = parentXpath.split("\\.");
		int ic = pathSplit.length;
		for(int i=1; i < ic; i++) {
			String fragment = pathSplit[i];
			String beforePath = sb.toString();
			sb.append(".").append(fragment);
			String targetPath = sb.toString();

			if(!hasPath(dc, targetPath)) {
				if( targetPath.endsWith("[*]") ){	//ex) root[*] 과 같은 형태로 들어오는 경우
					// For a "[*]" segment only the array itself is created; its elements are
					// appended later, one per row.
					dc.put(beforePath, fragment.replaceAll("\\[\\*\\]",""), new ArrayList<Object>());
				} else if( targetPath.endsWith("]")){	//ex) root[0] 과 같이 인덱스가 지정되어 들어오는 경우
					String replaceFragment = fragment.replaceAll("\\[[0-9]*\\]","");		//root가 된다.
					String replaceBeforePath = beforePath.replaceAll("\\[[0-9]*\\]","");	//$가 된다.
					if(!hasPath(dc, replaceBeforePath + "." + replaceFragment)) {
						dc.put(replaceBeforePath, replaceFragment, new ArrayList<Object>());
					}
					// An indexed segment such as "root[0]" always appends a new map to the array,
					// not just when that index is missing, so the index is not checked against the
					// array size.
					dc.add(replaceBeforePath + "." + replaceFragment, new LinkedHashMap<String, Object>());
				}else {
					dc.put(beforePath, fragment, new LinkedHashMap<String, Object>());
				}
			}
		}
	}
	
	/**
	 * jsonpath에 해당하는 context 경로가 존재하는지 아닌지 여부를 리턴한다.
	 * @param dc
	 * @param path
	 * @return
	 */
	private boolean hasPath(DocumentContext dc, String path) {
		try {
			dc.read(path);
			return true;
		}catch(PathNotFoundException pn) {
			return false;
		}
	}
	
}
