/*
 * Checks with a server whether this device is registered, keyed by its IMEI, and offers a sign-up
 * dialog when it is not. getAuthentication first tests connectivity, then calls isExist, which
 * posts to MyApplication.myURL and parses the reply; a false result opens signUpDlg, whose OK
 * button passes the entered email and the IMEI to myApp.signUp. The network check runs on the
 * caller's thread, so every toast and the dialog are posted through runOnUiThread. m_context and
 * m_dialog are state shared between these steps and their listeners.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Authentication {

	static final String TAG = "MyRoom";
	
	/**
	 * Shared application singleton that supplies the connectivity check and the sign-up call.
	 */
	static MyApplication myApp = MyApplication.getInstance();
	/**
	 * Set by getAuthentication before any other use; the dialog and all callbacks read it, so
	 * signUpDlg relies on that call having run first.
	 */
	Activity m_context;
	Dialog m_dialog;
	public void getAuthentication(Activity context)
	{
		
		boolean status = myApp.isConnected(context);
		
		m_context = context;
		
		if(status)
		{
			String imei = MyApplication.getIMEI(m_context);
			
			try
			{
				// Any network, stream or JSON failure inside isExist lands in the catch below and
				// shows "Connection failed" instead of the dialog.
				boolean res = isExist(MyApplication.myURL,imei);
				if(!res)
				{
					// Only an unregistered device gets the dialog; a registered one returns here
					// without any message.
					context.runOnUiThread(new Runnable() 
					{
						@Override
					    public void run() 
						{
							signUpDlg(m_context);
						}
					});			
				}
				
			}
			catch(Exception e)
			{
				Log.d(TAG, "Check isExist failed "+e.toString());
				m_context.runOnUiThread(new Runnable() 
				{
					@Override
				    public void run() 
					{
						Toast.makeText(m_context,"Connection failed",Toast.LENGTH_SHORT).show();
					}
				});
			}

		}
		else
		{
			
			context.runOnUiThread(new Runnable() 
			{
				@Override
			    public void run() 
				{
					Toast.makeText(m_context,R.string.authentication_has_failed,Toast.LENGTH_SHORT).show();
				}
			});			
		}		
		
		
	}

	private void signUpDlg (Activity context)
	{
		  final View dlgLayout = LayoutInflater.from(context).inflate(R.layout.sign_up_layout, null);
		  final AutoCompleteTextView txtEmail = (AutoCompleteTextView)dlgLayout.findViewById(R.id.txtEmail);
	      final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		  txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		  {
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			    {
			    	 boolean bretval = false;
			        if (actionId == EditorInfo.IME_ACTION_DONE) 
			        {

			        	// The Done action hides the keyboard and shrinks the suggestion drop-down
			        	// to zero height, consuming the action by returning true; other actions
			        	// return false so default handling applies.
			        	imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);

			        	txtEmail.setDropDownHeight(0);

			            String email = txtEmail.getText().toString();
			            txtEmail.setText(email);

			            bretval = true;
			        } 
			          
			        return bretval;
			    }
        });
	     
		m_dialog = new Dialog(m_context);
		 
		// Cancelling dismisses through the listener below, which nulls m_dialog so the OK
		// handler's null check won't dismiss it a second time.
		m_dialog.setCancelable(true);
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		      
		m_dialog.setContentView(dlgLayout);    
	     
		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
		            	
				@Override
				public void onCancel(DialogInterface dialog)
		        {
		            	if (m_dialog != null && m_dialog.isShowing()) 
		            	{
		            	    m_dialog.dismiss();
		            	    m_dialog = null;
		            	}
		            	
		        }
	    });  
		m_dialog.show();
		
	    Button btnOK = (Button)dlgLayout.findViewById(R.id.btnOK);
	    
	    btnOK.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {	
	        	
	            String email = txtEmail.getText().toString();	
	            String imei = MyApplication.getIMEI(m_context);
	            final StringBuilder error = new StringBuilder();
	        	m_context.setProgressBarIndeterminateVisibility(true);	        
	            // The text collected in error is what the toast shows when signUp returns false.
	            final boolean res = myApp.signUp(m_context, imei, email,error);
	                     
	            if (m_dialog != null && m_dialog.isShowing()) 
	            {
	            	m_dialog.dismiss();
	            	m_dialog = null;
	            }
	            
	        	m_context.setProgressBarIndeterminateVisibility(false);
	            
				// onClick already runs on the UI thread, so runOnUiThread runs this toast at once.
				m_context.runOnUiThread(new Runnable() 
				{
					
					public void run() 
					{
						if(res)
							Toast.makeText(m_context, R.string.signUp_has_succeeded,Toast.LENGTH_LONG).show();
						else
							Toast.makeText(m_context,error.toString(),Toast.LENGTH_LONG).show();
									            	
					}
				});	            
	           	      
	        }
	    });
	    
	}
	
	/**
	 * Posts a multipart form with action=isexist and the IMEI, then reads only the first response
	 * line as a JSON object.
	 */
	private boolean isExist(String url,String imei) throws Exception
	{
	    boolean bretVal = false;
	    
	    HttpClient httpClient = new DefaultHttpClient();
	    HttpPost postRequest = new HttpPost(url);
	    
	    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    reqEntity.addPart("action",new StringBody("isexist"));
	    reqEntity.addPart("imei",new StringBody(imei));	
	    postRequest.setEntity(reqEntity);
	    
	    // Response from SERVER
	    HttpResponse httpResponse = httpClient.execute(postRequest);
	    BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
	    String sResponse = in.readLine();
	    JSONTokener tokener = new JSONTokener(sResponse);
	    JSONObject json = new JSONObject(tokener);
	     
	    // Returns true only when the response field equals yes in any letter case; a missing field
	    // makes getString throw, which the caller reports as a connection failure.
	    if(json.getString("response").equalsIgnoreCase("yes"))
	    	bretVal = true;
	    
	    return bretVal;

	}
	
}
