package com.weltanix.inflight;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manages the lookup database file at DB_PATH, which is copied from the app assets. onCreate and
 * onUpgrade are empty, so the schema comes entirely from the asset file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	 static private Context _ctx;
	 //The app's database folder, taken from the context in the constructor.
	 private static String DB_PATH = "/data/data/com.weltanix.inflight/databases/";
	 private SQLiteDatabase myDataBase; 
	 private final Context myContext;
	 
	 /**
	  * Constructor
	  * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	  * @param context
	  */
	 public DatabaseHelper(Context context) {
		 super(context, Common.LOOKUP_DB, null, 1);
		 this.myContext = context;
		 DB_PATH = context.getDatabasePath(Common.LOOKUP_DB).getParent() + "/";
	 }
	
	 /**
	  * Creates a empty database on the system and rewrites it with your own database.
	 * @throws IOException 
	  */
	 public void createDataBase() throws IOException{
		 String theName = Common.LOOKUP_DB;	    
		 // The file counts as present when it opens read-only, and a present file is kept as it
		 // is, never copied again.
		 boolean dbExist = checkDataBase();
		 if(dbExist){
			 Common.logInfo("DatabaseHelper: createDataBase: database exists " + theName);
		 }else{
			 Common.logInfo("DatabaseHelper: createDataBase: creating database " +  theName);
			 //By calling this method and empty database will be created into the default system path
	       //of your application so we are gonna be able to overwrite that database with our database.
			 this.resetDatabase();
		 }
	 }
	 
	// Destroys the current database and copies a fresh one to the database path
	 // (the method closes the database first)
	 public void resetDatabase () {
		// Open handles are closed before the file is overwritten. The database is then opened and
		// closed so SQLiteOpenHelper creates the databases directory, which FileOutputStream
		// needs.
		close();
		String dbname = Common.LOOKUP_DB;
		SQLiteDatabase myNewDataBase = this.getReadableDatabase();
		myNewDataBase.close();
		try {
   			Common.logInfo("copying database " + dbname);
   			copyDataBase(myContext.getAssets().open(dbname));
		} catch (IOException e) {
			Common.logError("DatabaseHelpercreateDataBase: " + dbname, e);
	   		// Turned into an Error, which Database.openDatabase reports as false.
	   		throw new Error("Error copying database"); 
		}
	}
	private boolean checkDataBase(){
	    SQLiteDatabase checkDB = null;
		String dbname = Common.LOOKUP_DB; 
		try{
 	    	String myPath = DB_PATH + dbname;
		    checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			//database does't exist yet.
		}
		if(checkDB != null){
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transfering bytestream.
	 * */
	 public void copyDataBase(InputStream is) throws IOException
	 {
	    	String dbname = Common.LOOKUP_DB;
	    	String outFileName = DB_PATH + dbname;
		
		 //Open your local db as the input stream
	     //Open the empty db as the output stream
	     OutputStream myOutput = new FileOutputStream(outFileName);
	     try {
	
	    	 //transfer bytes from the inputfile to the outputfile
	    	 byte[] buffer = new byte[1024];
	    	 int length;
	    	 // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
	    	 while ((length = is.read(buffer))>0){
	    		 myOutput.write(buffer, 0, length);
	    	 }
	
	    	 //Close the streams, also when the copy fails
	    	 myOutput.flush();
	     } finally {
	    	 myOutput.close();
	     
	    	 //Close the input stream
	    	 if(is!=null) is.close();
	     }
	     Common.logInfo("Done copying database " + Common.LOOKUP_DB);
	 }
	
	 public void resetLookupDatabase () throws IOException {
		 copyDataBase(myContext.getAssets().open(Common.LOOKUP_DB));
	 }
	 
	 public void openDataBase() throws SQLException{
	    	String dbname = Common.LOOKUP_DB;
	    	//Open the database
	    	String myPath = DB_PATH + dbname;
	    	// This read-only handle is separate from the writable one that Database obtains, and
	    	// close() releases it together with the helper's own handle.
	    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	 }
	
	 @Override
	 public synchronized void close() {
	    	if(myDataBase != null) myDataBase.close();
	    	super.close();
	 }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	// database download task; the download itself is not implemented and always reports failure
	private class downloadDatabaseTask extends AsyncTask<String, Void, Boolean> {
		private String dbVersion = "0.0";
		private ProgressDialog dialog = new ProgressDialog(_ctx);

		public downloadDatabaseTask() {
			dbVersion = Common.getSettingString("dbVersion", _ctx, "0.0");
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Updating database");
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog.isShowing()) dialog.dismiss();
			if (success) {
				Common.saveSettingString("dbVersion", dbVersion, _ctx);
				Common.DB_VERSION = dbVersion;
				Toast.makeText(_ctx, "Database updated to version " + dbVersion, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(_ctx, "Could not update database", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			dbVersion = args[2];
			try {
				return false;
			} catch (Exception ex) {
				Common.logError("Unhandled download error", ex);
				return false;
			}
		}
	}

}
