/*
 * Picks a proxy for each URI from the stored credentials. The first credentials that name a proxy
 * host and whose host matches the URI's host, ignoring case, give a SOCKS proxy. Otherwise the
 * fallback selector decides, or the connection goes direct. Failed connections are logged and
 * passed on to the fallback.
 */
package com.welvitix;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends connections to a server through the SOCKS proxy stored with its credentials; other
 * connections go to the fallback selector, or directly when there is none.
 */
public class WELVITIXProxySelector extends ProxySelector {

	private static final Logger m_log = LogManager.getLogger(WELVITIXProxySelector.class);

	private static final int DEFAULT_SOCKS_PORT = 1080;

	private final ProxySelector fallback;

	public WELVITIXProxySelector(ProxySelector fallback) {
		this.fallback = fallback;
	}

	@Override
	public List<Proxy> select(URI uri) {
		for (Credentials cr : CredentialsManager.getInstance().getCredentials()) {
			// The first match wins; a URI without a host matches none, since equalsIgnoreCase is
			// false for null.
			if (cr.getProxyHostName() != null && cr.getHostName().equalsIgnoreCase(uri.getHost())) {
				// With no stored proxy port, 1080 is used.
				int port = cr.getProxyPort() != null ? cr.getProxyPort() : DEFAULT_SOCKS_PORT;
				return List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(cr.getProxyHostName(), port)));
			}
		}
		// Without a fallback, connect directly.
		return fallback != null ? fallback.select(uri) : List.of(Proxy.NO_PROXY);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress proxy, IOException failure) {
		m_log.warn("Cannot connect to " + uri + " through " + proxy, failure);
		if (fallback != null) {
			fallback.connectFailed(uri, proxy, failure);
		}
	}
}
