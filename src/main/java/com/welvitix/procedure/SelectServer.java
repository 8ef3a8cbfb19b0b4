/*
 * Shows a modal dialog that lists saved calculation servers and lets the user add, delete or pick
 * one, then connects to the chosen server to learn which engines it offers. The list is built from
 * stored credentials, with localhost put first or removed as asked. Rows show decorated labels,
 * while the servers list and the credentials keep plain names. Choosing or adding a server goes
 * through retrieveEngineNames, which answers from a shared per-URL cache, from a remote manager
 * the dispatcher already holds, or by starting a Connector thread. That thread queries the server
 * while a ConnectorWatcher thread shows progress and reports a cancel or timeout, and both report
 * back through ServerConnectionListener callbacks.
 */
package com.welvitix.procedure;

import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.EngineInfo;
import com.welvitix.Credentials;
import com.welvitix.CredentialsManager;
import com.welvitix.MasterPassword;
import com.welvitix.ResourceManager;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.dialog.AddServerDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectServer extends JDialog {


	private static final long serialVersionUID = 2838757911949850635L;
	private static Logger m_log = LogManager.getLogger(SelectServer.class);

	/**
	 * Engines found per server URL, shared by every dialog and thread. It is filled by the
	 * Connector, by retrieveEngineNames and by setAvailableLocalEngines, and it is checked first
	 * so a known server is answered without connecting. It is synchronized because Connector
	 * threads write it off the event thread.
	 */
	private static Map<String, Map<String, EngineInfo>> availableEngines = Collections.synchronizedMap(new HashMap<String, Map<String, EngineInfo>>());

	/**
	 * Plain server names in display order; index i matches row i of the list, so the list data
	 * must be rebuilt with buildServerLabels after each change.
	 */
	private LinkedList<String> servers;
	private JList<String> list;
	private JButton ok;
	private JButton cancel;
	private JButton add;
	private JButton delete;
	private JCheckBox makeDefault;
	/**
	 * Told of the outcome when a server is chosen with OK; the add path passes null instead, so
	 * adding alone does not reach it.
	 */
	private ServerConnectionListener parentListener;
	/**
	 * Result for the caller to read through isSuccessfull after the modal dialog has closed.
	 */
	private boolean successfull;
	/**
	 * When true, the Connector builds no list of engines after a successful connection, so no
	 * information dialog appears.
	 */
	private boolean skipEngineInfoMessage;

	public SelectServer(Window owner, ServerConnectionListener parentListener, boolean insertLocalhost) {
		super(owner, ResourceManager.getResource("SELECT_SERVER"));

		// Application modal, so setVisible blocks the caller until dispose is called.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		this.parentListener = parentListener;
		setup(insertLocalhost);

		setLocationRelativeTo(owner);
	}

	public SelectServer(Window owner, boolean insertLocalhost) {
		super(owner, ResourceManager.getResource("SELECT_SERVER"));

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		// The owner must implement ServerConnectionListener, or this cast throws
		// ClassCastException.
		this.parentListener = (ServerConnectionListener)owner;
		setup(insertLocalhost);

		setLocationRelativeTo(owner);
	}

	/**
	 * Builds the list and buttons, then selects the current server; the buttons must exist before
	 * serverClicked runs at the end.
	 */
	@SuppressWarnings({ "serial" })
	public void setup(boolean insertLocalhost) {

		setSize( 450, 250);

		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));

		// Each credential's toString is taken as its plain server name.
		servers = new LinkedList<String>();
		for (Credentials cr : CredentialsManager.getInstance().getCredentials()) {
			servers.add(cr.toString());
		}

		// With insertLocalhost, localhost goes to the head unless a credential already yields that
		// name; without it, the first localhost entry is taken out.
		if (insertLocalhost) {
			boolean localHostMissing = true;
			for (Iterator<String> iterator = servers.iterator(); iterator.hasNext();) {
				if (iterator.next().equals("localhost")) {
					localHostMissing = false;
				}
			}
			if (localHostMissing) {
				servers.addFirst("localhost");
			}
		} else {
			servers.remove("localhost");
		}
		String[] labels = buildServerLabels();
		list = new JList<String>(labels);
		JScrollPane jsp = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click acts as OK, but only while OK is enabled, that is, with a row
				// selected and no connection under way; the event argument is not read, so null is
				// passed.
				if (ok.isEnabled() && e.getClickCount() == 2) {
					new ChangeServer().actionPerformed(null);
					return;
				}
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				serverClicked();
			}
		});


		JPanel buttonPanel = new JPanel( );
		// Four rows, one for each button, with 5 pixel gaps.
		JPanel buttons = new JPanel(new GridLayout(4, 1, 5, 5));

		this.add = new JButton(ResourceManager.getResource("BUTTON_ADD"));
		add.addActionListener(new AddServer());
		add.setEnabled(true);

		delete = new JButton(ResourceManager.getResource("BUTTON_DELETE"));
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The list shows decorated labels; the servers and credentials are kept by plain name.
				String selectedServer = WELVITIXPreferences.getServerName(list.getSelectedValue(), false);
				if(!selectedServer.equals("localhost")){
					servers.remove(selectedServer);
					Credentials cr = CredentialsManager.getInstance().forString(selectedServer);
					if (cr != null) {
						CredentialsManager.getInstance().removeCredentials(cr);
					}
					String[] labels = buildServerLabels();
					list.setListData(labels);
					list.setSelectedIndex(0);
				}else {
					JOptionPane.showMessageDialog(SelectServer.this, ResourceManager.getResource("LOCALHOST_DONT_DELETE"));
				}
			}
		});
		// The list was just built with no selection, so Delete and OK start disabled until
		// serverClicked runs below.
		if (list.isSelectionEmpty()) {
			delete.setEnabled(false);
		}
		cancel = new JButton(ResourceManager.getResource("BUTTON_CANCEL"));
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				successfull = false;
				dispose();
			}
		});

		makeDefault = new JCheckBox(ResourceManager.getResource("MAKE_DEFAULT"));

		ok = new JButton(ResourceManager.getResource("BUTTON_OK"));
		ok.addActionListener(new ChangeServer());
		if (list.isSelectionEmpty()) {
			ok.setEnabled(false);
		}

		buttons.add(add);
		buttons.add(delete);
		buttons.add(cancel);
		buttons.add(ok);

		buttonPanel.add(buttons);

		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(ok);

		main.add(jsp, BorderLayout.CENTER);
		main.add(buttonPanel, BorderLayout.EAST);
		main.add(makeDefault, BorderLayout.SOUTH);

		getContentPane().add(main, BorderLayout.CENTER);

		// The current server is looked up by its decorated label because that is what the rows
		// hold; if no row matches, the selection stays empty and serverClicked keeps OK and Delete
		// off.
		String decoratedCurrentServerName = WELVITIXPreferences.getServerName(
				WELVITIXPreferences.getCurrentCalculationServer(), true);
		list.setSelectedValue(decoratedCurrentServerName, true);
		serverClicked();
	}

	public void setDisplayEngineInfoMessage(boolean display) {
		this.skipEngineInfoMessage = !display;
	}

	/**
	 * All four buttons are switched together so nothing can be pressed while a connection is under
	 * way.
	 */
	private void enableButtons(boolean state) {
		ok.setEnabled(state);
		add.setEnabled(state);
		delete.setEnabled(state);
		cancel.setEnabled(state);
	}

	/**
	 * Reports the engines for serviceUrl to whichever listeners are not null. It answers from the
	 * cache at once, or from a remote manager the dispatcher already holds, or else asks for
	 * credentials and starts a Connector, in which case the answer comes later from that thread.
	 * Null credentials are reported to both listeners as cancelled.
	 */
	public static void retrieveEngineNames(
			final String serviceUrl,
			final ServerConnectionListener dialogListener,
			final ServerConnectionListener parentListener,
			Window parent,
			boolean skipEngineInfoMessage) {

		Map<String, EngineInfo> engines = availableEngines.get(serviceUrl);
		if (engines != null) {
			m_log.debug("Engines are already available for " + serviceUrl);
			if (dialogListener != null) {
				dialogListener.connected(availableEngines.get(serviceUrl));
			}
			if (parentListener != null) {
				parentListener.connected(availableEngines.get(serviceUrl));
			}

		} else {

			try {

				final ProcedureDispatcher dispatcher = ProcedureDispatcher.getInstance();

				if (dispatcher.isRemoteManagerAvailable(serviceUrl)) {

					m_log.debug("Remote manager available, getting engine info for " + serviceUrl);

					// The remote manager is already registered with the dispatcher, so it is queried directly
					EngineInfo[] enginesInfo = dispatcher.getEnginesInfo(serviceUrl);
					m_log.info("Successfully retrieved engine names from " + serviceUrl);

					Map<String, EngineInfo> availableEngines = toMap(enginesInfo);

					SelectServer.availableEngines.put(serviceUrl, availableEngines);

					if (dialogListener != null) {
						dialogListener.connected(availableEngines);
					}

					if (parentListener != null) {
						parentListener.connected(availableEngines);
					}

				} else {

					m_log.info("Remote manager not available, connecting to " + serviceUrl);

					// Parsed only so a malformed URL throws URISyntaxException before credentials
					// are asked for; the URI object is not kept.
					new URI(serviceUrl);

					Credentials credentials = CredentialsManager.getInstance().getCredentials(parent, serviceUrl);
					if (credentials != null) {
						// The connection runs on its own thread, so the listeners are later called
						// from the Connector or watcher thread, not from the event thread.
						Connector connector = new Connector(serviceUrl, dialogListener, parentListener, parent, skipEngineInfoMessage);
						new Thread(connector, "Connector to " + serviceUrl).start();
					} else {
						if (dialogListener != null) {
							dialogListener.cancelled();
						}
						if (parentListener != null) {
							parentListener.cancelled();
						}
					}
				}

			} catch (URISyntaxException use) {

				// An invalid URL shows a message on the parent window and is reported as failed to
				// the dialog listener.
				JOptionPane.showMessageDialog(
						parent,
						ResourceManager.getResource("INVALID_URL") +  ": " + use.getMessage());

				if (dialogListener != null) {
					dialogListener.failed(use);
				}

			} catch (RemoteException re) {
				if (dialogListener != null) {
					dialogListener.failed(re);
				}
			}
		}
	}

	public boolean isSuccessfull() {
		return successfull;
	}

	/**
	 * Falls back to the current calculation server when no row is selected, then returns the name
	 * in decorated or plain form as asked.
	 */
	public String getSelectedUrl(boolean decorated) {
		String serviceUrl = list.getSelectedValue();
		if (serviceUrl == null) {
			serviceUrl = WELVITIXPreferences.getCurrentCalculationServer();
		}
		serviceUrl = WELVITIXPreferences.getServerName(serviceUrl, decorated);
		return serviceUrl;
	}

	/**
	 * Builds one decorated label per server, in the same order, so a row index is also an index
	 * into servers.
	 */
	private String[] buildServerLabels() {
		String[] labels = new String[servers.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = WELVITIXPreferences.getServerNameDecorated(servers.get(i));
		}
		return labels;
	}

	/**
	 * Stores the engines available on localhost.
	 *
	 * @param engines engines available locally
	 */
	public static void setAvailableLocalEngines(EngineInfo[] engines) {
		// Stored under the key localhost, the key retrieveEngineNames looks up when the plain name
		// is localhost, so no connection is made for it.
		availableEngines.put("localhost", toMap(engines));
	}

	public static Map<String, EngineInfo> getAvailableLocalEngines() {
		return availableEngines.get("localhost");
	}

	/**
	 * Returns map containing engines available for given server url
	 *
	 * @param serviceURL server url
	 * @return engines keyed by name, empty if none are known
	 */
	public static Map<String, EngineInfo> getAvailableEngines(String serviceURL) {
		// Never returns null: an unknown URL gives a new empty map, and changes to that map are
		// not stored.
		Map<String, EngineInfo> result = availableEngines.get(serviceURL);
		if (result == null) {
			result = new HashMap<String, EngineInfo>();
		}
		return result;
	}

	/*
	 * Inner Classes
	 */
	private class AddServer implements ActionListener, ServerConnectionListener {

		private Credentials credentials;
		private String serviceUrl;

		@Override
		public void actionPerformed(ActionEvent e) {

			AddServerDialog addServerDialog = new AddServerDialog(SelectServer.this);
			addServerDialog.setVisible(true);

			// A null result means the add dialog was closed without entering a server.
			credentials = addServerDialog.getCredentials();
			if (credentials == null) {
				return; // dialog cancelled
			}

			serviceUrl = credentials.toString();

			// Saved before connecting so the credentials exist during the attempt; each
			// non-success callback below removes them.
			CredentialsManager.getInstance().saveCredentialByLoginHostname(credentials);

			enableButtons(false);

			// No parent listener is passed, so adding a server does not change the current server
			// or close this dialog.
			retrieveEngineNames(serviceUrl, this, null, SelectServer.this, skipEngineInfoMessage);
		}

		@Override
		public void connected(Map<String, EngineInfo> availableEngines) {
			// The new server becomes the first row and is selected; moveToHead keeps the stored
			// credential order the same as the list.
			servers.addFirst(serviceUrl);
			String[] labels = buildServerLabels();
			list.setListData(labels);
			list.setSelectedIndex(0);
			CredentialsManager.getInstance().moveToHead(serviceUrl);
			enableButtons(true);
			successfull = true;
		}

		@Override
		public void failed(Exception ex) {
			CredentialsManager.getInstance().removeCredentials(serviceUrl);
			JOptionPane.showMessageDialog(
					SelectServer.this,
					ResourceManager.getResource("SERVER_UNAVAILABLE") + " " + serviceUrl + " " + ex.getMessage());
			enableButtons(true);
			successfull = false;
		}

		@Override
		public void cancelled() {
			CredentialsManager.getInstance().removeCredentials(serviceUrl);
			enableButtons(true);
			successfull = false;
		}

		@Override
		public void timeouted() {
			CredentialsManager.getInstance().removeCredentials(serviceUrl);
			JOptionPane.showMessageDialog(			SelectServer.this,
					ResourceManager.getResource("SERVER_UNAVAILABLE") + " " + serviceUrl);

			enableButtons(true);
			successfull = false;
		}
	}

	/**
	 * Handles OK and double clicks. It connects to the selected server and, on success, makes it
	 * current, updates the default from the checkbox, moves it to the head and closes the dialog.
	 */
	private class ChangeServer implements ActionListener, ServerConnectionListener {

		private String serviceUrl;
		private boolean isDefault;

		@Override
		public void actionPerformed(ActionEvent e) {

			serviceUrl = list.getSelectedValue();

			// With no row selected, the dialog closes without connecting and successfull keeps its
			// value.
			if (serviceUrl == null) {
				dispose();
				return;
			}

			serviceUrl = WELVITIXPreferences.getServerName(serviceUrl, false);

			// Recorded before connecting, so connected compares against the default as it stood
			// when OK was pressed.
			isDefault = serviceUrl.equals(WELVITIXPreferences.getDefaultCalculationServer());

			// Disabled before connecting: a failure or cancel told at once enables them again.
			enableButtons(false);

			retrieveEngineNames(serviceUrl, this, parentListener, SelectServer.this, skipEngineInfoMessage);
		}

		@Override
		public void connected(Map<String, EngineInfo> availableEngines) {

			WELVITIXPreferences.setCurrentCalculationServer(serviceUrl);

			// A server that was not the default becomes default when the box is ticked. The
			// default server with the box cleared clears the default. In the other two cases the
			// default is left alone.
			if (!isDefault && makeDefault.isSelected()) {
				WELVITIXPreferences.setDefaultCalculationServer(serviceUrl);
			} else if (isDefault && !makeDefault.isSelected()){
				WELVITIXPreferences.setDefaultCalculationServer(null);
			}

			// Removing before addFirst moves the server to the head without making a duplicate
			// entry.
			servers.remove(serviceUrl);
			servers.addFirst(serviceUrl);
			CredentialsManager.getInstance().moveToHead(serviceUrl);
			successfull = true;
			// Closing the modal dialog returns control to the code that opened it.
			dispose();
		}

		@Override
		public void failed(Exception ex) {
			// Buttons are enabled again so the user can pick another server after the message.
			JOptionPane.showMessageDialog(
					SelectServer.this,
					ResourceManager.getResource("SERVER_UNAVAILABLE")
							+ " " + serviceUrl +  "\n" + ex.getMessage());
			successfull = false;
			enableButtons(true);

		}

		@Override
		public void cancelled() {
			successfull = false;
			enableButtons(true);

		}

		@Override
		public void timeouted() {
			JOptionPane.showMessageDialog(
					SelectServer.this,
					ResourceManager.getResource("SERVER_UNAVAILABLE")
							+ " " + serviceUrl);
			successfull = false;
			enableButtons(true);
		}
	}

	/****
	 * Utility class which connects to Commonplatform Server, to obtain a remote manager along
	 * with a list of available engines on the connected host
	 */
	private static class Connector implements Runnable {

		private String serviceUrl;
		private Window parent;

		private ServerConnectionListener dialogListener;
		private ServerConnectionListener parentListener;
		private boolean skipEngineInfoMessage;

		public Connector(String serviceUrl, ServerConnectionListener dialogListener,
				ServerConnectionListener parentListener, Window parent, boolean skipEngineInfoMessage) {
			this.serviceUrl = serviceUrl;
			this.parent = parent;
			this.dialogListener = dialogListener;
			this.parentListener = parentListener;
			this.skipEngineInfoMessage = skipEngineInfoMessage;
		}

		@Override
		public void run() {

			// The master password is asked for only if none is held; if there is still none
			// afterwards, both listeners get cancelled and no connection is tried.
			if (MasterPassword.getPassword() == null) {
				MasterPassword.collectMasterPassword(parent);
			}

			if (MasterPassword.getPassword() == null) {
				if (dialogListener != null) {
					dialogListener.cancelled();
				}
				if (parentListener != null) {
					parentListener.cancelled();
				}
				return;
			}

			m_log.debug("Master password collected");

			// The watcher starts before the blocking call, so progress, user cancel and timeout
			// work while the server is queried.
			ConnectorWatcher watcher = new ConnectorWatcher(serviceUrl, dialogListener, parentListener, parent);

			new Thread(watcher, "Connector watcher for " + serviceUrl).start();

			try {

				IRemoteCalculationManager rcm = RemoteCalculationManagerFactory.get(serviceUrl);

				// A null manager means the URL cannot be handled; the watcher is stopped and both
				// listeners get failed.
				if (rcm == null) {

					watcher.stopWatcher = true;

					RemoteException re = new RemoteException("Cannot handle requested url: " + serviceUrl);
					if (dialogListener != null) {
						dialogListener.failed(re);
					}
					if (parentListener != null) {
						parentListener.failed(re);
					}
					return;
				}

				m_log.debug("Connector watcher executed, querying remote calculation manager");

				// query engines info
				EngineInfo[] enginesInfo = rcm.getEnginesInfo();

				m_log.debug("Engine info arrived");

				// Once the watcher has reported a cancel or timeout, a late answer is ignored, so
				// the listeners do not also hear this outcome.
				if (!watcher.cancelled && !watcher.timeouted) {


					Map<String, EngineInfo> availableEngines = null;

					// A null array is reported as cancelled, a non-empty one as connected after it
					// is registered and cached, and an empty one as cancelled.
					if (enginesInfo == null) {

						m_log.info("Failed to query available engines");
						watcher.stopWatcher = true;
						if (dialogListener != null) {
							dialogListener.cancelled();
						}
						if (parentListener != null) {
							parentListener.cancelled();
						}

					} else if (enginesInfo.length > 0) {

						ProcedureDispatcher.getInstance().addRemote(serviceUrl, rcm);
						m_log.info("Successfully connected to " + serviceUrl);
						watcher.stopWatcher = true;

						availableEngines = toMap(enginesInfo);
						// Cached so later retrieveEngineNames calls for this URL are answered
						// without connecting.
						SelectServer.availableEngines.put(serviceUrl, availableEngines);

						if (dialogListener != null) {
							dialogListener.connected(availableEngines);
						}
						if (parentListener != null) {
							parentListener.connected(availableEngines);
						}
					} else {

						m_log.info("Successfully connected to " + serviceUrl + " but received empty engine list");
						watcher.stopWatcher = true;
						if (dialogListener != null) {
							dialogListener.cancelled();
						}
						if (parentListener != null) {
							parentListener.cancelled();
						}
					}


					// The text depends on the answer: one line for null, one for an empty array,
					// and an engine list for a non-empty one unless skipEngineInfoMessage is set,
					// in which case the text stays empty and no dialog appears.
					StringBuffer message = new StringBuffer();
					if (enginesInfo == null) {
						message.append("Failed to query available engines");
					} else {
						if (enginesInfo.length == 0) {
							message.append("Unavailable all plug-ins");
						} else {

							if (!skipEngineInfoMessage) {
								message.append("Available plug-ins:");

								String processLabel = ResourceManager.getResource("RUN_PROC_PROCESS");
								String processesLabel = ResourceManager.getResource("RUN_PROC_PROCESSES");

								for (EngineInfo item : enginesInfo) {
									message.append('\n').append(" * ").append(item.getEngineName()).append(" - ");
									message.append(item.getMaxProcesses());
									// An engine with a maximum of 1 gets the singular label, as in
									// " * name - 1 " followed by RUN_PROC_PROCESS; a maximum of 4
									// gets RUN_PROC_PROCESSES.
									if (item.getMaxProcesses() == 1) {
										message.append(' ').append(processLabel);
									} else {
										message.append(' ').append(processesLabel);
									}
								}
							}
						}
					}

					if (message.length() > 0) {
						// Shown through invokeLater because this code runs on the Connector
						// thread, not the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(
										parent,
										message.toString(),
										ResourceManager.getResource("SELECT_SERVER"),
										JOptionPane.INFORMATION_MESSAGE);

							}
						});
					}
				}

			} catch (RemoteException re) {
				// After the watcher has reported a cancel or timeout, a remote error is only
				// logged.
				if (!watcher.cancelled && !watcher.timeouted) {
					watcher.stopWatcher = true;
					if (dialogListener != null) {
						dialogListener.failed(re);
					}
					if (parentListener != null) {
						parentListener.failed(re);
					}
				}
				m_log.error("Failed to retrieve engines info", re);
			}
		}
	}

	/**
	 * Connection watcher which closes itself after 200 seconds or when stopWatcher is set to true. Displays a progress
	 * monitor while waiting.
	 */
	private static class ConnectorWatcher implements Runnable {

		/**
		 * Each step sleeps 500 ms, so 400 steps make the 200 second limit; it is also the progress
		 * monitor's maximum.
		 */
		private static final int WATCH_STEPS = 400;

		private String serviceUrl;

		private ServerConnectionListener dialogListener;
		private ServerConnectionListener parentListener;

		private Component parent;

		/**
		 * Flags shared across threads: stopWatcher is set by the Connector, while cancelled and
		 * timeouted are set here and read by the Connector.
		 */
		private volatile boolean stopWatcher;
		private volatile boolean cancelled;
		private volatile boolean timeouted;

		public ConnectorWatcher(String serviceUrl, ServerConnectionListener dialogListener,
				ServerConnectionListener parentListener, Component parent) {
			this.serviceUrl = serviceUrl;
			this.dialogListener = dialogListener;
			this.parentListener = parentListener;
			this.parent = parent;
		}

		@Override
		public void run() {

			ProgressMonitor connectionMonitor = new ProgressMonitor(
					parent,
					"Connecting to " + serviceUrl,
					null,
					0,
					WATCH_STEPS);
			// The progress window may pop up after about 50 ms.
			connectionMonitor.setMillisToDecideToPopup(50);
			connectionMonitor.setMillisToPopup(50);

			for (int i = 1; i <= WATCH_STEPS; i++) {

				try {
					// An interrupt is ignored, so the loop ends only on a user cancel, on
					// stopWatcher or after the last step.
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					// just continue
				}

				// Cancel is checked before stop, so a user cancel seen in the same step is still
				// reported to the listeners.
				if (connectionMonitor.isCanceled()) {
					m_log.debug("Connection watcher cancelled");
					cancelled = true;
					if (dialogListener != null) {
						dialogListener.cancelled();
					}
					if (parentListener != null) {
						parentListener.cancelled();
					}
					break;
				}

				if (stopWatcher) {
					// Logged as a share of the limit; for example, stopping at step 100 gives
					// floor(100 / 400 * 100) = 25 percent.
					int progress = (int) (Math.floor(((double) i / (double) WATCH_STEPS) * 100D));
					m_log.debug("Connection watcher stopped at " + progress + "%");
					break;
				}

				connectionMonitor.setProgress(i);

				// At the last step the timeout is reported and the loop then ends by itself.
				if (i == WATCH_STEPS) {
					m_log.info("Connection watcher timeouted");
					timeouted = true;
					if (dialogListener != null) {
						dialogListener.timeouted();
					}
					if (parentListener != null) {
						parentListener.timeouted();
					}
				}
			}
			// Reached after every way out of the loop, so the progress window is always closed.
			connectionMonitor.close();
		}
	}

	/**
	 * Keys engines by name; with duplicate names the later entry wins, and a null array gives an
	 * empty map.
	 */
	private static Map<String, EngineInfo> toMap(EngineInfo[] array) {
		Map<String, EngineInfo> map = new HashMap<String, EngineInfo>();
        if (array != null){
           for (EngineInfo info : array) {
                   map.put(info.getEngineName(), info);
           }
        }
		return map;
	}

	/**
	 * OK and Delete follow whether a row is selected; the checkbox is ticked when the selected
	 * label is in decorated form.
	 */
	private void serverClicked() {
		if (list.isSelectionEmpty()) {
			delete.setEnabled(false);
			ok.setEnabled(false);
		} else {
			delete.setEnabled(true);
			ok.setEnabled(true);
			// set 'make default' check box
			String selectedServer = list.getSelectedValue();
			makeDefault.setSelected(WELVITIXPreferences.isServerNameDecorated(selectedServer));
		}
	}
}
