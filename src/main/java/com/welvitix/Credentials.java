package com.welvitix;

import java.util.Date;

/**
 * How to log in to one calculation server: the server URL protocol://login@host, a password
 * and/or a private key, an optional SOCKS proxy, and for PLGrid the certificate password and the
 * user proxy certificate fetched with it.
 */
public class Credentials {

	/** Whether a PLGrid user proxy certificate must be fetched before the server can be used. */
	public enum Type {
		LOGIN, CERTIFICATE_TO_BE_RETRIEVED
	}

	final Protocol protocol;
	final String login;
	final String hostName;
	String password;
	String privateKeyPath;
	String privateKeyPassphrase;
	String proxyHostName;
	Integer proxyPort;
	String proxyLogin;
	String proxyPassword;
	String certificatePassword;
	String certificateProxy;
	Date certificateProxyValidUntil;
	/** The stored secrets, still encrypted with the master password; null once opened. */
	String sealedSecrets;

	public Credentials(Protocol protocol, String login, String hostName) {
		this.protocol = protocol;
		this.login = login;
		this.hostName = hostName;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public String getLogin() {
		return login;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public void setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath;
	}

	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	/** The SOCKS proxy host, or null for none. */
	public String getProxyHostName() {
		return proxyHostName;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public String getProxyLogin() {
		return proxyLogin;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public String getCertificatePassword() {
		return certificatePassword;
	}

	public void setCertificatePassword(String certificatePassword) {
		this.certificatePassword = certificatePassword;
	}

	public String getCertificateProxy() {
		return certificateProxy;
	}

	/** Keeps a fetched user proxy certificate (Base64) until it expires. */
	public void setCertificateProxy(String certificateProxy, Date validUntil) {
		this.certificateProxy = certificateProxy;
		this.certificateProxyValidUntil = validUntil;
	}

	public Type getType() {
		boolean proxyMissing = certificateProxy == null || certificateProxyValidUntil == null || certificateProxyValidUntil.before(new Date());
		return protocol == Protocol.PLGRID && proxyMissing ? Type.CERTIFICATE_TO_BE_RETRIEVED : Type.LOGIN;
	}

	/** The server URL, protocol://login@host. */
	@Override
	public String toString() {
		return protocol.getPrefix() + login + "@" + hostName;
	}
}
