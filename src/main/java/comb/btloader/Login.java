/*
 * Shows a login form with a logo, a username and a password in a two-column grid. On submit, empty
 * fields are rejected locally; otherwise the credentials go out in one HTTP GET through HttpUtil.
 * A reply not starting with error is parsed by Jackson into BTLoaderData and stored on the shared
 * BTLoader. The login panel is then hidden, and an AssignRemote panel is built in the same parent
 * and filled from that data, while failures are shown in message boxes.
 */
package comb.btloader;

import com.fasterxml.jackson.databind.ObjectMapper;

import comb.btloader.data.BTLoaderData;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class Login extends Composite {
	private Text userNameTxt;
	private Text passwordTxt;
	/**
	 * Copied from the text fields on each click and used only for the empty checks.
	 */
	private String userName = null;
	private String password = null;
	/**
	 * Must be set before Login is clicked, because the handler writes btData to it and reads its
	 * login field.
	 */
	public BTLoader btLoader;

		
	public Login(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(2, false);
		
		setLayout(gridLayout);
		 CLabel lblNewLabel = new CLabel(this, SWT.NONE);	          
		 // The logo spans both columns and two rows of the grid.
		 GridData gd_lblNewLabel = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 2);
		 gd_lblNewLabel.heightHint = 130;
         lblNewLabel.setLayoutData(gd_lblNewLabel);
         lblNewLabel.setImage(SWTResourceManager.getImage(BTLoader.class, "/comb/images/logo.jpg"));
         lblNewLabel.setText("");
         
         // Empty labels fill grid cells so that each field starts on its own row.
         new Label(this, SWT.NONE);
         new Label(this, SWT.NONE);
         
         CLabel lblNewLabel_1 = new CLabel(this, SWT.NONE);
         GridData gd_lblNewLabel_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
         gd_lblNewLabel_1.horizontalIndent = 10;
         lblNewLabel_1.setLayoutData(gd_lblNewLabel_1);
         lblNewLabel_1.setText("Username");
         
          userNameTxt = new Text(this, SWT.BORDER);
         GridData gd_userNameTxt = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
         gd_userNameTxt.widthHint = 356;
         userNameTxt.setLayoutData(gd_userNameTxt);
         userNameTxt.setFont(SWTResourceManager.getFont("Arial", 9, SWT.NORMAL));
         
         new Label(this, SWT.NONE);
         new Label(this, SWT.NONE);
         
         CLabel lblNewLabel_2 = new CLabel(this, SWT.NONE);
         GridData gd_lblNewLabel_2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
         gd_lblNewLabel_2.horizontalIndent = 10;
         lblNewLabel_2.setLayoutData(gd_lblNewLabel_2);
         lblNewLabel_2.setText("Password");
         
          passwordTxt = new Text(this, SWT.BORDER | SWT.PASSWORD);
         GridData gd_passwordTxt = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
         gd_passwordTxt.widthHint = 355;
         passwordTxt.setLayoutData(gd_passwordTxt);
         passwordTxt.setFont(SWTResourceManager.getFont("Arial", 9, SWT.NORMAL));
         
         new Label(this, SWT.NONE);
         new Label(this, SWT.NONE);
         new Label(this, SWT.NONE);
         
         Button btnNewButton = new Button(this, SWT.NONE);         
          GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
         gd_btnNewButton.widthHint = 169;
         btnNewButton.setLayoutData(gd_btnNewButton);
         btnNewButton.addSelectionListener(new SelectionAdapter() {
         	@Override
         	public void widgetSelected(SelectionEvent e) {
         		String errorMsg = null;
         		
         				  userName = userNameTxt.getText();
             			  password = passwordTxt.getText();
         		
         		// Username is checked first, so with both fields empty only the username prompt
         		// appears.
         		if ((userName == null || userName.isEmpty()) || (password == null || password.isEmpty()))
         		{
         			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
					messageBox.setText("Alert");
         			if(userName == null || userName.isEmpty())
         				errorMsg = "Please enter username";
         			else if(password == null || password.isEmpty())
         				errorMsg = "Please enter password";
         					
         			if(errorMsg != null)
         			{
         				messageBox.setMessage(errorMsg);
     					messageBox.open();
         			}
					return;
         		}
         		else
         		{
         			try {
							// Each credential is URL-encoded as UTF-8 so characters such as | or &
							// can't split the query. The literal %7C separates the two fields.
							String response = HttpUtil.callHttpGet("?logon_new-" + URLEncoder.encode(userNameTxt.getText(), StandardCharsets.UTF_8) + "%7C" + URLEncoder.encode(passwordTxt.getText(), StandardCharsets.UTF_8));		
							
							if (!response.toLowerCase().startsWith("error"))
							{
								ObjectMapper mapper = new ObjectMapper();
								btLoader.btData= mapper.readValue(response, BTLoaderData.class);		
								btLoader.login.setVisible(false);
								AssignRemote assignRemote = new AssignRemote(parent, SWT.NONE);
								// btData is filled first because initData reads the organisation
								// names from it. The new panel gets fixed bounds of 550 by 450.
								assignRemote.initData(btLoader);
								assignRemote.setBounds(0, 0, 550, 450);
							}
							else
							{
								MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
								
								messageBox.setText("Error");
								messageBox.setMessage(response);						
								messageBox.open();
							}
					} catch (Exception ex) {
						// Any exception, including a reply that isn't valid JSON for BTLoaderData,
						// ends in this generic message.
						MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_WORKING | SWT.OK);
						messageBox.setText("Error");
						messageBox.setMessage("An Error Occurred");
						messageBox.open();
					}
         		}				
         	}
         });
         btnNewButton.setText("Login");         

	}

	@Override
	protected void checkSubclass() {
	}

}
