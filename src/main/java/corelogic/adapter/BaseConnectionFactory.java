/*
 * Chooses how business-logic calls are made: an in-process LocalConnection, or an
 * HttpObjectConnection when a server URL is set on the factory or given in the connection spec.
 */
package corelogic.adapter;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.log.Logger;

public class BaseConnectionFactory implements ConnectionFactory {
	private static final String LOG_ID = "<l:BaseConnectionFactory> ";
	private String bldServerUrl =null;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null or blank values are ignored and the previous URL is kept.
	 */
	public void setBldServerUrl(String bldServerUrl) {
		if(bldServerUrl!=null  && bldServerUrl.trim().length()>0){
			this.bldServerUrl = bldServerUrl;
			Logger.info.println(LOG_ID + "Execute Local BLD Server:" + this.bldServerUrl);
		}
	}
	
	public BaseConnectionFactory(){
		super();
	}
	
	@Override
	public Connection getConnection() throws ResourceException {
		if(bldServerUrl==null){
			return new LocalConnection();
		}else{
			return new HttpObjectConnection(bldServerUrl);
		}
	}
	
	/**
	 * A spec's corelogic.server.url takes precedence and builds the HTTP connection from the whole
	 * spec; otherwise the factory URL decides, and the spec reaches only a local connection.
	 */
	@Override
	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		if(spec==null){
			return getConnection();
		}
		String url = spec.getProperty("corelogic.server.url");
		if(url !=null){
			return new HttpObjectConnection(spec);
		}
		if(bldServerUrl==null){
			return new LocalConnection(spec);
		}
		return new HttpObjectConnection(bldServerUrl);
	}
}
