/*
 * Shows a Swing proxy-settings dialog during install or when the "update" argument is given,
 * checks the proxy typed in by making one HTTPS request through it, and writes the choice to the
 * agent XML config. The button listener gathers field values into a key/value map, checks any
 * chosen proxy with isProxyConnectable, encrypts a password with a SHA key, then creates or
 * updates the config file and ends the JVM with code 0. Closing the window ends it with -1. The
 * radio-button and checkbox listeners share the widget fields and keep which inputs are enabled in
 * step with the current choice.
 */
package com.calvodex.dsp.casb.install;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CustomSysProps;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.encdec.EncDecUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.LoggerExt;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * Each instance builds and shows its own frame, and the private constructor is reached only
 * through main, so one run of the program shows at most one dialog.
 */
public class InstallationProxySettings {

	/**
	 * Assigned in the static block below, only after logging has been set up.
	 */
	private static final Logger LOGGER;
	// PROXY SETTINGS FRAME - LABELS, BUTTONS AND ALERTS
	private static final String BTN_NEXT = "Next";
	private static final String BTN_SAVE = "Save";
	private static final String RADIO_DIRECT = "Direct Connection";
	private static final String RADIO_USE_PROXY_SERVER = "Use Proxy Server";
	private static final String CHECK_BOX_AUTHENTICATION = "Authentication";
	private static final String LABEL_SERVER_NAME_IP = "Server Name or IP:";
	private static final String LABEL_USERNAME = "Username:";
	private static final String LABEL_PASSWORD = "Password:";
	private static final String INPUT_SERVER_NAME = "Server Name or IP";
	private static final String LABEL_PORT = "Port:";
	private static final String INPUT_PORT = "Port";
	private static final String INPUT_USERNAME = "Username";
	private static final String INPUT_PASSWORD = "Password";
	private static final String LABEL_PROXY_SETTINGS_TITLE = "Proxy Settings";
	private static final String LABEL_ABOUT_PROXY_SETTINGS = "Choose how Cloud Protection Gateway Server communicates with Log360 Cloud Server";
	private static final String LABEL_ABOUT_DIRECT = "This option uses DIRECT connnection without any proxy server";
	private static final String LABEL_ABOUT_PROXY_SERVER = "This option routes connection through the following proxy server";
	private static final String LABEL_ERROR_DIALOG = "Error!";
	private static final String LABEL_ERROR_INVALID_ENTRIES = "Invalid Entry for ";
	private static final String LABEL_SAVED_SUCCESSFULLY = "Proxy Settings saved successfully";
	private static final String LABEL_SUCCESS_DIALOG = "Success!";
	private static final String LABEL_FILE_ACCESS_DENIED = "Unable to save Proxy Settings. Kindly check access privileges or Contact Log360 Cloud support.";
	private static final String LABEL_INVALID_SERVER_NAME_OR_PORT = "Unable to connect to specified proxy server!";
	private static final String LABEL_INVALID_PROXY_CREDENTIALS = "Invalid (or) No Proxy Authentication Credentials provided!";
	private static final String LABEL_UNKNOWNHOST_EXCEPTION = "Unknown Host - ";


	/**
	 * The widgets are created as field initializers, so they already exist when the constructor
	 * body runs; getCustomizedLabel is called at this point too.
	 */
	JFrame pSettingsFrame= new JFrame(LABEL_PROXY_SETTINGS_TITLE);//Creating instance of JFrame  
	JTextArea aboutProxySettingsLabel = getCustomizedLabel(LABEL_ABOUT_PROXY_SETTINGS);
	/**
	 * Starts selected before any listener is attached, so no item event fires for it; the
	 * constructor has to disable the proxy inputs itself in create mode.
	 */
	JRadioButton directRBtn = new JRadioButton(RADIO_DIRECT, true);
	JLabel aboutDirectLabel = new JLabel(LABEL_ABOUT_DIRECT);
	JRadioButton pServerRBtn = new JRadioButton(RADIO_USE_PROXY_SERVER);
	ButtonGroup proxyOptionRadioBtn = new ButtonGroup();
	JLabel aboutProxyServerLabel = new JLabel(LABEL_ABOUT_PROXY_SERVER);
	JLabel pServerNameOrIPLbl = new JLabel(LABEL_SERVER_NAME_IP);
	JLabel pServerPortLbl = new JLabel(LABEL_PORT);
	JTextField pServerNameOrIPField = new JTextField(10);
	JCheckBox authenticationCheckBox = new JCheckBox(CHECK_BOX_AUTHENTICATION);
	JLabel usernamLabel = new JLabel(LABEL_USERNAME);
	JTextField pServerPortField = new JTextField(10);
	JTextField userNameField = new JTextField();
	JLabel passwordLabel = new JLabel(LABEL_PASSWORD);
	JPasswordField passwordField = new JPasswordField();
	JButton nextBtn = new JButton(BTN_NEXT);//Creating instance of JButton
	JButton saveBtn = new JButton(BTN_SAVE);
	/**
	 * True when the dialog edits an existing config and false on a first install. It picks the
	 * button shown, where the key comes from, and whether the XML file is updated or created.
	 */
	Boolean isUpdate=false;

	Font proxyTitleFont=new Font(Font.DIALOG, Font.BOLD, 16);
	Font proxyRadioFont=new Font(Font.DIALOG, Font.PLAIN, 16);
	Font proxyExplanationFont=new Font(Font.DIALOG, Font.PLAIN, 16);
	Font proxyFieldFont=new Font(Font.DIALOG, Font.PLAIN, 16);



	/**
	 * The argument only decides update versus create mode; the remaining setup is the same for
	 * both.
	 */
	private InstallationProxySettings(Boolean isUpdate) {

		this.isUpdate=isUpdate;
		pSettingsFrame.addWindowListener(new CloseWindowAdapter());
		
		aboutProxySettingsLabel.setBounds(20, 10, 700, 30);//x axis, y axis, width, height
		aboutProxySettingsLabel.setFont(proxyTitleFont);
		pSettingsFrame.add(aboutProxySettingsLabel);

		directRBtn.setBounds(90,45,165, 30);
		directRBtn.setFont(proxyRadioFont);
		directRBtn.addItemListener(new DiectRadioBtnItemListener());
		aboutDirectLabel.setBounds(110,75,500, 30);
		aboutDirectLabel.setFont(proxyExplanationFont);
		pSettingsFrame.add(aboutDirectLabel);

		pServerRBtn.setBounds(90,115,160, 30);
		pServerRBtn.setFont(proxyRadioFont);
		pServerRBtn.addItemListener(new ProxyServerRadioBtnItemListener());
		aboutProxyServerLabel.setBounds(110,145,500, 30);
		aboutProxyServerLabel.setFont(proxyExplanationFont);
		pSettingsFrame.add(aboutProxyServerLabel);
		

		proxyOptionRadioBtn.add(directRBtn);
		proxyOptionRadioBtn.add(pServerRBtn);
		pSettingsFrame.add(directRBtn);
		pSettingsFrame.add(pServerRBtn);
		
		pServerNameOrIPLbl.setBounds(110,180,140, 25);
		pServerNameOrIPLbl.setFont(proxyExplanationFont);
		pSettingsFrame.add(pServerNameOrIPLbl);
		pServerNameOrIPField.setBounds(250,180,180, 25);
		pServerNameOrIPField.setFont(proxyFieldFont);
		pSettingsFrame.add(pServerNameOrIPField);
		pServerPortLbl.setBounds(455,180,35, 25);
		pServerPortLbl.setFont(proxyFieldFont);
		pSettingsFrame.add(pServerPortLbl);
		pServerPortField.setBounds(500,180,110,25);
		pServerPortField.setFont(proxyFieldFont);
		pSettingsFrame.add(pServerPortField);

		authenticationCheckBox.addItemListener(new AuthenticationCheckBoxItemListener());
		authenticationCheckBox.setBounds(250, 210, 130, 25);
		authenticationCheckBox.setFont(proxyFieldFont);
		pSettingsFrame.add(authenticationCheckBox);
		
		usernamLabel.setBounds(260,245,90, 25);
		usernamLabel.setFont(proxyFieldFont);
		pSettingsFrame.add(usernamLabel);
		userNameField.setBounds(350,245,150, 25);
		userNameField.setFont(proxyFieldFont);
		pSettingsFrame.add(userNameField);
		passwordLabel.setBounds(260,275,90, 25);
		passwordLabel.setFont(proxyFieldFont);
		pSettingsFrame.add(passwordLabel);
		passwordField.setBounds(350,275,150, 25);
		passwordField.setFont(proxyFieldFont);
		pSettingsFrame.add(passwordField);

		
		// Both buttons share NextBtnActionListener, which reads isUpdate at click time to pick its
		// path. Only one of the two buttons is ever added to the frame.
		if(isUpdate) {
			saveBtn.setVisible(true);
			saveBtn.setBounds(320,325,70,30);
			saveBtn.addActionListener(new NextBtnActionListener());
			pSettingsFrame.add(saveBtn);
			// Loads the stored proxy into the fields; in create mode the branch below instead
			// leaves the proxy inputs empty and disabled.
			fillPreviousProxySettings();
		}else {
			nextBtn.setVisible(true);
			nextBtn.setBounds(320,325,60,30);
			nextBtn.addActionListener(new NextBtnActionListener());
			pSettingsFrame.add(nextBtn);
			enableDisableProxyServerOption(false);
		}
		
		pSettingsFrame.setSize(750,430);//750 width and 430 height  
		// The setBounds calls above place widgets by absolute pixels, which only works with this
		// null layout.
		pSettingsFrame.setLayout(null);//using no layout managers  
		pSettingsFrame.setLocationRelativeTo(null);//center the frame 
		pSettingsFrame.setAlwaysOnTop(true);
		pSettingsFrame.setResizable(false);

		pSettingsFrame.setVisible(true);//making the frame visible  
	}

	/**
	 * Validates the input, checks the proxy, then saves and exits. Any validation failure or
	 * thrown exception shows a dialog and returns, leaving the frame open for another try with
	 * nothing written.
	 */
	class NextBtnActionListener implements ActionListener{

		public void actionPerformed(ActionEvent e){
			try {

				LOGGER.log(Level.INFO,"Proxy Settings Popup - Next/Save Button clicked");
				// The finally block restores the default cursor on every path that returns or
				// throws; success never gets there because System.exit ends the JVM first.
				pSettingsFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				Boolean isDirect=directRBtn.isSelected();
				String installTimeSHAStr;
				Map<String,Object> pSettingKeyValues=new HashMap<>();

				// Update mode reuses the key already stored in the config and does not put
				// "agentkey" in the map, so that entry is left as it is. Create mode hashes the
				// current time in milliseconds to make a new key.
				if(isUpdate) {
					AgentProperty.initialize();
					installTimeSHAStr=AgentProperty.conf().getAgentInstallkey();
				}else {
					installTimeSHAStr = EncDecUtil.getSHA(Long.valueOf(System.currentTimeMillis()).toString());
					pSettingKeyValues.put("agentkey",installTimeSHAStr);	
				}

				// All four proxy keys start as null so that Direct, or a proxy without
				// authentication, still sends an explicit null for any value the user did not fill
				// in.
				pSettingKeyValues.put("agentServerCommProxyServer", null);
				pSettingKeyValues.put("agentServerCommProxyServerPort", null);
				pSettingKeyValues.put("agentServerCommProxyServerUserName", null);
				pSettingKeyValues.put("agentServerCommProxyServerPassword", null);

				if(isDirect) {
					LOGGER.log(Level.INFO,"Proxy Settings Popup - Direct selected");

				}else {
					LOGGER.log(Level.INFO,"Proxy Settings Popup - Proxy Server selected");
					String serverNameOrIp=pServerNameOrIPField.getText().trim();

					// The text is trimmed first, so input made only of spaces counts as empty.
					// Anything over 500 characters is also rejected.
					if(serverNameOrIp.isEmpty()
							|| serverNameOrIp.length()>500) {
						LOGGER.log(Level.INFO,"Proxy Settings Popup - Error - Server Name or IP is empty");
						showErrorMessage(LABEL_ERROR_INVALID_ENTRIES+INPUT_SERVER_NAME);
						return;
					}else {
						pSettingKeyValues.put("agentServerCommProxyServer", serverNameOrIp);
					}

					String portNum=pServerPortField.getText().trim();
					// Only digits, at most five of them: "8080" passes, while "80a" and "123456"
					// fail. "99999" passes this check but is out of the port range, so it fails
					// later when the socket address is built.
					if(portNum.isEmpty()
							|| !portNum.matches("[0-9]+")
							|| portNum.length()>5) {
						LOGGER.log(Level.INFO,"Proxy Settings Popup - Error - Server Name port is empty");
						showErrorMessage(LABEL_ERROR_INVALID_ENTRIES+INPUT_PORT);
						return;
					}else {
						pSettingKeyValues.put("agentServerCommProxyServerPort", portNum);
					}
					
					Boolean isAuthEnabled=authenticationCheckBox.isSelected();
					if(isAuthEnabled) {
						LOGGER.log(Level.INFO,"Proxy Settings Popup - Proxy Server Authentication selected");

						String userName=userNameField.getText().trim();
						if(userName.isEmpty()
								|| userName.length()>500) {
							LOGGER.log(Level.INFO,"Proxy Settings Popup - Error - username is empty");
							showErrorMessage(LABEL_ERROR_INVALID_ENTRIES+INPUT_USERNAME);
							return;
						}else {
							pSettingKeyValues.put("agentServerCommProxyServerUserName", userName);
						}
						
						// The password is not trimmed, so leading or trailing spaces stay part of
						// the value that is stored.
						String password=new String(passwordField.getPassword());
						if(password.isEmpty()
								|| password.length()>500) {
							LOGGER.log(Level.INFO,"Proxy Settings Popup - Error - password is empty");
							showErrorMessage(LABEL_ERROR_INVALID_ENTRIES+INPUT_PASSWORD);
							return;
						}else {
							// The live check runs before encryption or any write; if the proxy
							// rejects the request or cannot be reached, the exception skips
							// everything below.
							isProxyConnectable(serverNameOrIp,portNum,userName,password);
							// Encryption is set up with the key chosen above, so in update mode
							// the password is encrypted with the same key that is already in the
							// config.
							EncDecUtil.init(EncDecType.STATIC_ENC, installTimeSHAStr);
							String encryptedPass=EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, password, true);
							pSettingKeyValues.put("agentServerCommProxyServerPassword", encryptedPass);
						}
					}else {
						LOGGER.log(Level.INFO,"Proxy Settings Popup - Proxy Server Authentication NOT selected");
						isProxyConnectable(serverNameOrIp,portNum,null,null);
					}	
				}
				
				if(isUpdate) {
					LOGGER.log(Level.INFO,"Proxy Settings Popup - Updating Conf xml file");
					// The keys and values are turned into arrays from the same HashMap with
					// nothing changing it in between, so their iteration orders match and each key
					// stays paired with its value.
					XmlModifier.updateParams(CasbPath.conf_xml, pSettingKeyValues.keySet().toArray(new String[] {}), pSettingKeyValues.values().toArray(new Object[] {}));
					showSuccessMessage(LABEL_SAVED_SUCCESSFULLY);
				}else {
					LOGGER.log(Level.INFO,"Proxy Settings Popup - Creating Conf xml file");
					XmlCreater.createConfXml(CasbPath.conf_xml, "agent", pSettingKeyValues.keySet().toArray(new String[] {}), pSettingKeyValues.values().toArray(new Object[] {}));	
				}
				LOGGER.log(Level.INFO,"Proxy Settings Popup - Proxy Settings saved - Exiting JVM with 0 as exit code");
				// Exit code 0 is reached only after the XML write returned without throwing.
				System.exit(0);	//successFully completed
				
			} catch(FileNotFoundException ex){
				// The four more specific catches come before IOException because each of their
				// types is a subclass of it; Java would reject them if placed after it.
				LOGGER.log(Level.INFO,"Proxy Settings Popup - AccessDeniedException - Next Btn - actionListener - {0}",new Object[]{ex.getMessage()});
				showErrorMessage(LABEL_FILE_ACCESS_DENIED);
				ex.printStackTrace();
				
			} catch(SocketException ex){
				LOGGER.log(Level.INFO,"Proxy Settings Popup - SocketException - Next Btn - actionListener - {0}",new Object[]{ex.getMessage()});
				showErrorMessage(LABEL_INVALID_SERVER_NAME_OR_PORT);
				ex.printStackTrace();
			} catch(UnknownHostException ex){
				showErrorMessage(LABEL_UNKNOWNHOST_EXCEPTION+ex.getMessage());
				LOGGER.log(Level.INFO,"Proxy Settings Popup - Exception - Next Btn - actionListener - {0}",new Object[]{ex.getMessage()});
				ex.printStackTrace();
			} catch(IOException ex){
				LOGGER.log(Level.INFO,"Proxy Settings Popup - IOException - Next Btn - actionListener - {0}",new Object[]{ex.getMessage()});
				// The exception message text is searched for the 407 status, which sets a proxy
				// credential rejection apart from other I/O failures.
				if(ex.getMessage().contains("407 Proxy Authentication Required")) {
					showErrorMessage(LABEL_INVALID_PROXY_CREDENTIALS);
				}else {
					showErrorMessage(ex.getMessage());
				}
				ex.printStackTrace();
								
			}catch (Exception ex) {
				// Anything else, such as the out-of-range port from the Port field check, shows
				// its own message text in the dialog.
				showErrorMessage(ex.getMessage());
				LOGGER.log(Level.INFO,"Proxy Settings Popup - Exception - Next Btn - actionListener - {0}",new Object[]{ex.getMessage()});
				ex.printStackTrace();
			}
			finally {
				pSettingsFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
			}
		}
	}

	/**
	 * No state check is made here, so both the select and the deselect of the Direct button run
	 * this. Every call also clears all four text fields.
	 */
	class DiectRadioBtnItemListener implements ItemListener{

		public void itemStateChanged(ItemEvent e){
			enableDisableProxyServerOption(false);
		}
	}

	class ProxyServerRadioBtnItemListener implements ItemListener{

		/**
		 * Like the Direct listener, this runs on both selection changes and clears the text fields
		 * each time, so switching options throws away anything already typed.
		 */
		public void itemStateChanged(ItemEvent e){
			enableDisableProxyServerOption(true);
		}
	}

	class AuthenticationCheckBoxItemListener implements ItemListener{

		public void itemStateChanged(ItemEvent e){

			//checking select status   
			if(e.getStateChange()==1){
				// A state change of 1 is ItemEvent.SELECTED; every other state disables the
				// credential fields.
				enableDisableProxyAuthentication(true);
			}  
			else{                                           
				enableDisableProxyAuthentication(false);
			}   
		}
	}

	class CloseWindowAdapter extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			// Closing the dialog counts as an abort: exit code -1 with nothing written.
			LOGGER.log(Level.INFO,"Proxy Settings Popup - Close window clicked - Exiting JVM with exit code (-1) - Installation terminated");
			System.exit(-1);
		}

	}

	/**
	 * The checkbox is unchecked and the credential fields are disabled whatever isEnabled is, so
	 * re-enabling the proxy option always starts with authentication off.
	 */
	private void enableDisableProxyServerOption(Boolean isEnabled) {

		aboutProxyServerLabel.setEnabled(isEnabled);
		pServerNameOrIPLbl.setEnabled(isEnabled);
		pServerPortLbl.setEnabled(isEnabled);
		pServerNameOrIPField.setEnabled(isEnabled);
		authenticationCheckBox.setEnabled(isEnabled);
		authenticationCheckBox.setSelected(false);
		pServerPortField.setEnabled(isEnabled);
		enableDisableProxyAuthentication(false);
		// Clearing happens on every call, so callers must set text only after calling this method,
		// not before.
		clearTextFields();

	}

	private void enableDisableProxyAuthentication(Boolean isEnabled) {
		usernamLabel.setEnabled(isEnabled);
		userNameField.setEnabled(isEnabled);
		passwordLabel.setEnabled(isEnabled);
		passwordField.setEnabled(isEnabled); 
	}

	/**
	 * The fields are emptied only, not disabled; the caller sets whether they are enabled.
	 */
	private void clearTextFields() {
		userNameField.setText("");
		passwordField.setText("");
		pServerNameOrIPField.setText("");
		pServerPortField.setText("");
	}

	/**
	 * Any failure while reading the stored config is printed and ignored, so the dialog still
	 * opens with whatever state was set up before the failure.
	 */
	private void fillPreviousProxySettings() {
		try {
			AgentProperty.initialize();
			String proxyHost=AgentProperty.conf().getProxyHost();
			Integer port=AgentProperty.conf().getProxyPort();

			// A proxy counts as configured unless both host and port are null. With a host and a
			// null port, port.toString() throws and the catch below handles it.
			if(proxyHost==null
					&& port==null) {
				enableDisableProxyServerOption(false);
				directRBtn.setSelected(true);
			}else {
				
				enableDisableProxyServerOption(true);
				// Changing the radio selection fires the item listeners, and those clear the text
				// fields, so the stored values are filled in only after this line.
				pServerRBtn.setSelected(true);
				
				pServerNameOrIPField.setText(proxyHost);
				pServerPortField.setText(port.toString());

				String userName=AgentProperty.conf().getProxyUname();
				String password=AgentProperty.conf().getDecryptedProxyPwd();

				// Authentication counts as configured unless both the user name and the decrypted
				// password are null. Checking the box last fires its listener, which enables the
				// credential fields without clearing them.
				if(userName==null
						&& password==null) {
					enableDisableProxyAuthentication(false);
				}else {
					enableDisableProxyAuthentication(true);
					userNameField.setText(userName);
					passwordField.setText(password);
					authenticationCheckBox.setSelected(true);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The frame is the parent, so the modal dialog sits over the proxy window.
	 */
	public void showErrorMessage(String msg) {
		JOptionPane.showMessageDialog(pSettingsFrame, msg, LABEL_ERROR_DIALOG, JOptionPane.ERROR_MESSAGE);
	}

	public void showSuccessMessage(String msg) {
		JOptionPane.showMessageDialog(pSettingsFrame, msg, LABEL_SUCCESS_DIALOG, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * A non-editable, non-focusable JTextArea styled with the look-and-feel label colours, font
	 * and border; it looks like a label but wraps long text onto a second line.
	 */
	public JTextArea getCustomizedLabel(String text) {
		JTextArea textArea = new JTextArea(2, 20);
		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setBackground(UIManager.getColor("Label.background"));
		textArea.setFont(UIManager.getFont("Label.font"));
		textArea.setBorder(UIManager.getBorder("Label.border"));
		return textArea;
	}

	/**
	 * With exactly one non-blank argument, "update" opens the edit dialog and any other value
	 * exits with 0 and no dialog. With no argument, or one blank argument, the first-install
	 * dialog opens.
	 */
	public static void main(String[] args) {
		CustomSysProps.logCustomSysProps();
		LOGGER.log(Level.INFO,"Initiating Proxy Settings... Cmd args count - {0}",new Object[] {args.length});

		if(args.length==1
				&& !args[0].trim().isEmpty()) {

			// The argument may hold proxy settings, so it is logged through
			// CasbCommonUtils.hideToSecure instead of as raw text.
			LOGGER.log(Level.INFO,"Proxy Settings cmd {0}",new Object[] {CasbCommonUtils.hideToSecure(args[0])});

			if(args[0].equals("update")) {
				LOGGER.log(Level.INFO,"Proxy Settings Update popup is shown");
				new InstallationProxySettings(true);
			}else{
				LOGGER.log(Level.INFO,"Proxy Settings are passed as cmd args - So no Proxy Popup is shown");
				System.exit(0);
			}
		}else {
			LOGGER.log(Level.INFO,"Initiating Proxy Settings Popup");
			new InstallationProxySettings(false);
		}

	}

	/**
	 * Takes a string of pairs such as
	 * "agentServerCommProxyServer:host/agentServerCommProxyServerPort:8080", split on "/" between
	 * pairs and on the first ":" inside each pair, then creates the config from them. Any failure
	 * is logged and printed, and is not passed to the caller.
	 */
	public static void getProxyConfigFromCmd(String proxySettings) {

		try {

			Map<String,Object> pSettingsCmd = new HashMap<>();
			String[] split = proxySettings.split("/");
			
			for(String arg:split) {
				String[] keyValue = arg.split(":");
				// Only the first two parts of each pair are used. A pair with no ":" throws
				// ArrayIndexOutOfBoundsException, which the catch below handles, so no file is
				// written. A repeated key keeps its last value.
				pSettingsCmd.put(keyValue[0], keyValue[1]);
			}
			
			// The key is made here and put in the map, in the same way as the create path of the
			// dialog.
			String installTimeSHAStr = EncDecUtil.getSHA(Long.valueOf(System.currentTimeMillis()).toString());
			pSettingsCmd.put("agentkey",installTimeSHAStr);
			
			// The password is encrypted only when that key is present; its plain text is
			// overwritten in the map before anything is written.
			if(pSettingsCmd.containsKey("agentServerCommProxyServerPassword")) {
				EncDecUtil.init(EncDecType.STATIC_ENC, installTimeSHAStr);
				String encryptedPass=EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, pSettingsCmd.get("agentServerCommProxyServerPassword").toString(), true);
				pSettingsCmd.put("agentServerCommProxyServerPassword", encryptedPass);
			}
			
			String[] nodes = pSettingsCmd.keySet().toArray(new String[] {});
			Object[] values = pSettingsCmd.values().toArray(new Object[] {});
			
			XmlCreater.createConfXml(CasbPath.conf_xml, "agent", nodes, values);
			
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"InstallationProxySettings - getProxyConfigFronCmd - Failed - Exception - {0}",new Object[] {e.getMessage()});
			e.printStackTrace();
		}

	}
	
	/**
	 * Nothing is returned: reaching the end without an exception means the proxy works. The
	 * response code is only logged, so any HTTP response, including an error status, counts as
	 * success.
	 */
	public void isProxyConnectable(String hostName, String port, String uName, String passwrd) throws Exception {

		HttpURLConnection connection=null;
		
		try {	

			URL url = new URL("https://cloud-gateway.example");
			
			// Authenticator.setDefault is global to the JVM, so each call replaces the
			// authenticator from any earlier attempt in this session.
			if (uName != null && passwrd != null) {
				// A new, empty auth cache goes in before each check, so credentials accepted by an
				// earlier attempt cannot let a later one with different input pass.
				AuthCacheValue.setAuthCache(new sun.net.www.protocol.http.AuthCacheImpl());
				Authenticator.setDefault(new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(uName, passwrd.toCharArray());
					}
				});
			} else {
				// Without credentials the default authenticator is removed as well, so a proxy
				// that asks for authentication fails this check.
				AuthCacheValue.setAuthCache(new AuthCacheImpl());
				Authenticator.setDefault(null);
			}
			
			// Integer.parseInt cannot fail on the digits-only port from the dialog, but
			// InetSocketAddress throws IllegalArgumentException for a value above 65535, or for a
			// null host.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostName, Integer.parseInt(port)));
			connection = (HttpURLConnection) url.openConnection(proxy);
			// connect sets up the connection through the proxy, and getResponseCode sends the
			// request; a proxy that refuses credentials makes one of these throw an IOException.
			connection.connect();
			
			int responseCode = connection.getResponseCode();
			LOGGER.log(Level.INFO,"Response Code from Server - {0}",new Object[] {responseCode});
			
		}finally {
			
			// A connection that failed partway is still closed, and the exception still reaches
			// the caller.
			if(connection!=null) {
				connection.disconnect();
			}
		}
	}
	
	static {
		try {
			// Logging is set up before LOGGER is fetched so the logger picks up that
			// configuration; a failure here is only written to the console, and the class still loads.
			new LoggerExt().initializeLoggingForProxySettings();
		}catch(Exception e) {
			LoggerExt.consoleOut(e.toString());
		}
		// Set when the class loads, before any connection is made through the proxy.
		System.setProperty(CustomSysProps.HTTP_AUTH_DISABLED_SCHEMES.key(), "");
		LOGGER=Logger.getLogger("pSettingsLogger");
	}
}
