/*
 * Builds an SWT panel, laid out in fixed pixels, for assigning a remote either to an
 * organisation's remote store or to one tenant of a unit. initData must run first: it stores the
 * BTLoader whose btData supplies the organisation names. Read Remote polls the chosen serial port
 * and fills the serial field. Search asks the server for one unit and caches it in the matching
 * organisation's unit list. Assign Remote checks the form, takes ids from btData and that cache,
 * and sends one HTTP GET through HttpUtil, reporting each outcome in a message box.
 */
package comb.btloader;

import com.fasterxml.jackson.databind.ObjectMapper;

import comb.btloader.data.BTLoaderOrganisation;
import comb.btloader.data.BTLoaderUnit;
import comb.btloader.data.BTLoaderUnitPerson;

import java.nio.ByteBuffer;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jboss.resteasy.util.Hex;

public class AssignRemote extends Composite {
	private Text edUnitCode;
	private Text edRemoteId;
	private Combo cbPorts;
	private Combo cbOrg;
	private Combo cbAssign;
	
	/**
	 * Index 0 (BT Loader) makes Read Remote open the port at 57600 baud; any other selection uses
	 * 9600.
	 */
	Combo cbLoaderType;
	/**
	 * Stays null until initData runs, and every handler that reads btData goes through it.
	 */
	public BTLoader btLoader = null;
	/**
	 * Created in a field initializer, which runs right after super(...), so this is already a
	 * valid parent. The group is shown only while Individual Tenant is the allocation choice.
	 */
	Group grpTenentDetail = new Group(this, SWT.NONE);
	/**
	 * Filled by Read Remote and required to be non-empty before assignment; it stays editable, so
	 * a serial can also be typed.
	 */
	private Text edSerialNo;

	
	
	public AssignRemote(Composite parent, int style) {
		super(parent, style);
		setLayout(null);
		
		grpTenentDetail.setBounds(10, 119, 529, 137);
		
		// Local to the constructor, so only the handlers built here can reach it. Its items are
		// full names, in the order of the searched unit's persons list.
		final Combo cbPerson = new Combo(grpTenentDetail, SWT.NONE);
		cbPerson.setBounds(227, 100, 292, 23);
		
		CLabel lblNewLabel = new CLabel(grpTenentDetail, SWT.NONE);
		lblNewLabel.setBounds(10, 102, 211, 25);
		lblNewLabel.setText("Select Tenant");
		
		final CLabel lblUnitDesc = new CLabel(grpTenentDetail, SWT.NONE);
		lblUnitDesc.setBounds(227, 61, 292, 25);
		lblUnitDesc.setText("_");
		
		CLabel lblUnitDescription = new CLabel(grpTenentDetail, SWT.NONE);
		lblUnitDescription.setBounds(10, 59, 211, 25);
		lblUnitDescription.setText("Unit Description");
		
		CLabel lblSelectUnit = new CLabel(grpTenentDetail, SWT.NONE);
		lblSelectUnit.setBounds(10, 17, 211, 25);
		lblSelectUnit.setText("Enter Unit Code");
		
		edUnitCode = new Text(grpTenentDetail, SWT.BORDER);
		edUnitCode.setBounds(227, 13, 214, 25);
		
		Button btnSearch = new Button(grpTenentDetail, SWT.NONE);
		btnSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

					// Returns before any server call when no organisation is chosen.
					if (cbOrg.getSelectionIndex() == -1)
					{
						showError(parent.getShell(), "Organisation not selected");
						return;
					}
					
					// Organisations are matched by display name and the loop has no break, so
					// every organisation whose name equals the selection is searched.
					for (BTLoaderOrganisation btorg : btLoader.btData.getOrgs()) {
						if(btorg.getOrgName().equals(cbOrg.getItem(cbOrg.getSelectionIndex())))
						{				
															
							try {
								// %7C is the URL-encoded |, separating the org id from the unit
								// code. A reply starting with error, in any letter case, is shown
								// as it stands.
								String response = HttpUtil.callHttpGet("?funit-" + btorg.getOrgId() + "%7C" + edUnitCode.getText());
								if (response.toLowerCase().startsWith("error"))
								{
									showError(parent.getShell(), response);
									return;
								}
								
								
								ObjectMapper mapper = new ObjectMapper();
								// Clearing before parsing means a failed parse or an empty result
								// leaves this organisation with no cached unit. The tenant branch
								// of Assign Remote then finds no person.
								btorg.getUnits().clear();
								
								BTLoaderOrganisation btOrg = mapper.readValue(response, BTLoaderOrganisation.class);					
								if (btOrg.getUnits().size() > 0)
								{	
									// Only the first unit of the reply is cached. Assign Remote
									// later finds it again by matching its resident code to the
									// unit code field.
									btorg.getUnits().add(btOrg.getUnits().get(0));
									String persons[] = new String[btOrg.getUnits().get(0).getPersons().size()];
									int cnt = 0;
									for (BTLoaderUnitPerson person : btOrg.getUnits().get(0).getPersons()) {
										persons[cnt] = person.getFirstName() + " " + person.getLastName();
										cnt++;
									}
									cbPerson.setItems(persons);
									lblUnitDesc.setText(btOrg.getUnits().get(0).getUnitDesc());
								}
								else
								{
									lblUnitDesc.setText("_");
									// Empties the tenant list so a name from an earlier unit can't
									// stay selectable.
									cbPerson.setItems();
									showError(parent.getShell(), "Error : Unit " + edUnitCode.getText() + " not found");
									return;
								}
							} catch (Exception ex) {
								// Any transport or JSON exception ends in this generic box, and
								// the exception itself is not shown.
								MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
								messageBox.setText("Error");
								messageBox.setMessage("An Error Occurred");
								messageBox.open();
							}							
						}
					}
					
			}
		});
		btnSearch.setBounds(444, 13, 75, 25);
		btnSearch.setText("Search");
		
		Group group = new Group(this, SWT.NONE);
		group.setBounds(10, 262, 529, 178);
		
		Button btnNewButton = new Button(group, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					try {
						
						String errorMsg = "";
						
						// Checks run in order and only the first failure is kept. For example,
						// with an organisation chosen but no allocation method, the message is
						// Allocation method not selected whatever the serial field holds.
						if (cbOrg.getSelectionIndex() == -1)
							errorMsg = "Organisation not selected";
						else if(cbAssign.getSelectionIndex() == -1)
							errorMsg = "Allocation method not selected";
						else if(edSerialNo.getText().equals(""))
							errorMsg = "No remote data found";
						else if(edRemoteId.getText().equals(""))
							errorMsg = "Remote Id not set";
						else if (cbAssign.getText().equals("Remote Store"))
						{
							// Stays 0 if no organisation name matches the selection.
							String orgId = "0";
							
							for (BTLoaderOrganisation btorg: btLoader.btData.getOrgs())
							{
								if(btorg.getOrgName().equals(cbOrg.getItem(cbOrg.getSelectionIndex())))
								{
									orgId = String.valueOf(btorg.getOrgId());
									break;
								}
							}
							
							if (errorMsg == "")
							{
								// The server reply replaces errorMsg, so the result check below
								// judges it like a local message.
								errorMsg=HttpUtil.callHttpGet("?sremote-"+ orgId + "%7C" + edSerialNo.getText() + "%7C" + edRemoteId.getText());
							}
						}
						else if (cbAssign.getText().equals("Individual Tenant"))
						{
							String personId = "0";
							
							// personId is found by walking btData: organisation by name, then unit
							// whose resident code equals the current unit code text, then person
							// whose full name equals the chosen item. The unit code field must
							// therefore still hold the code that was searched.
							if (cbPerson.getSelectionIndex() != -1)
							{
								for (BTLoaderOrganisation btorg: btLoader.btData.getOrgs())
								{
									if(btorg.getOrgName().equals(cbOrg.getItem(cbOrg.getSelectionIndex())))
									{
										for(BTLoaderUnit unit:btorg.getUnits())
										{
											if(unit.getResidentCode().equals(edUnitCode.getText()))
											{
												for (BTLoaderUnitPerson person : unit.getPersons())
												{
													if ((person.getFirstName() + " " + person.getLastName()).equals(cbPerson.getItem(cbPerson.getSelectionIndex())))
													{ 
														personId = String.valueOf(person.getPersonId());
														// The break leaves only the person loop, so later
														// units with the same resident code are still
														// scanned.
														break;
													}
												}
											}
										}									
									}
								}
							}
							
							// 0 also means not found, so an unmatched name and no selection give
							// the same message.
							if(personId.equals("0"))
								errorMsg = "Tenant not selected";
							
							if (errorMsg == "")
							{
								errorMsg=HttpUtil.callHttpGet("?premote-"+ personId + "|" + edSerialNo.getText() + "|" + edRemoteId.getText());
							}							
						}
						
						MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
						
						// A JSON response means the remote was assigned
						if(errorMsg != "" && !errorMsg.startsWith("{"))
						{
							messageBox.setText("Error");
							messageBox.setMessage(errorMsg);
						}
						else
						{
							messageBox.setText("Info");
							messageBox.setMessage("Remote assigned successfully");
						}
						
						messageBox.open();
						
					} catch (Exception ex) {
						ex.printStackTrace();
						// The stack trace goes to standard error; the user sees only a generic
						// message.
						showError(parent.getShell(), "An Error Occurred");
					}
			}
		});
		btnNewButton.setBounds(133, 143, 246, 25);
		btnNewButton.setText("Assign Remote");
		
		edRemoteId = new Text(group, SWT.BORDER);
		edRemoteId.setBounds(381, 104, 138, 25);
		
		CLabel lblNewLabel_1 = new CLabel(group, SWT.NONE);
		lblNewLabel_1.setBounds(209, 60, 155, 25);
		lblNewLabel_1.setText("Remote Serial");
		
		CLabel lblNewLabel_3 = new CLabel(group, SWT.NONE);
		lblNewLabel_3.setBounds(209, 104, 155, 25);
		lblNewLabel_3.setText("Remote Id");
		
		final Button btReadRemote = new Button(group, SWT.NONE);
		btReadRemote.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
								
				SerialPort serialPort = null;
				
				try {
					
					// Disabled for the whole read so a second click can't open the port again.
					// Every exit path below re-enables it.
					btReadRemote.setEnabled(false);
					
					// With no port selected the index is -1, which throws; the catch then
					// re-enables the button and shows a generic error.
					serialPort = new SerialPort(cbPorts.getItems()[cbPorts.getSelectionIndex()]);							
					serialPort.openPort();
					
					if (cbLoaderType.getSelectionIndex() == 0)
						serialPort.setParams(SerialPort.BAUDRATE_57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					else
						serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					
					// Start time for the 20000 ms limit, which is checked at the end of each pass.
					long stime = System.currentTimeMillis();
					
					// Poll the port for up to 20 seconds
					do {
						
						// Read once a whole packet, five bytes, is waiting
						byte[] buffer = serialPort.getInputBufferBytesCount() >= 5 ? serialPort.readBytes() : null;
						
						// readBytes takes every byte waiting, so the buffer may hold more than
						// five bytes; only indices 0 to 4 are used.
						if(buffer != null) {
										
							// A first byte of 0x5a is decoded. A first byte of 0x00 is skipped and
							// polling goes on. Any other value stops the read with an error.
							if(buffer[0] == 0x5a)
							{
								// Serial number: low nibble of byte 4 followed by bytes 1 to 3
								byte[] serial = {(byte) (buffer[4] & 0x0f), buffer[1], buffer[2], buffer[3]};
								// getInt reads big-endian. For example, byte 4 = 0x13 and bytes 1
								// to 3 = 00 01 02 give 0x03000102 = 50331906. Masking the top byte
								// to below 16 keeps the value positive.
								ByteBuffer buf = ByteBuffer.wrap(serial);
								String serialNumber = String.valueOf(buf.getInt());
								edSerialNo.setText(serialNumber);
								System.out.println(serialNumber);
								// The port is closed and the button re-enabled here, because
								// returning skips the cleanup after the loop.
								serialPort.closePort();	
								btReadRemote.setEnabled(true);
								return;
							}
							else if(buffer[0] != 0x00)
							{
								String hexStr = "";
								// Writes the received bytes as hex to standard output for
								// diagnosis.
								for (byte b : buffer)
								    hexStr += Hex.encodeHex(new byte[]{b}) + " ";
								
								System.out.println(hexStr);
								
								System.out.println("Error incorrect byte 0");
								serialPort.closePort();
								btReadRemote.setEnabled(true);
								showError(parent.getShell(), "Error incorrect byte 0");
								return;
							}
						}
				} while((System.currentTimeMillis()  - stime) <= 20000);
					
				// Reached only when 20 seconds pass with no packet whose first byte is non-zero.
				serialPort.closePort();
				
				MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
				
				messageBox.setText("Error");
				messageBox.setMessage("Remote not found");			
				messageBox.open();
				
				btReadRemote.setEnabled(true);
				} catch (Exception ex) {
					ex.printStackTrace();
					
					// Cleanup has its own try, so a failing close still lets the error box appear.
					try {
						btReadRemote.setEnabled(true);
						if (serialPort != null)
							serialPort.closePort();
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
					showError(parent.getShell(), "An Error Occurred");
				}
				
			}
		});
		btReadRemote.setBounds(10, 100, 193, 25);
		btReadRemote.setText("Read Remote Details");
		
		CLabel lblSerial = new CLabel(group, SWT.NONE);
		lblSerial.setBounds(10, 60, 40, 25);
		lblSerial.setText("Serial");
		
		cbPorts = new Combo(group, SWT.NONE);
		cbPorts.setBounds(57, 60, 118, 23);
		
		Button btRefreshPorts = new Button(group, SWT.NONE);
		btRefreshPorts.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				listPorts();
			}
		});
		btRefreshPorts.setBounds(181, 58, 25, 25);
		btRefreshPorts.setText("..");
		
		CLabel lblType = new CLabel(group, SWT.NONE);
		lblType.setBounds(10, 20, 40, 25);
		lblType.setText("Type");
		
		cbLoaderType = new Combo(group, SWT.NONE);
		// Item order matters: index 0 selects the 57600 baud setting in Read Remote.
		cbLoaderType.setItems("BT Loader", "Nova Loader");
		cbLoaderType.setBounds(57, 20, 333, 23);
		cbLoaderType.select(0);
		
		edSerialNo = new Text(group, SWT.BORDER);
		edSerialNo.setBounds(381, 60, 138, 25);
		
		Group group_1 = new Group(this, SWT.NONE);
		group_1.setBounds(10, 0, 529, 113);
		
		cbAssign = new Combo(group_1, SWT.NONE);
		cbAssign.setBounds(225, 57, 294, 23);
		// Indexes 0 and 1 drive the visibility listener below, and these exact texts are compared
		// in Assign Remote.
		cbAssign.setItems("Remote Store", "Individual Tenant");
		cbAssign.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if(cbAssign.getSelectionIndex() == 0)
				{
					grpTenentDetail.setVisible(false);
				}
				else if(cbAssign.getSelectionIndex() == 1)
				{
					grpTenentDetail.setVisible(true);
				}
			}
		});
		
		cbOrg = new Combo(group_1, SWT.NONE);
		cbOrg.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
			}
		});
		cbOrg.setBounds(225, 20, 294, 23);
		
		CLabel lblSelectOrganization = new CLabel(group_1, SWT.NONE);
		lblSelectOrganization.setBounds(10, 20, 209, 25);
		lblSelectOrganization.setText("Select Organization");
		
		CLabel lblAllocateRemoteTo = new CLabel(group_1, SWT.NONE);
		lblAllocateRemoteTo.setBounds(10, 59, 209, 25);
		lblAllocateRemoteTo.setText("Allocate remote to");
		// Fills the port list once at construction; ports added later appear only after pressing
		// the .. button.
		listPorts();

	}

	@Override
	protected void checkSubclass() {
	
		
	}

	/**
	 * Replaces the combo items with the port names jssc reports now, which also drops the current
	 * selection.
	 */
	private void listPorts() {
		String[] ports = SerialPortList.getPortNames();
		cbPorts.setItems(ports);
	}

	/**
	 * Must be called before any button is used. It stores btLoader, fills the organisation combo
	 * in btData's order and hides the tenant group, since no allocation method is chosen yet.
	 */
	public void initData(BTLoader btLoader) {
	
		this.btLoader = btLoader;
		
		String[] orgs = new String[btLoader.btData.getOrgs().size()];
		
		int cnt = 0;
		
		for (BTLoaderOrganisation btorg: btLoader.btData.getOrgs())
		{			
			orgs[cnt] = btorg.getOrgName();
			cnt += 1;
		}		
		
		cbOrg.setItems(orgs);
		grpTenentDetail.setVisible(false);
	}

	/**
	 * Shows a modal OK box titled Error; open() blocks until the user dismisses it.
	 */
	private void showError(Shell shell, String message) {
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_WORKING | SWT.OK);					
		messageBox.setText("Error");
		messageBox.setMessage(message);					
		messageBox.open();
		
	}
}
