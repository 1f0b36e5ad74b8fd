/*
 * Gates use of the app on two checks: checkLicence compares the device identifier from
 * TelephonyManager with a licence string resource, and checkDate compares today with an
 * expiry-date resource. checkDate also keeps a "yyyy-MM-dd" day in LastDate.dat under the
 * application folder; loadLastDate reads it back and saveLastDate rewrites it after each passing
 * check, so a later run whose clock shows an earlier day fails. Both file helpers swallow every
 * exception, so a missing or unreadable file reads as null and a failed write is silent.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalLicence {
	public static boolean checkLicence(Context context){
		String licence = context.getString(R.string.licence);
		TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String text = mngr.getDeviceId();
		// compareTo returns 0 only when the two strings match exactly, character for character and
		// case included.
		return (text.compareTo(licence)==0);
	}
	
	
	public static boolean checkDate(Context context) throws ParseException{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    Date currentDate = new Date();
	    String sLastDate = loadLastDate(context);
	    
	    // the clock must not have been set back before the last saved date
	    if (sLastDate!=null){
	    	// The stored day parses to midnight, so another check later that same day still
	    	// passes; only an earlier day fails.
	    	Date lastDate = dateFormat.parse(sLastDate);
	    	if (currentDate.before(lastDate)){
	    		return(false);
	    	}
	    }
	    
	    //update last date
	    String expired_date = context.getString(R.string.expired_date);
	    Date expiredDate = dateFormat.parse(expired_date);
	    // The expiry day also parses to its midnight, so checks stop passing at the start of that
	    // day, not its end.
	    boolean result =  currentDate.before(expiredDate);
	    if (result){
	    	// The day is stored only on success, so a failed check leaves the stored day
	    	// unchanged.
	    	saveLastDate(context);
	    }
		return(result);
	}
	
	private static String loadLastDate(Context context){
		String sLoadDate=null;
		try{
			MyApplication myApp = MyApplication.getInstance();
			String appFolder = myApp.getApplicationFolderDir(context);
			String fName = appFolder + File.separator + "LastDate.dat";
			FileInputStream fis = new FileInputStream(fName);
		    BufferedInputStream bis = new BufferedInputStream(fis);
		    ObjectInputStream in = new ObjectInputStream(bis);
		    // readUTF pairs with the writeUTF in saveLastDate, whose ObjectOutputStream writes the
		    // stream header this ObjectInputStream expects.
		    String sDate = in.readUTF();
		    in.close();
		    sLoadDate = sDate;
		}
		catch(Exception ex){}
		return(sLoadDate);
	}
	
	private static void saveLastDate(Context context){
		try{
			MyApplication myApp = MyApplication.getInstance();
			String appFolder = myApp.getApplicationFolderDir(context);
			File folder = new File(appFolder);
			if (!folder.exists())
				folder.mkdirs();
			String fName = appFolder + File.separator + "LastDate.dat";
			FileOutputStream fos = new FileOutputStream(fName);
		    BufferedOutputStream bos = new BufferedOutputStream(fos);
		    ObjectOutputStream out = new ObjectOutputStream(bos);
		    Date currentDate = new Date();
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		    String sDate = dateFormat.format(currentDate);
		    out.writeUTF(sDate);
		    out.flush();
		    out.close();
		}
		catch(Exception ex){}
	}
	
	
}
