/*
 * Builds the remote calculation manager that matches a service URL's scheme. "ssh", or any scheme
 * containing "queue", gets the SSH manager, and "plgrid" gets the PLGrid manager. Any other scheme
 * returns null, or trips an assertion when assertions are enabled.
 */
package com.welvitix.procedure;

import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.welvitix.queue.http.WELVITIXForPLGridCalculationManager;
import com.welvitix.queue.ssh.WELVITIXOverSSHCalculationManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Creates the remote calculation manager matching the scheme of a service URL.
 */
public class RemoteCalculationManagerFactory
{
	public static IRemoteCalculationManager get(String serviceUrl)
	{
		URI url = null;
		try
		{
			url = new URI(serviceUrl);
		}
		catch (URISyntaxException e)
		{
			// With assertions disabled, url stays null and the method returns null.
			assert (false) : "Input should have been validated by now! " + serviceUrl;
		}
		// The queue check is a substring test, so for example "myqueue" also selects the SSH
		// manager.
		if (url != null && url.getScheme() != null
				&& (url.getScheme().equals("ssh") || url.getScheme().contains("queue")))
		{
			return new WELVITIXOverSSHCalculationManager(url);
		}
		else if (url != null && url.getScheme() != null && url.getScheme().equals("plgrid"))
		{
			return new WELVITIXForPLGridCalculationManager(url);
		}
		assert (false) : "RCM not available for " + serviceUrl;
		return null;
	}
}
