/*
 * Matches an incoming SMS to the stored request it answers and writes the SMS text into that
 * request's reply field. onReceive builds an address filter from the numbers held by
 * SMSNotesDbAdapter and counts the sent messages to those numbers. It then joins the PDU bodies
 * and checks three things in turn: the sender against the notes, the reply time against a sent
 * message, and a saved counter against the sent count. The fields are shared scratch state:
 * onReceive must set selection and phoneNumbers before outgoingSMScount or getRequestParam run,
 * and address before timeIntervalCheck. The preference "globalSMSsentcount" records how many sent
 * messages already have an answer.
 */
package requests.notepad;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Reacts on incoming SMS messages, determines to what request this messages
 * is response and places it to SMS reply field to show to the user.
 */

public class SmsReceiver extends BroadcastReceiver {

    public static final String TAG = "SmsReceiver";

    // SMS Database constants
    public static final String SMS_URI = "content://sms";
    public static final String ADDRESS = "address";
    public static final String PERSON = "person";
    public static final String DATE = "date";
    public static final String READ = "read";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String BODY = "body";
    public static final String SEEN = "seen";

    public static final int MESSAGE_IS_NOT_READ = 0;
    public static final int MESSAGE_IS_READ = 1;

    public static final int MESSAGE_IS_NOT_SEEN = 0;
    public static final int MESSAGE_IS_SEEN = 1;

    // BroadcastReceiver constants
    public static final String SMS_EXTRA_NAME = "pdus";
    // incoming messages: received or failed 
    public static final int MESSAGE_TYPE_INBOX = 1;
    // outgoing messages: sent or outbox
    public static final int MESSAGE_TYPE_SENT = 2;

    // Time interval checking (3 min)
    public static final long VALID_TIME_INTERVAL = 180*1000;
    public static final byte[] PASSWORD = new byte[] { 0, 0, 0, 0,
            0, 0, 0 };
    
    SMSNotesDbAdapter smsdbhelper;
    /**
     * Set on each broadcast; selection holds one placeholder per entry, so the two are always
     * passed together to the sent-box queries.
     */
    String[] phoneNumbers;
    long currentSMSsentcount;
    Long globalSMSsentcount;
    String RetVal, address;
    String selection;
    long smsTime;

    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	smsdbhelper = new SMSNotesDbAdapter(context);
    	smsdbhelper.open();
    	phoneNumbers = smsdbhelper.getPhoneNumbers();
    	// One placeholder per stored number, joined by OR: with three numbers the filter becomes
    	// "address=? OR address=? OR address=?", matching the three selection arguments.
    	selection = "address=?";
    	if (phoneNumbers!=null) {
    		for (int h=1; h<phoneNumbers.length; h++) {
    			selection += " OR " + "address=?"; 
    		}
    	}
    	
    	SharedPreferences sharedPrefs;
    	SharedPreferences.Editor editor;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPrefs.edit();
        
        globalSMSsentcount = sharedPrefs.getLong("globalSMSsentcount", 0);
        // Counts every message already sent to a stored number; the check below compares it with
        // the saved count to find sent requests still waiting for an answer.
        currentSMSsentcount = outgoingSMScount(context);
        
        Bundle bundle = intent.getExtras();
        SmsMessage[] msg = null;
        String body = "";
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get(SMS_EXTRA_NAME);
                for (int i = 0; i < pdus.length; i++) {
                	msg = new SmsMessage[1];
                	msg[0] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                	// The PDUs of one broadcast are parts of one long reply: their bodies are joined,
                	// and the last PDU's address and time are matched below.
                	body += msg[0].getMessageBody().toString();
                	RetVal = body;
                	address = msg[0].getOriginatingAddress();
                	smsTime = msg[0].getTimestampMillis();
                    String lineSep = System.getProperty("line.separator");	
            		// The appended time is the device clock at receipt, not the message timestamp
            		// kept in smsTime.
            		String DateTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                    RetVal += (lineSep + DateTime);
                    } 
        }
        
         // A NullPointerException anywhere in the matching, such as from a null address, is caught
         // below; nothing is written and the counter stays unchanged.
         try {
        	 if (addressInBase(address)) {
        	 if (timeIntervalCheck(context, smsTime)) {
        		 // True while at least one sent message has no reply yet; for example, a saved
        		 // count of 4 and a sent count of 6 leave two pending.
        		 if (globalSMSsentcount + 1 <= currentSMSsentcount) {
        			
        			 String smsRequestParam;
        			 long _id=-1;
        			 // Counts the pending messages beyond the oldest unanswered one; with counts 4
        			 // and 6, stepsback is 1, so getRequestParam takes the second row of the sent
        			 // query.
        			 long stepsback = currentSMSsentcount - globalSMSsentcount - 1;
        			 smsRequestParam = getRequestParam(context, stepsback);
        				// This runs only after addressInBase found a row, so the cursor holds at
        				// least one note.
        				Cursor c = smsdbhelper.fetchAllNotes();
        				c.moveToFirst();
        				do {
        		    		// Builds the key as number followed by message, the same way
        		    		// getRequestParam joins address and body, so a note matches only if
        		    		// both parts equal the sent message.
        		    		String baseRequestParam = c.getString(c
        		                    .getColumnIndex("number"))
        		            		+ c.getString(c
        		                           .getColumnIndex("message"));
        		    		// If several notes share the same key, the last one in the cursor
        		    		// wins.
        		    		if(smsRequestParam.equals(baseRequestParam)) {
        		    		_id = c.getLong(c
        		            .getColumnIndex("_id")); }	
        		        } while (c.moveToNext());
        				c.close();
        				if (_id!=-1) {
        				smsdbhelper.updateReply(_id, RetVal);
        				// Reply field updating trick
        				if (MainTabActivity.isVisible) {
            			    Intent i=new Intent();
            			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			    i.setClassName("requests.notepad", "requests.notepad.MainTabActivity");
            			    context.startActivity(i);
        				} }
        		 // Advances the counter by exactly one, so each reply settles one pending request;
        		 // it also advances when no note matched.
        		 editor.putLong("globalSMSsentcount", globalSMSsentcount+1);
             	 editor.commit();
        		 } }
        	 else {
        		 // SMS responded after time limit exceeded: skipping,
        		 // but updating the counter
        		 editor.putLong("globalSMSsentcount", currentSMSsentcount);
             	 editor.commit();
        		 }
        }
        } catch (NullPointerException e) {
        	//ignore
        }
         // Runs even after a caught exception, because the catch does not rethrow.
         smsdbhelper.close();
    }
    
    /**
     * Returns the number of sent-box rows addressed to any stored number, or zero without querying
     * when no numbers are stored; the int result is widened into currentSMSsentcount.
     */
    public int outgoingSMScount(Context context) {
    	
        int outgoingSMScount = 0;
    	if (phoneNumbers!=null) {
        	Uri uriSMSURI = Uri.parse(SMS_URI + "/sent");
            ContentResolver cr = context.getContentResolver();
            
            Cursor cur = cr.query(uriSMSURI, null, selection,
            		phoneNumbers, null);
            outgoingSMScount = cur.getCount();
            cur.close(); }
    	return outgoingSMScount;
    }
    
    /**
     * Scans all notes in order for an exact string match on the "number" column, so the sender
     * address must equal a stored number character for character; an empty table gives false.
     */
    public boolean addressInBase(String address_from_sms) {
    	boolean addrfound = false;
    	String address_from_base;
    	Cursor c = smsdbhelper.fetchAllNotes();
    	if (c.moveToFirst()) {
    	do {
    		address_from_base = c.getString(c
                    .getColumnIndex("number"));
    		if(address_from_sms.equals(address_from_base)) {
    			addrfound = true;
    			break;
    		} 
    	} while (c.moveToNext()); }
    	c.close();
    	return addrfound;
    }
    
    /**
     * Reads the address field rather than a parameter, so it must run after onReceive sets
     * address. It accepts the first row the provider returns when the gap is under
     * VALID_TIME_INTERVAL: a message sent at 0 s and answered at 120 s gives 120000 < 180000,
     * which is valid, while an answer at 200 s fails. No sent row gives false.
     */
    public boolean timeIntervalCheck(Context context, long smstime) {
    	boolean valid = false;
    	long sentsmstime;
		Uri uriSMSURI = Uri.parse(SMS_URI + "/sent");
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(uriSMSURI, null, "address=?", new String[] { address }, null);
        if (cur.moveToFirst()) {
        sentsmstime = cur.getLong(cur.getColumnIndex("date")); 
		if (smstime - sentsmstime < VALID_TIME_INTERVAL) {
			valid = true; } }
        else {
        	valid = false;
        }
        cur.close();
        return valid;
    }
    
    /**
     * Steps stepsback rows past the first row of the same filtered sent query used for counting,
     * then returns that row's address followed by its body; returns null when the query is empty.
     */
    public String getRequestParam(Context context, long stepsback) {
    	String smsRequestParam = null;
		Uri uriSMSURI = Uri.parse(SMS_URI + "/sent");
        ContentResolver cr = context.getContentResolver();
        
        Cursor cur = cr.query(uriSMSURI, null, selection,
        		phoneNumbers, null);
        if (cur.moveToFirst()) {
	    	for (int h = 0; h < stepsback; h++) {
	    		cur.moveToNext(); }
	    	smsRequestParam = cur.getString(cur
	                .getColumnIndex("address"))
	        	 + cur.getString(cur
	                    .getColumnIndex("body")); }
        cur.close();
        return smsRequestParam;
    }

}
