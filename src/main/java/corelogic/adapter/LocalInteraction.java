/*
 * Runs a named business-logic unit (trcode) either in-process, through a resource adapter's
 * connection, or by posting the serialized input to an external server when the name matches a
 * configured prefix. Both execute variants share a static in-flight counter that rejects overload.
 * Each resolves the unit's context and schema and reuses adapter connections cached on the base
 * LocalConnection under an id from getConnectionId. A transaction is begun and committed only when
 * the base connection has none. Every call ends by raising process events and closing the tracer,
 * and filteringBld syncs the unit's XML from the external server before an external run.
 */
package corelogic.adapter;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;
import fenlevex.data.cci.SimpleConnectionSpec;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.DataSetBroker;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.http.URLReader;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.log.SessionTracer;
import fenlevex.pool.cache.CacheManager;
import fenlevex.pool.cache.CacheManagerFactory;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.session.ThreadSession;
import fenlevex.service.transaction.TransactionManager;
import fenlevex.util.StringUtil;

import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.BLContextFactory;
import corelogic.spi.management.BusinessLogicContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalInteraction implements Interaction {
	private static final String LOG_ID = "<f:LocalInteraction> ";
	private LocalConnection baseLocalConn;
	private BLContextFactory blCtxFactory;
	private Interaction interact;
	/**
	 * Shared by all instances; it is incremented just before each try and decremented in its
	 * finally, so it counts calls currently running, nested child calls included.
	 */
	private static AtomicInteger concurrentExecuteCount = new AtomicInteger();
	private Config conf;
	
	/**
	 * Base URL of the external service, used for the /check/, /schema/ and /process/ requests.
	 */
	private String externalServerUrl =null;
	/**
	 * Compared against "true"; when it matches, each executed trcode is recorded in the thread
	 * session under useBldList.
	 */
	private String useBldList;
	
	public LocalInteraction(LocalConnection conn) { 
		this(); 
		this.baseLocalConn = conn;
	}
	
	/**
	 * Reads the external-service settings and the useBldList flag once per instance;
	 * checkExternalBld also uses this form, which has no base connection.
	 */
	private LocalInteraction(){
		blCtxFactory = BLContextFactory.getInstance();
		Configuration.getInstance();
		this.conf = Configuration.lookup("/resource/corelogic/external-service");
		this.externalServerUrl = conf.getString("serverUrl");
		

		Configuration.getInstance();
		Config useBldListConf = Configuration.lookup("/resource/corelogic");
		this.useBldList = useBldListConf.getString("useBldList");
	}
	
	/**
	 * Builds a cache key from every input-block field: the name, "=", then "|value^" for each
	 * value. For example, id with values A and B plus type with no values gives "id=|A^|B^type=".
	 * With no input blocks, or blocks without fields, the key is the schema name; without a
	 * schema, it is the DataSet's toString.
	 */
	private Object getKeyObject(DataSet ds) {
		IOSchema schema = ds.getIOSchema();
		if(schema !=null){
			final Block[] blocks = schema.getInputBlocks();
			if(blocks==null || blocks.length==0) {
				return schema.getName();
			}
			final StringBuffer buf = new StringBuffer();
			for(Block block : blocks) {
				final Field[] fields = block.getFields();
				for(Field field : fields) {
					buf.append(field.getName()).append("=");
					int count = ds.getCount(field.getName());
					for(int v=0;v<count;v++){
						buf.append("|");
						buf.append(ds.get(field.getName(),v));
						buf.append("^");
					}
				}
			}
			String result = buf.toString();
			if("".equals(result)){
				return schema.getName();
			}else{
				return result;
			}
		}else{
			return ds.toString();
		}
	}
	
	@Override
	public DataSet execute(String trcode, DataSet input) throws ResourceException {
		// Rejects only when the count is strictly above the limit: with a limit of 10, a count of
		// 10 still proceeds.
		final int cc = concurrentExecuteCount.get();
		if(cc>blCtxFactory.getMaxConcurrentRequest()){
			throw new ResourceException("Bussiness logic processing is overload. " + cc );
		}
		// Runs before the context lookup and may download the unit's XML into BLD_ROOT_DIRECTORY;
		// a true result sends the call to executeExternal.
		boolean isFiltering=filteringBld(trcode);
		if("true".equals(useBldList)) {
			ThreadSession.getInstance().addAttribute("useBldList",trcode);
		}
		
		TransactionManager txManager = null;
		BusinessLogicContext blctx = blCtxFactory.getBusinessLogicContext(trcode);
		IOSchema schema = blctx.getIOSchema();
		// The schema is bound at index 0 for input; outputs get index 1.
		input.setIOSchema(schema, 0);
		boolean skipDebugLog = false;
		// Dumping is skipped when either the input or the processor sets skip.debugLog to "true";
		// the same flag suppresses the output dump in finally.
		if(!"true".equals(input.getProperty("skip.debugLog")) && !"true".equals(schema.getProcessor().getProperty("skip.debugLog")) ) {
			Logger.dummy.println(new Logger.JsonView(input,4,trcode));
		}else {
			skipDebugLog = true;
		}

		if(blctx.getResourceAdapter()==null){
			throw new ResourceException(blctx.getName() + "'s adapter is not initialized");
		}
		if(skipDebugLog) {
			Logger.dummy.println(LOG_ID + "execute " +trcode );
		}else {
			Logger.debug.println(LOG_ID + "execute " +trcode );
		}
		
		final SessionTracer tracer = SessionTracer.getInstance(this, blctx.getResourceAdapter().getName() + " " + trcode);
		tracer.start();
		
		concurrentExecuteCount.incrementAndGet();
		DataSet output = null;
		DataSetBroker broker = null;
		boolean isSuccess = false;
		try{
			// In gathering mode, the broker obtained for this input may already hold a result,
			// which is returned without running the logic. Otherwise the broker is flagged as
			// started and receives the output once processing ends.
			if("true".equals( input.getProperty("gettering.request") )  ||  "true".equals( schema.getProcessor().getProperty("gettering.request")) ) {
				broker = schema.getDataSetBroker(input);
				output = broker.getResultDataSet();
				if(output!=null) {
					output.setReferenceDataSet(input);
					isSuccess = true;
					return output;
				}else{
					broker.setDataProcessStartFlag();
				}
			}
			
			// External units skip the cache, transaction and child-unit steps; only the output
			// schema is bound here.
			if(isFiltering){
				DataSet result = executeExternal(trcode,input);
				result.setIOSchema(schema, 1);
				isSuccess = true;
				return result;
			}else{

				Connection conn = null;
				final Processor prss = schema.getProcessor();
				if(prss==null){
					throw new ResourceException("해당 어댑터 정보를 가져오지 못했습니다. Resource Adapter 설정을 다시 확인하십시오.");
				}
				CacheManager cmgr = prss.getCacheManager();
				Object cacheKey = null;
				// A hit returns a clone of the cached DataSet; on a miss the key is kept for the
				// insert after a successful run.
				if(cmgr !=null){
					cacheKey =getKeyObject(input);
					final Object cached = cmgr.call(cacheKey);
					if(cached!=null){
						DataSet cacheOut = (DataSet)cached;
						isSuccess = true;
						return (DataSet)cacheOut.clone();
					}
				}
				
				// A transaction is opened only when the base connection has no transaction
				// manager. If one exists, txManager is cleared so this call neither commits nor
				// rolls back, and the outer owner decides.
				if(blctx.isTransactionSupport()){
					txManager = baseLocalConn.getTransactionManager();
					if(txManager==null){
						txManager = CoreApplication.getInstance().getTransactionManager();
						txManager.begin();
					}else{
						txManager = null;
					}
				}
				
				// The spec derives from the base connection's spec. A per-request dbms.datasource
				// and the processor's dbms.transactionType override it, and the transaction type
				// shapes the connection id.
				final SimpleConnectionSpec connSpec  = blctx.createSimpleConnectionSpec(baseLocalConn.getConnectionSpec());
				connSpec.setProperty("trcode",trcode);
				String datasourceNm = input.getProperty("dbms.datasource");
				if(datasourceNm!=null && datasourceNm.length()>0){
					connSpec.setProperty("datasource",datasourceNm);
				}
				String transactionType = prss.getProperty("dbms.transactionType");
				if(StringUtil.hasLength(transactionType)){
					connSpec.setProperty("transactionType",transactionType);
				}
				final String connectId = getConnectionId(blctx,connSpec);

				ResourceAdapter ra = blctx.getResourceAdapter();
				// Connections are cached on the base connection by id, so later calls with the
				// same id reuse one adapter connection. A new connection is linked back to the
				// base connection before it is stored.
				conn = baseLocalConn.getConnectionImpl(connectId);
				if(conn ==null){
					ConnectionFactory conn_factory = ra.getConnectionFactory();
					conn = conn_factory.getConnection(connSpec);				
					conn.setBaseConnection(baseLocalConn);
					baseLocalConn.setConnectionImpl(connectId,conn);
				}
				interact= conn.createInteraction();
				output = interact.execute(trcode, input);
				output.setIOSchema(schema, 1);
				output.setReferenceDataSet(input);
				// For each output row and each child-unit field, builds the child's input from the
				// field's parameters, runs the child recursively through this execute, and stores
				// the child DataSet in that row under the field's name. With 3 rows and 2 such
				// fields, 6 child calls run, each counted against the concurrency limit.
				Field[] bldFields = schema.getBldExecuteFieldArray();
				if(bldFields.length>0){
					int rowCount = output.getMaxDataSize();
					for(int row=0;row<rowCount;row++) {
						for(int bld=0;bld<bldFields.length;bld++) {
							String childBldUrl = bldFields[bld].getProperty("bld url");
							DataSet childInput = new DataSet();
							int paramCount = bldFields[bld].getParameterSize();
							for(int paramIndex=0;paramIndex<paramCount;paramIndex++) { 
								//자식 BLD에 전달할 필드는 반드시 Parameter로 명시해야 한다. 
								Field.Parameter param = bldFields[bld].getParameter(paramIndex);
								String name = param.getName();
								// A fixed parameter value wins; otherwise the value comes from the
								// named output field in the current row.
								Object val = param.getVal();
								if(val ==null){
									val = output.get(param.getFieldName(),row);
								}
								childInput.put(name,val);
							}
							DataSet childDs = execute(childBldUrl, childInput);
							output.put(bldFields[bld].getName(),childDs,row);
						}
					}
				}
				
				// The commit comes only after all child units finish, and clearing txManager keeps
				// the finally block from rolling back.
				if(txManager!=null){
					txManager.commit();
					txManager=null;
				}
				
				//Cache Data Insert
				if(cmgr !=null){
					cmgr.insert(cacheKey, output.clone());
				}
				// A successful run of this unit resets every cache manager registered under the
				// named group.
				if(prss.getResetCacheTrName()!=null){
					String cacheGroup =prss.getResetCacheTrName();
					CacheManagerFactory cacheFactory = CacheManagerFactory.getInstance();
					if(cacheFactory.getCacheManagers(cacheGroup)!=null){
						for(String cmgrName: cacheFactory.getCacheManagers(cacheGroup)){
							cmgr =  cacheFactory.getCacheManager(cmgrName);
							if(cmgr!=null){
								cmgr.reset();
							}
						}
					}
				}
				if(broker!=null) {
					broker.setResultDataSet(output);
				}
				
				input.setIOSchema(schema, 0);
				output.setIOSchema(schema, 1);
				
				isSuccess = true;
				return output;
			}
		}catch(ResourceException re){
			// Only ResourceException is logged here; other exceptions propagate unlogged but still
			// pass through finally.
			if(!"true".equals(input.getProperty("skip.errLog"))) {
				Logger.err.println(LOG_ID + "interact err ["+trcode+"]" ,re);
			}
			throw re;
		}finally{
			// Runs on every exit, cache hits and broker results included. The counter drops, an
			// uncommitted transaction begun by this call is rolled back, and the generic event
			// fires first, then the success or failure event.
			concurrentExecuteCount.decrementAndGet();
			if(txManager!=null){
				txManager.rollback();
			}

			EventObject eventMap = new EventObject();
			eventMap.put("cf.df", trcode);
			eventMap.put("input", input);
			eventMap.put("output", output);
			FrameworkEventManager em = CoreApplication.getInstance().getFrameworkEventManager();
			em.raiseEvent("cf:corelogicBldProcess",eventMap);
			if(isSuccess) {
				em.raiseEvent("cf:corelogicBldProcessSuccess",eventMap);
			}else {
				em.raiseEvent("cf:corelogicBldProcessFail",eventMap);
			}

			tracer.end();
			if(!skipDebugLog) {
				Logger.dummy.println(new Logger.JsonView(output,5,trcode));
			}
		}
	}
	
	/**
	 * The id is the adapter name plus the context's datasource property, for example "ra:ds",
	 * shared by matching calls. With transactionType "none", the spec's hashCode is appended, so
	 * the id also depends on that spec. A per-request datasource placed on the spec is not read
	 * here.
	 */
	private String getConnectionId(BusinessLogicContext blctx,ConnectionSpec connSpec){
		String transactionType = connSpec.getProperty("transactionType");
		if("none".equals(transactionType)){
			return blctx.getResourceAdapter().getName() + ":" + blctx.getProperty("datasource") + ":" + connSpec.hashCode();
		}else{
			return blctx.getResourceAdapter().getName() + ":" + blctx.getProperty("datasource");
		}
	}
	/**
	 * Filled by filteringBld from config when a name matches, then sent as a header on the check,
	 * schema and process requests.
	 */
	private String secureKey="";
	/**
	 * Created lazily by checkExternalBld without a base connection, so only filteringBld is ever
	 * called on it.
	 */
	private static LocalInteraction staticInteact;
	
	/**
	 * Client address stored in the thread session; when present it is forwarded as
	 * X-Forwarded-For.
	 */
	private String getClientIp() {
		return (String)ThreadSession.getInstance().getAttribute("ID:clientIp");
	}
	/**
	 * Syncs an external unit's XML without executing it; the boolean result is dropped and errors
	 * surface as ResourceException.
	 */
	public static void checkExternalBld(String bldName) throws ResourceException {
		if(staticInteact == null) {
			staticInteact = new LocalInteraction();
		}
		staticInteact.filteringBld(bldName);
	}
	
	/**
	 * A name is external only if it starts with filterExpress (indexOf equals 0); when the filter
	 * has no text, every name stays local.
	 */
	private boolean filteringBld(String bldName) throws ResourceException{
		String filter = conf.getString("filterExpress");
		if(StringUtil.hasText(filter)){
			if(bldName.indexOf(filter)==0){
				secureKey = conf.getString("secureKey");

				try{
					String bldRoot = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
					String path = bldName + ".xml" ;
					File localFile = new File( bldRoot + "/"  + path);
					String txt = null;
					
					boolean needDownload = false;
					long lastModified=-1;
					// The check endpoint returns the remote modification time as text. Non-numeric
					// text raises NumberFormatException, reported as NOT_FOUND_BLD, while empty
					// text leaves lastModified at -1.
					URLReader checkReader = new URLReader(externalServerUrl + "/check/" + path);
					checkReader.setHeaderValue("secureKey",secureKey);
					txt = checkReader.getContentWhenSuccess("UTF-8");
					if(StringUtil.hasLength(txt)){
						lastModified = Long.parseLong(txt.trim());
					}
					
					// If the local file exists and the remote time is positive, it is downloaded
					// only when the timestamps differ. If it exists with no remote time, it is
					// deleted and not downloaded. If there is no local file, parent directories
					// are created and it is downloaded.
					if(localFile.exists()){
						if(lastModified>0){
							if(localFile.lastModified()!=lastModified){
								needDownload = true;
							}
						}else{
							localFile.delete();
						}
					}else{
						localFile.getParentFile().mkdirs();
						needDownload = true;
					}
					
					if(needDownload){
						String schemaUrl = externalServerUrl + "/schema/" + path + "?type=http" ;
						URLReader downloader = new URLReader(schemaUrl);
						downloader.setHeaderValue("secureKey",secureKey);
						String clientIp = getClientIp();
						if(clientIp!=null){
							downloader.setHeaderValue("X-Forwarded-For",clientIp);
						}
						// A zero-length download is deleted in finally, so the next check
						// downloads again.
						FileOutputStream fos = new FileOutputStream(localFile);
						try{
							downloader.copy(fos);
						}finally{
							StreamUtil.closeStream(fos);
							if(localFile.length()==0){
								localFile.delete();
							}
						}
						Logger.debug.println("create " + path + " " + lastModified);
						// Setting the local timestamp to the remote one makes the next check see
						// equal times and skip the download.
						if(lastModified>0){
							localFile.setLastModified(lastModified);
						}
					}
					// Returns true for any matching name, even when nothing was downloaded.
					return true;
				}catch (IOException ioe) {
					Logger.err.println("<f:LocalInteraction>  filteringBld error " + bldName ,ioe);
					throw new ResourceException("external server io error",ioe);
				}catch (NumberFormatException nfe) {
					throw new ResourceException("external server process error.NOT_FOUND_BLD");
				}
			}
		}
		return false;
	}
	
	/**
	 * Fills the caller's output instead of returning one. Unlike the other execute, it has no
	 * broker, cache, cache-reset or child-unit steps, and it binds the output schema and reference
	 * up front.
	 */
	@Override
	public void execute(String trcode, DataSet input, DataSet output) throws ResourceException {
		final int cc = concurrentExecuteCount.get();
		if(cc>blCtxFactory.getMaxConcurrentRequest()){
			throw new ResourceException("Bussiness logic processing is overload. " + cc );
		}
		boolean isFiltering=filteringBld(trcode);
		if("true".equals(useBldList)) {
			ThreadSession.getInstance().addAttribute("useBldList",trcode);
		}
		
		final BusinessLogicContext blctx = blCtxFactory.getBusinessLogicContext(trcode);
		IOSchema schema = blctx.getIOSchema();
		input.setIOSchema(schema, 0);
		output.setIOSchema(schema, 1);
		output.setReferenceDataSet(input);

		final SessionTracer tracer = SessionTracer.getInstance(this, blctx.getResourceAdapter().getName() + " "+trcode);
		tracer.start();
		boolean skipDebugLog = false;
		if(!"true".equals(input.getProperty("skip.debugLog")) && !"true".equals(schema.getProcessor().getProperty("skip.debugLog")) ) {
			Logger.dummy.println(new Logger.JsonView(input,4,trcode));
			Logger.debug.println(LOG_ID + "execute " +trcode );
		}else {
			skipDebugLog = true;
			Logger.dummy.println(LOG_ID + "execute " +trcode );
		}
		
		TransactionManager txManager = null;
		concurrentExecuteCount.incrementAndGet();
		boolean isSuccess = false;
		try{
			if(isFiltering){
				DataSet result =  executeExternal(trcode,input);
				// Copies the external result into the caller's output, because the caller keeps
				// its own reference.
				output.copy(result);
				isSuccess = true;
				return;
			}else{
				Connection conn = null;
				if(blctx.isTransactionSupport()){
					txManager = baseLocalConn.getTransactionManager();
					if(txManager==null){
						txManager = CoreApplication.getInstance().getTransactionManager();
						txManager.begin();
					}else{
						txManager = null;
					}
				}
				final SimpleConnectionSpec connSpec  = blctx.createSimpleConnectionSpec(baseLocalConn.getConnectionSpec());
				connSpec.setProperty("trcode",trcode);
				String datasourceNm = input.getProperty("dbms.datasource");
				if(datasourceNm!=null && datasourceNm.length()>0){
					connSpec.setProperty("datasource",datasourceNm);
				}
				String transactionType = schema.getProcessor().getProperty("dbms.transactionType");
				if(StringUtil.hasLength(transactionType)){
					connSpec.setProperty("transactionType",transactionType);
				}
				final String connectId = getConnectionId(blctx,connSpec);
				ResourceAdapter ra = blctx.getResourceAdapter();
				conn = baseLocalConn.getConnectionImpl(connectId);
				transactionType = schema.getProcessor().getProperty("dbms.transactionType");

				if(conn ==null){
					ConnectionFactory conn_factory = ra.getConnectionFactory();
					conn = conn_factory.getConnection(connSpec);				
					conn.setBaseConnection(baseLocalConn);
					baseLocalConn.setConnectionImpl(connectId,conn);
				}
				interact= conn.createInteraction();
				interact.execute(trcode, input, output);
				
				if(txManager!=null){
					txManager.commit();
					txManager=null;
				}
			}
			input.setIOSchema(schema, 0);
			output.setIOSchema(schema, 1);
			isSuccess = true;
			return;
		}catch(ResourceException re){
			// Here the processor's skip.errLog also suppresses logging, not only the input's.
			if(!"true".equals(input.getProperty("skip.errLog")) && !"true".equals(schema.getProcessor().getProperty("skip.errLog")) ) {
				Logger.err.println(LOG_ID + "interact err ["+trcode+"]" ,re);
			}
			throw re;
		}finally{
			concurrentExecuteCount.decrementAndGet();
			tracer.end();
			if(txManager!=null){
				txManager.rollback();
			}
			EventObject eventMap = new EventObject();
			eventMap.put("cf.df", trcode);
			eventMap.put("input", input);
			eventMap.put("output", output);
			FrameworkEventManager em = CoreApplication.getInstance().getFrameworkEventManager();
			em.raiseEvent("cf:corelogicBldProcess",eventMap);
			if(isSuccess) {
				em.raiseEvent("cf:corelogicBldProcessSuccess",eventMap);
			}else {
				em.raiseEvent("cf:corelogicBldProcessFail",eventMap);
			}
			
			if(!skipDebugLog) {
				Logger.dummy.println(new Logger.JsonView(output,5,trcode));
			}
		}
	}
	
	/**
	 * Detaches the schema before Java serialization and restores it as index 0 in finally, whether
	 * the call succeeds or fails. The response holds one object: a ResourceException, which is
	 * thrown to the caller, or the resulting DataSet.
	 */
	private DataSet executeExternal(String trcode, DataSet input) throws ResourceException {
		IOSchema schema=input.getIOSchema();
		input.removeIOSchema();
		HttpURLConnection conn =null;
		OutputStream out = null;
		ObjectInputStream ois =null;
		try{
			String urlTxt = externalServerUrl + "/process/" + trcode + ".obj";
			Logger.debug.println(LOG_ID + "execute " +urlTxt );
			URL url = new URL(urlTxt);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("secureKey",secureKey);
			conn.setRequestProperty("Content-Type", "application/octet-stream" );
			String clientIp = getClientIp();
			if(clientIp!=null){
				conn.setRequestProperty("X-Forwarded-For",clientIp);
			}
			out = conn.getOutputStream();
			writeParameter(out,input);
			out.flush();

			ois = new ObjectInputStream(new BufferedInputStream(conn.getInputStream()));
			Object result = ois.readObject();
			if(result instanceof ResourceException){
				throw (ResourceException)result;
			}
			return (DataSet)result;
		}catch(IOException ioe){
			throw new ResourceException("http object error",ioe);
		} catch (ClassNotFoundException cnfe) {
			throw new ResourceException("ClassNotFoundException",cnfe);
		}finally{
			StreamUtil.closeStream(out);
			StreamUtil.closeStream(ois);
			if(conn!=null){
				conn.disconnect();
			}
			input.setIOSchema(schema, 0);
		}
	}

	/**
	 * Wraps the stream in a buffered ObjectOutputStream; the flush pushes the buffered bytes out
	 * before the response is read.
	 */
	private void writeParameter(OutputStream os,DataSet input) throws IOException {
		final ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(os));
		oos.writeObject(input);
		oos.flush();
	}
	
	@Override
	public Connection getConnection() {
		return baseLocalConn;
	}
	
	@Override
	public void close() throws ResourceException {
		if(interact!=null){
			interact.close();
		}
	}

	public static void main(String arg[]) throws Exception {
		System.err.println("x");
		System.err.println("y");

	}
}
