package corelogic.adapter.io;

import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The tcp adapter: its BLDs send their input fields to a server and read the reply into their
 * output fields (TcpInteraction, TcpProcessor), over pooled connections to the servers, taken in turn.
 * Without servers each BLD names its own (processor properties server.ip/server.port or input "server").
 */
public class TcpResourceAdapter extends AbstractResourceAdapter implements ResourceAdapter {
    private List<InetSocketAddress> inetSocketAddressList = new ArrayList<InetSocketAddress>();
    private int maxPoolSize = 10;

    public TcpResourceAdapter() {
        super();
        name = "tcp";
        // The connection factory gets this adapter so it can read the servers and the pool size.
        connectionFactory = new TcpConnectionFactory(this);
    }

    /** "ip:port" of each server, separated by commas; empty for none. */
    public void setServers(String servers) {
        List<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
        // Example: "hostA:7000, hostB:7001" gives two addresses; items with no text between commas
        // are skipped.
        for (String server : StringUtil.split(servers, ",")) {
            if (StringUtil.hasText(server)) {
                String[] items = StringUtil.split(server.trim(), ":");
                // A port that is not a number throws NumberFormatException.
                list.add(new InetSocketAddress(items[0], Integer.parseInt(items[1])));
            }
        }
        // The list is replaced whole, never changed in place, so a reader holding the old list
        // still sees all of it.
        inetSocketAddressList = list;
    }

    List<InetSocketAddress> getInetSocketAddressList() {
        return inetSocketAddressList;
    }

    /** Most idle connections kept for reuse. */
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    int getMaxPoolSize() {
        return maxPoolSize;
    }

    @Override
    public String getProcessorClassName() {
        return TcpProcessor.class.getName();
    }

    @Override
    public void start() {
        Logger.info.println("<l:adapter> Tcp adapter start " + inetSocketAddressList);
    }
}
