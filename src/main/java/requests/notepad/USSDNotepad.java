/*
 * Main list of saved USSD requests, where each row shows a title, a code and the last reply from
 * USSDNotesDbAdapter. A tap arms USSDDumbExtendedNetworkService through MainTabActivity.svc and
 * then hands the code to the dialer or to a direct call. The tapped row is remembered, so onResume
 * can scroll to it and ActiveNoteViewBinder can highlight it. A long press offers history, edit,
 * or delete; delete also removes the request's scheduled update. The database helper is static,
 * opened in onCreate and closed in onDestroy.
 */
package requests.notepad;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import requests.notepad.Preferences.AutoUpdate.Alarms;

public class USSDNotepad extends ListActivity {

	private static final String TAG = "ActivityUSSDNotepad";
	private static final int ACTIVITY_EDIT=1;
	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int EDIT_ID = Menu.FIRST + 2;
	private static final int HISTORY_ID = Menu.FIRST + 3;
	private static final int NO_ACTIVE_VIEW = -1;
	private static final int ACTIVITY_CREATE = 0;
	public static final int RET_SEND_REQUEST=1;
	/**
	 * Static, so it refers to the adapter of the most recently created instance, and onDestroy of
	 * any instance closes it.
	 */
	static USSDNotesDbAdapter USSDmDbHelper; 
	/**
	 * Stays NO_ACTIVE_VIEW until a row is tapped; after that it holds the list position to restore
	 * on resume.
	 */
	public int ActiveViewPosition;
	/**
	 * Title of the last tapped request, passed to the view binder to choose the row to highlight;
	 * null means no row.
	 */
	String ActiveDescription;
	private USSDHistoryDialog mHistoryDialog;
	/**
	 * Row id of the last tapped request, updated on every click.
	 */
	public static long globalcurrid;
	SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    ActivityManager activityManager;
    
    
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ussd_notes_list);
        ActiveViewPosition=NO_ACTIVE_VIEW;
        ActiveDescription=null;
        USSDmDbHelper = new USSDNotesDbAdapter(this);
        USSDmDbHelper.open();
        registerForContextMenu(getListView()); 
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPrefs.edit();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the adapter on every resume, so replies saved meanwhile appear and the
        // highlight follows ActiveDescription.
        fillData(ActiveDescription);
        if (ActiveViewPosition!=NO_ACTIVE_VIEW) { 
        	try {
        	ListView list = findViewById(android.R.id.list);
            // Places the tapped row 20 pixels below the top of the list.
            list.setSelectionFromTop(ActiveViewPosition, 20);
        } catch (NullPointerException e){}
    }
    TextView emptyView = findViewById(android.R.id.empty);
    InputMethodManager imm = (InputMethodManager)getSystemService(
    	      Context.INPUT_METHOD_SERVICE);
    // Hides any open soft keyboard; the empty view serves only to supply a window token.
    imm.hideSoftInputFromWindow(emptyView.getWindowToken(), 0);

    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	USSDmDbHelper.close();
    	
    	}
    
    private void fillData(String activeDescription) {
        // Get all of the notes from the database and create the item list
        Cursor NotesCursor = USSDmDbHelper.fetchAllNotes();
        // startManagingCursor ties the cursor's deactivation and requery to the activity
        // lifecycle.
        startManagingCursor(NotesCursor);
        
        String[] from = new String[] { "title",
          "body", "reply"};
        int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3 };
        
        SimpleCursorAdapter notes =
            new SimpleCursorAdapter(this, R.layout.ussd_notes_row, NotesCursor, from, to);
        // The binder takes the current description on each rebuild, so it always highlights the
        // last tapped request.
        notes.setViewBinder(new ActiveNoteViewBinder(activeDescription));
        setListAdapter(notes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, INSERT_ID, 0, R.string.menu_insert);
        
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case INSERT_ID:
                createNote();
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // The menu header repeats the title text of the pressed row.
      TextView descriptionTV = info.targetView.findViewById(R.id.text1);
      
      View header_view = getLayoutInflater().inflate(R.layout.context_menu_header, null, false);
      TextView header_text = header_view.findViewById(R.id.context_menu_header);
      header_text.setText(descriptionTV.getText());
      menu.setHeaderView(header_view);
      menu.add(0, HISTORY_ID, 0, R.string.menu_history);
      menu.add(0, EDIT_ID, 0, R.string.menu_edit);
      menu.add(0, DELETE_ID, 0, R.string.menu_delete);
    }
   
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor c;
        String ussd_string;
        String title_string;
        switch(item.getItemId()) {
            case HISTORY_ID:
            	Intent i = new Intent(this, USSDHistory.class);
            	i.putExtra("mRowId", info.id);
                startActivity(i);
                 return true;
            case EDIT_ID:
            	Intent j = new Intent(this, USSDNoteEdit.class);
                j.putExtra("_id", info.id);
                startActivityForResult(j, ACTIVITY_EDIT);
                return true;
            case DELETE_ID:
            	// Body and title are read before deleting because Alarms.delRequest identifies the
            	// scheduled request by them; after deleteNote the row is gone.
            	c = USSDmDbHelper.fetchNote(info.id);
        		ussd_string = c.getString(c
                        .getColumnIndex("body"));
        		title_string = c.getString(c
                        .getColumnIndex("title"));
        		c.close();
        		Alarms.delRequest(this, ussd_string, title_string);
                USSDmDbHelper.deleteNote(info.id);
                fillData(ActiveDescription);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    
    private void createNote() {
    	Intent i = new Intent(this, USSDNoteEdit.class);
		startActivityForResult(i, ACTIVITY_CREATE);
    }
  
    /**
     * Arming first lets the service capture the next USSD reply; if svc is null, the request still
     * goes out but no reply is caught. "dialer_cb" defaults to true, which opens the dialer with
     * the code for the user to confirm; otherwise ACTION_CALL dials at once.
     */
    public void sendUSSD2PhoneNumber(String ussdcode) {
    	if (MainTabActivity.svc!=null) {
      		try {
				MainTabActivity.svc.getUserMessage(USSDDumbExtendedNetworkService.MAGIC_ON);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			} }
    	Boolean use_dialer = MainTabActivity.sp.getBoolean("dialer_cb", true);
    	Intent launchCall;
    	if (use_dialer) {
  	     launchCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ussdcode)); }
  	    else {
  	     launchCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ussdcode));	
  	    }
  	    startActivityForResult(launchCall, RET_SEND_REQUEST);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        globalcurrid = id;
        Cursor note = USSDmDbHelper.fetchNote(id);
        startManagingCursor(note);
        // getColumnIndexOrThrow throws on a missing column instead of returning -1.
        String number = note.getString(note.getColumnIndexOrThrow("body"));
        ActiveViewPosition = position;
        ActiveDescription = note.getString(note.getColumnIndexOrThrow("title"));
        
        String encodedHash = Uri.encode("#");
        // A raw '#' would start a URI fragment and be cut from the tel: number; Uri.encode turns
        // it into "%23", so "*100#" becomes "*100%23".
        String ussdcode = number.replace("#", encodedHash);
        sendUSSD2PhoneNumber(ussdcode);
        editor.putBoolean("humanStarted", true); 
	 	editor.commit();
    }
    
    /**
     * Opens the dialer with the number and drops any exception raised while starting it.
     */
    protected void call(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            startActivityForResult(intent, RET_SEND_REQUEST);
        } catch (Exception e) {
        }
    }
    
  
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
    }
	
	/**
	 * show 'exit' message on back key: pressed first time
	 * exit on back key: double pressed
	 */
	Runnable reset_exit = new Runnable(){
		// Clears the shared exit flag, so a back press more than 3 s after the first one shows the
		// toast again.
		public void run() {
			MainTabActivity.exiting = false;
	}};
	

	
	/**
	 * The first press sets MainTabActivity.exiting, shows a toast and schedules reset_exit after
	 * 3000 ms; a second press while the flag is still set cancels the reset and leaves the
	 * activity.
	 */
	@Override
    public void onBackPressed() {
		  Handler h = new Handler();
	        if (!MainTabActivity.exiting) {
	        	MainTabActivity.exiting = true;
	      	  Toast.makeText(getApplicationContext(), R.string.Exiting_toast, Toast.LENGTH_SHORT).show(); 
	        	h.postDelayed(reset_exit, 3000); } else {
	        	h.removeCallbacks(reset_exit);  
	      	  super.onBackPressed(); }  
    }
	
	/**
	 * Highlights the row whose column 1 equals the given description: text1 shows column 1 and
	 * text3 shows column 3, and both are marked selected. All other views return false, which
	 * leaves them to the adapter's default binding; a null description matches no row.
	 */
	private static class ActiveNoteViewBinder implements SimpleCursorAdapter.ViewBinder {
		String descript;
		
		ActiveNoteViewBinder(String description) {
			descript=description;
		}

        @Override
        public boolean setViewValue(View view, Cursor cursor,
                                    int columnIndex) {

        	if (cursor.getString(1).equals(descript)){ 
        	if(view.getId()==R.id.text1) {
        		((TextView)view).setText(cursor.getString(1));
        		view.setSelected(true); 
                return true; }
        	if(view.getId()==R.id.text3) {
        		((TextView)view).setText(cursor.getString(3));
        		view.setSelected(true); 
                return true; }  }
        	// The reset is needed because list rows are recycled and may still carry the selected
        	// state from a highlighted row.
        	view.setSelected(false);
        	return false;
                    }
    }

}
