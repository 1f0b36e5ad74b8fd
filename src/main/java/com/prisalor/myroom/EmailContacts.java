/*
 * Collects the email addresses of every non-deleted raw contact into a list supplied by the
 * caller. The constructor clears that list and fills it before returning. It first queries raw
 * contacts for their contact id and deleted flag, then queries the email table by contact id for
 * each raw contact that is not deleted. The caller's own list object is filled, so the caller sees
 * the results directly. A contact with several raw contacts is queried once per raw contact, so
 * its addresses can appear more than once.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class EmailContacts {
	 Activity m_context;
     ArrayList<String> m_emails;

	 public EmailContacts(Activity context,  ArrayList<String> emails) {
		 m_context=context;
		 m_emails=emails;
		 populateContacts(m_context,m_emails);
		 
	 }
	 
	 
	 private void populateContacts(Activity context, ArrayList<String> emails) {
		 emails.clear();
	        String[] projection = new String[] {
	            ContactsContract.RawContacts.CONTACT_ID,            
	            ContactsContract.RawContacts.DELETED
	    };
	    //use the RawContacts.CONTENT_URI
	    Cursor cur = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, null, null, null);
	    
	    if(cur != null){
	    final int contactIdColumnIndex = cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
	    final int deletedColumnIndex = cur.getColumnIndex(ContactsContract.RawContacts.DELETED);
	     
	    	if(cur != null && !cur.isClosed()){
	    	if(cur != null && !cur.isClosed() && cur.moveToFirst()) {
	        do {
	        	  if(cur != null && !cur.isClosed()){
	              int contactId = cur.getInt(contactIdColumnIndex);
	             
	              // A raw contact marked for deletion has DELETED stored as 1, so only rows with
	              // any other value are read.
	              boolean deleted = (cur.getInt(deletedColumnIndex) == 1);
	 
	              if (!deleted) {
	                  getEmails(context,contactId,emails);
	              }
	        }
	        	  } while(cur != null && !cur.isClosed() && cur.moveToNext());
	    	}
	    	}
	    	cur.close();
	    }
	    }
		
	    private void getEmails(Activity context,int contactId, ArrayList<String> emails) {
		    String[] projection = new String[] {
		        ContactsContract.CommonDataKinds.Email.DATA
		};
		Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
		    projection,
		    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
		    new String[] {String.valueOf(contactId)},
		    null);
		// A contact without email rows yields an empty cursor, so moveToFirst fails and nothing is
		// added.
		if(cur != null && cur.moveToFirst()){
		    do{
		    	final int contactEmailColumnIndex = cur. 
		    	        getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
		    	            String email = cur.getString(contactEmailColumnIndex);
		    	    	        
		        emails.add(email);
		    }while(cur.moveToNext()); 
		}
		if (cur != null)
			cur.close();
		
		}
}
