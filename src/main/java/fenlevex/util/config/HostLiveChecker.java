/*
 * Holds a comma-separated list of URIs as a dynamic config value. Reading it through toString
 * yields the first URI whose host accepts a TCP connection, or null when none does. setValue
 * parses each URI into a HostInfo with a socket address, logging and skipping entries that fail.
 * Every toString call probes the hosts again in list order.
 */
package fenlevex.util.config;

import fenlevex.CoreApplication;
import fenlevex.DynamicConfigProperty;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class HostLiveChecker implements DynamicConfigProperty{
	List<HostInfo> hostInfos = new ArrayList<HostInfo>();
	@Override
	public void setValue(String value) {
		// Entries are appended, so repeated calls accumulate rather than replace the list.
		String[] uris= StringUtil.split(value,",");
		for(String uri : uris){
			try{
				HostInfo hostInfo = new HostInfo(uri);
				hostInfos.add(hostInfo);
			}catch( URISyntaxException | RuntimeException se){
				Logger.warn.println("<HostLiveChecker> uri error:" + uri);
			}
		}
	}
	@Override
	public String toString() {
		for(HostInfo hostInfo : hostInfos){
			if(hostInfo.isLive()){
				return hostInfo.toString();
			}
		}
		return null;
	}
	
	private static class HostInfo{
		private String uriStr;
		private InetSocketAddress address;

		HostInfo(String uriStr) throws URISyntaxException{
			this.uriStr = uriStr;
			URI uri = new URI(uriStr);
			String host = uri.getHost();
			int port = uri.getPort();
			String schema = uri.getScheme().toLowerCase();
			if(port < 0){
				if(schema.equals("https")){
					port = 443;
				}else if(schema.equals("http")){
					port = 80;
				}else if(schema.equals("ftp")){
					port = 21;
				}else if(schema.equals("sftp") || schema.equals("ssh")){
					port = 22;
				}
			}
			address = new InetSocketAddress(host,port);
		}
		boolean isLive(){
			// Defaults to 200 ms unless the "HostLiveChecker.timeout" attribute parses as an
			// integer; it is read again on every probe.
			int  timeout = 200;
			try{
				timeout = Integer.parseInt(CoreApplication.getInstance().getAttributeText("HostLiveChecker.timeout"));		
			}catch(Exception e){}
			try{
				Socket ss = new Socket();
				// A connection within the timeout counts as live and is closed at once; any
				// exception counts as not live.
				ss.connect(address, timeout);
				ss.close();
				return true;
			}catch(Exception e){}
			return false;
		}
		public String toString(){
			return uriStr;
		}
	}

}
