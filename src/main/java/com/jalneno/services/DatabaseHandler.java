/*
 * Stores passes and a single local user account in an SQLite database through SQLiteOpenHelper.
 * onCreate builds two tables, passes and user, and onUpgrade drops and rebuilds them. The instance
 * opens the database while it is being constructed and keeps writable handles in dbread and
 * dbwrite, which the query and write methods use. Pass rows are added, updated by id, looked up by
 * type or serial number, deleted by serial number, or cleared. Each lookup returns its rows as a
 * list of column-name-to-string maps. The user row is replaced as a whole and stores a salted
 * password hash instead of the password.
 */
package com.jalneno.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "jalneno";  
    
    /**
     * Field initializers run after the SQLiteOpenHelper constructor, so the helper already has its
     * name and version here. Opening the database creates the file and runs onCreate on first use;
     * if opening throws, construction fails. dbread is also a writable handle.
     */
    private SQLiteDatabase dbread = this.getWritableDatabase(); 
    private SQLiteDatabase dbwrite = this.getWritableDatabase(); 
    
    
    //Constructor
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
       }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
        // Apart from id, every column is TEXT with no uniqueness constraint, so several rows may
        // share a serialnumber.
        String CREATE_PASSES_TABLE = "CREATE TABLE passes("
        		+ "id INTEGER primary key autoincrement, "
        		+ "passtype TEXT, "
        		+ "passid TEXT,"
        		+ "serialnumber TEXT, "
        		+ "json TEXT, "
        		+ "passname TEXT,"
        		+ "date TEXT,"
        		+ "organization TEXT,"
        		+ "filelocation TEXT)";
        db.execSQL(CREATE_PASSES_TABLE);
        
        // The password column receives the salted hash from hash(), not the plain password.
        CREATE_PASSES_TABLE = "CREATE TABLE user("
        		+ "id INTEGER primary key autoincrement, "
        		+ "email TEXT, "
        		+ "password TEXT,"
        		+ "apikey TEXT)";
        db.execSQL(CREATE_PASSES_TABLE);
        
    }
    
    // Adding New User
    public void addUser(String email, String password, String apikey) {
        SQLiteDatabase db = this.dbwrite;
        // Clearing the table first keeps at most one user row, as long as user rows are only added
        // through this method.
        deleteUsers(); //Allow only one user on this phone
        
        ContentValues values = new ContentValues();
        values.put("email", email); 
        values.put("password", hash(password)); 
        values.put("apikey", apikey); 
        
        // Inserting Row
        db.insert("user", null, values);
        
    }
    
    /** A salted PBKDF2 hash of the password, as "salt:hash" in Base64; the password itself is not kept. */
    private static String hash(String password) {
        // Output is "salt:key" in Base64 without line breaks. The 16-byte salt becomes 24
        // characters and the 256-bit (32-byte) key becomes 44, so the stored value is 69
        // characters long. To check a password, split at the colon, decode the salt and repeat
        // PBKDF2 with 10000 iterations and 256 bits. A fresh salt on each call makes the same
        // password give different text each time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm provider surfaces as an unchecked exception, so callers of
            // addUser handle no checked exception.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Returns true only if at least one row was removed, so it returns false on an already empty
     * table.
     */
    public Boolean deleteUsers() { 
		// delete all user records
		return this.dbwrite.delete("user", null,null) > 0; 
	}
    
    /**
     * String.valueOf turns a null serial into the text "null", which matches only rows holding
     * that text, not rows whose column is NULL. Returns true when one or more rows, possibly
     * several duplicates, were deleted.
     */
    public Boolean deleteOldPass(String serialnumber) { 
    	String selectQuery = "serialnumber = ?";
		// delete pass records by serial number
		return this.dbwrite.delete("passes", selectQuery, new String[]{String.valueOf(serialnumber)}) > 0; 
	}
    
    public Boolean passExists(String serialnumber){
    	Boolean passExist = false;
        return passExist;
    	
    }
    
    /**
     * Inserts without checking for an existing serial number; calling deleteOldPass first avoids
     * two rows for the same pass.
     */
    public void addPass(String passtype, String passname, String date, String organization, String serialnumber, String filelocation, String json, String passid) {
        SQLiteDatabase db = this.dbwrite;
        
        ContentValues values = new ContentValues();
        values.put("passtype", passtype); 
        values.put("passname", passname); 
        values.put("date", date); 
        values.put("organization", organization); 
        values.put("serialnumber", serialnumber); 
        values.put("filelocation", filelocation); 
        values.put("json", json); 
        values.put("passid", passid); 
        
        // Inserting Row
        db.insert("passes", null, values);
        
    }
    
    /**
     * id is passed as text and compared with the INTEGER id column; SQLite's type affinity
     * converts a numeric string such as "5" so that it matches row 5. When no row has that id,
     * nothing changes and nothing is reported. Every column is overwritten, so a null argument
     * stores NULL.
     */
    public void updatePass(String id, String passtype, String passname, String date, String organization, String serialnumber, String filelocation, String json, String passid) {
        SQLiteDatabase db = this.dbwrite; 
        
        ContentValues values = new ContentValues();
        values.put("passtype", passtype); 
        values.put("passname", passname); 
        values.put("date", date); 
        values.put("organization", organization); 
        values.put("serialnumber", serialnumber); 
        values.put("filelocation", filelocation); 
        values.put("json", json); 
        values.put("passid", passid); 
        
        // Updating the row of this id
        db.update("passes", values, "id = ?", new String[]{id});
        
    }

 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS passes"); 
        // Dropping both tables before onCreate discards every stored pass and the user row
        // whenever DATABASE_VERSION is raised.
        db.execSQL("DROP TABLE IF EXISTS user");
 
        // Create tables again
        onCreate(db);
    }
    
    public Boolean hasPasses(){
    	Boolean hasPass = false;
        
        // Select All Query
        String selectQuery = "SELECT * FROM passes";
     
        Cursor cursor = dbread.rawQuery(selectQuery, null);
        // moveToNext succeeds only when the query returned at least one row, so the result is true
        // exactly when the passes table is not empty.
        if(cursor.moveToNext())
    	{
    		hasPass = true;
    	}
        cursor.close();
        
        return hasPass;
        
    }
    
    /**
     * Each row becomes a map from column name to the value read with getString. The id is included
     * as text, and NULL columns map to null. No matching rows gives an empty list, not null.
     */
    public ArrayList<HashMap<String, String>> getPassess(String fortype){
 
        ArrayList<HashMap<String, String>> storeList = new ArrayList<HashMap<String, String>>();
        
        // Select passes of the given type
        String selectQuery = "SELECT * FROM passes where passtype = ?";
     
        Cursor cursor = dbread.rawQuery(selectQuery, new String[]{String.valueOf(fortype)});
                
     // Looping through all rows and adding to list
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for(int i=0; i<cursor.getColumnCount();i++)
            {
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }

            storeList.add(map);
        }
        
        cursor.close();
        return storeList;
    }
    
    /**
     * Can return several maps when rows share the serial number, and an empty list when none
     * match.
     */
    public ArrayList<HashMap<String, String>> getPass(String serialnumber){
    	 
        ArrayList<HashMap<String, String>> storeList = new ArrayList<HashMap<String, String>>();
        
        // Select passes with the given serial number
        String selectQuery = "SELECT * FROM passes where serialnumber = ?";
     
        Cursor cursor = dbread.rawQuery(selectQuery, new String[]{String.valueOf(serialnumber)});
                
     // Looping through all rows and adding to list
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for(int i=0; i<cursor.getColumnCount();i++)
            {
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }

            storeList.add(map);
        }
        
        cursor.close();
        return storeList;
    }
    
    /**
     * The password entry in each map is the "salt:key" string from hash().
     */
    public ArrayList<HashMap<String, String>> getUser(){
    	 
        ArrayList<HashMap<String, String>> userList = new ArrayList<HashMap<String, String>>();
        
        // Select All Query
        String selectQuery = "SELECT * FROM user";
        
        Cursor cursor = dbread.rawQuery(selectQuery, null);
                
     // Looping through all rows and adding to list
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for(int i=0; i<cursor.getColumnCount();i++)
            {
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }

            userList.add(map);
        }
        
        cursor.close();
        return userList;
    }
     
    public ArrayList<HashMap<String, String>> getLastSynch(){
    	
		return null;
    	
    }
    
    public void updateSynch(String datetime){
    	
    }
    
    
    /**
     * Deletes only pass rows; the user table is left as it is.
     */
    public void resetTables() { 
		// delete all pass records
		this.dbwrite.delete("passes", null,null);
	}
}
