/*
 * Wraps java.awt.Desktop in a lazily created single instance, so callers can ask which desktop
 * actions are available and open, edit, print, mail or browse through the platform's default
 * applications. Each action method first asks Desktop whether that action is supported and throws
 * DesktopException with a message when it is not. launchBrowser is the exception: it returns
 * without doing anything when browsing is unsupported.
 */
package com.welvitix;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A wrapper for the Desktop API.
 */
public class DesktopUtility {

  private static Logger m_log = LogManager.getLogger(DesktopUtility.class);

    /*
     * Singleton implementation
    */
    private static DesktopUtility m_Instance = null;


    /**
     * Creates the instance on the first call; the constructor also stores itself into m_Instance,
     * so later calls return that same object.
     */
    public static DesktopUtility getInstance()
    {
        if (m_Instance == null)
        {
            m_Instance = new DesktopUtility();
        }
        return m_Instance;
    }

    /*
     * Wrapped desktop object
     */
    private Desktop m_Desktop;

    /**
     * Private to enforce the singleton pattern
     */
    private DesktopUtility ()
    {
        // Returns early if an instance already exists, which leaves the new object's m_Desktop
        // unset.
        if (m_Instance != null)
        {
            m_log.debug("Attempting to re-instantiante ProjectManager");
            return;
        }
        m_Instance=this;
        // Desktop.getDesktop throws UnsupportedOperationException on platforms without desktop
        // support, so that failure surfaces from the first getInstance call.
        m_Desktop = Desktop.getDesktop();
    }


    public boolean isSupported()
    {
        // A static check that does not use the wrapped Desktop object.
        return Desktop.isDesktopSupported();
    }

    public boolean isBrowserSupported()
    {
        return m_Desktop.isSupported(Desktop.Action.BROWSE);
    }

    public boolean isMailSupported()
    {
        return m_Desktop.isSupported(Desktop.Action.MAIL);
    }

    public boolean isOpenActionSupported()
    {
        return m_Desktop.isSupported(Desktop.Action.OPEN);
    }

    public boolean isEditActionSupported()
    {
        return m_Desktop.isSupported(Desktop.Action.EDIT);
    }

    public boolean isPrintActionSupported()
    {
        return m_Desktop.isSupported(Desktop.Action.PRINT);
    }

    public void openFile(File file) throws Exception
    {
        if (isOpenActionSupported())
        {
          m_Desktop.open(file);
        }
        else
        {
            throw new DesktopException ("Open action is not supported by the desktop");
        }
    }

    public void editFile(File file) throws Exception
    {
        if (isEditActionSupported())
        {
          m_Desktop.edit(file);
        }
        else
        {
            throw new DesktopException ("Edit action is not supported by the desktop");
        }
    }

    public void printFile(File file) throws Exception
    {
        if (isPrintActionSupported())
        {
          m_Desktop.print(file);
        }
        else
        {
            throw new DesktopException ("Print action is not supported by the desktop");
        }
    }

    public void sendMail(String recipient, String subject, File[] attachments) throws Exception
    {
        if (isMailSupported())
        {
          if (recipient != null )
          {
              // The three-argument URI constructor quotes characters that are illegal in a URI to
              // build a mailto URI for the recipient; with a null recipient, the mail client opens
              // with no address filled in.
              URI uriMailTo = new URI("mailto", recipient ,null);
              m_Desktop.mail(uriMailTo);
          }
          else
          {
              m_Desktop.mail();
          }
        }
        else
        {
            throw new DesktopException ("Mail action is not supported by the desktop");
        }
    }

    public void launchBrowser(String pageURL ) throws Exception
    {
        if (isBrowserSupported())
        {
          // A malformed pageURL makes the URI constructor throw URISyntaxException before any
          // browser is launched.
          URI uri= new URI(pageURL);
          m_Desktop.browse(uri);
        }
    }

}
