/*
 * Asks for an email address, offering auto-complete suggestions from the application's contact
 * list, and returns the entered text to the caller. Pressing OK sets RESULT_OK with the text in
 * the "Email" extra and finishes. The keyboard's Done action only hides the keyboard and collapses
 * the suggestion drop-down; it does not return a result.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.util.ArrayList;

public class ShareActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	  ArrayList <String> emails;
	  ProgressDialog pd;	 
	  AutoCompleteTextView  textView;
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The shared list is read once here, so suggestions are fixed at creation time.
	    emails = MyApplication.myContactList;
	    setContentView(R.layout.share_activity);
	    textView = (AutoCompleteTextView) findViewById(R.id.txtEmail);
	    textView.setOnEditorActionListener(this);
	    
	    Button btnOK = (Button)findViewById (R.id.btnOK);
	    btnOK.setOnClickListener(this);
	    
	    int nSize = emails.size();
	    // Copied into an array for the adapter.
	    String arr[] = new String[nSize];
	    for(int i = 0; i < nSize; i++) {
	    	arr[i] = emails.get(i);
	    }
	    ArrayAdapter <String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr);
	    textView.setAdapter(adapter);

	  }

	  @Override
	  public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.btnOK:
	      Done();
	      break;

	    }
	  }


	  @Override
	  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    boolean handled = false;

	    // Only the Done action is handled; other actions return false so default handling runs.
	    if (actionId == EditorInfo.IME_ACTION_DONE) {
	      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	      // Hack to force drop down dispositon
	      textView.setDropDownHeight(0);
	      // The field keeps the same text after it is set back.
	      String text = textView.getText().toString();
	      textView.setText(text);

	      handled = true;
	    }
	    return handled;
	  }

	   
	  /**
	   * Returns whatever text is in the field, including empty text, without checking it.
	   */
	  private void Done() {
	    String email = textView.getText().toString();
	    Intent returnIntent = new Intent();
	    returnIntent.putExtra("Email", email);
	    setResult(RESULT_OK, returnIntent);

	    finish();
	  }	
}
