/*
 * Stores and reads WISPr login credentials per SSID in the WisprUserCredential table of the
 * settings database, keeping each password as an encrypted blob. Every method first makes sure the
 * shared MNDDBSettings database is open, opening it on demand. It then queries through the
 * inherited dbSettings handle and closes its cursor in a finally block. Passwords pass through
 * AESEncryptDecrypt on the way in and out, with UserCredentials carrying the result. SQLite errors
 * are logged and become a false, zero or empty result rather than being thrown.
 */
package com.dallenia.nwd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.Arrays;

public class MNDTableWISPR extends MNDDBSettings
{
    private static final String LOGTAG = "MNDLOG_JAVA_SETTINGS";

    /**
     * Singleton taken in the constructor; used only to check or open the database, while every
     * query goes through the inherited dbSettings.
     */
    private MNDDBSettings dbs;

    public MNDTableWISPR(Context context){
        dbs = MNDDBSettings.GetInstance( context );
    }

    /**
     * Counts rows by selecting every SSID and reading the cursor size. Returns 0 when the database
     * cannot be opened, dbSettings is null or the query throws.
     */
    public long getUserCredendialCount(){
        long nRecords = 0;

        if( dbs.isOpen() || dbs.openDatabase() ){
            Cursor cur = null;

            try{
                if( dbSettings != null ){
                    cur = dbSettings.rawQuery("select SSID from WisprUserCredential", null);
                }else{
                    MNDLog.e( LOGTAG, "HSAuth:getUserCredendialCount dbSettings is NULL" );
                }

                if( cur != null )
                    nRecords = cur.getCount();
            }catch( SQLiteException err ){
                MNDLog.d( LOGTAG, "HSAuth:getUserCredendialCount Error: " + err.getMessage() + "[" + strDatabasePath + "settings.db]" );
            }finally{
                if( cur != null )
                    cur.close();
            }

            MNDLog.d( LOGTAG, "HSAuth:getUserCredendialCount Count == " + nRecords );
        }

        return nRecords;
    }

    /**
     * Returns a new list, never null, with one entry per row whose password decrypts. Rows that
     * fail decryption are left out, so the size can be below getUserCredendialCount. A failed open
     * gives an empty list, and a query error mid-loop gives a partly filled one.
     */
    public ArrayList<UserCredentials> getUserCredentialList(){
        ArrayList<UserCredentials> myList = new ArrayList<UserCredentials>();

        if( MNDDBSettings.IsDBOpened || dbs.openDatabase() ){
           Cursor cur = null;

           try{
              if( dbSettings != null ){
                 MNDLog.d( LOGTAG, "HSAuth:getUserCredentialList Executing Query = select * from WisprUserCredential" );

                 cur = dbSettings.rawQuery( "select * from WisprUserCredential", null );
                 // On an empty table moveToFirst leaves the cursor after the last row, so the loop
                 // body never runs.
                 cur.moveToFirst();
                 while( ! cur.isAfterLast() ){
                    // Get the encrypted bytePassword and decrypt it.
                    UserCredentials uc = new UserCredentials(); 
                    
                    int useridindex = cur.getColumnIndex("userID");
                    uc.setUserID(cur.getString(cur.getColumnIndex("userID")));
                    int passwordindex = cur.getColumnIndex("password");
                    byte[] bytePassword = cur.getBlob(cur.getColumnIndex("password"));
                    // decryptPassword fills uc from the stored blob, and its return decides
                    // whether this row is kept.
                    boolean bSucceeded = AESEncryptDecrypt.decryptPassword( bytePassword, uc );
                    if( bSucceeded )
                        myList.add( uc );
                    MNDLog.d( LOGTAG, "HSAuth:getUserCredentialList UIDIndex  = " + useridindex + "  PWDIndex = " + passwordindex );

                    Arrays.fill( bytePassword, (byte) 0 ); // zeroize sensitive data

                    cur.moveToNext();
                 }
              }else{
                 MNDLog.e( LOGTAG, "HSAuth:getUserCredentialList dbSettings is NULL" );
              }
           }catch( SQLiteException err ){
              MNDLog.d( LOGTAG, "HSAuth:getUserCredentialList Error: " + err.getMessage() + "[" + strDatabasePath + "settings.db]" );
           }finally{
              if( cur != null )
                 cur.close();
           }
        }

        return myList;
    }

    /**
     * Fills uc with the userID and decrypted password of the first row for SSID. Returns true only
     * if such a row exists and decryption succeeds. An empty SSID returns false without touching
     * the database, and a null SSID throws from length(). uc may already hold the userID even when
     * the result is false.
     */
    public boolean getWISPRUserCredential( String SSID, UserCredentials uc ){
        boolean result = false, bSucceeded = false, bExist = false;

        if( SSID.length() >= 1 && ( MNDDBSettings.IsDBOpened || dbs.openDatabase() ) ){
            Cursor cur = null;
            final String myQuery = "select userID, password from WisprUserCredential where SSID=?";

            try{
                if( dbSettings != null ){
                    MNDLog.d( LOGTAG, "HSAuth:getWISPRUserCredential Executing Query " + myQuery );

                    cur = dbSettings.rawQuery( myQuery, new String[]{ SSID } );
                    if( cur != null && cur.moveToFirst() ){
                        MNDLog.d( LOGTAG, "HSAuth:getWISPRUserCredential Executed Query " );
                        bExist = true;

                        uc.setUserID(cur.getString(cur.getColumnIndex("userID")));
                        // Get the encrypted bytePassword and decrypt it.
                        byte[] bytePassword = cur.getBlob(cur.getColumnIndex("password"));
                        bSucceeded = AESEncryptDecrypt.decryptPassword( bytePassword, uc );
                        Arrays.fill( bytePassword, (byte) 0 ); // zeroize sensitive data
                    }
                }
            }catch( SQLiteException err ){
                MNDLog.d( LOGTAG, "HSAuth:getWISPRUserCredential getWISPRUserCredential SQLiteException block: " + MNDLog.GetExceptionMessage( err ) + "[" + strDatabasePath + "settings.db]" );
            }finally{
                if( cur != null )
                    cur.close();

                // bExist separates "no row for this SSID" from "row found but decryption failed"
                // in the log; both give a false result.
                if( bExist )
                    MNDLog.w( LOGTAG, (bSucceeded ? "HSAuth:getWISPRUserCredential Successfully retrieved and decrypted" : "HSAuth: Failed to retrieve/decrypt") + " persistent-WISPr credentials" );
                else
                    MNDLog.w( LOGTAG, "HSAuth:getWISPRUserCredential Persistent-WISPr credentials not found." );
            }

            result = bSucceeded;
        }

        return result;
    }

    /**
     * Returns true once the delete ran without an SQLiteException, whether or not any row matched
     * the SSID. Returns false for an empty SSID, a database that cannot be opened or a null
     * dbSettings.
     */
    public boolean deleteWISPRUserCredential( String SSID ){
        boolean result = false, bSucceeded = false;

        if( SSID.length() >= 1 && ( MNDDBSettings.IsDBOpened || dbs.openDatabase() ) ){
            Cursor cur = null;
            final String myQuery = "delete from WisprUserCredential where SSID=?";

            try{
                if( dbSettings != null ){
                    MNDLog.d( LOGTAG, "HSAuth:deleteWISPRUserCredential Executing Query " + myQuery );

                    cur = dbSettings.rawQuery( myQuery, new String[]{ SSID } );
                    // rawQuery runs the statement only once the cursor is stepped
                    if( cur != null )
                        cur.moveToFirst();
                    bSucceeded = true;
                }
            }catch( SQLiteException err ){
                MNDLog.d( LOGTAG, "HSAuth:deleteWISPRUserCredential Error: " + err.getMessage() + "[" + strDatabasePath + "settings.db]" );
            }finally{
                if( cur != null )
                    cur.close();
            }

            result = bSucceeded;
        }

        return result;
    }

    /**
     * Converts the String password to bytes with UtilityFuncs.getBytes and hands it to the
     * byte-array overload.
     */
    @Deprecated
    public boolean addWISPRUserCredential( String SSID, String userID, String password ){        
        return addWISPRUserCredential(SSID, userID, UtilityFuncs.getBytes(password));
    }

    /**
     * Encrypts the password and upserts it for SSID: an existing row with that SSID is updated,
     * otherwise a new row is inserted. Returns false for a null or empty SSID, a database that
     * cannot be opened, a failed encryption or an SQLite error.
     */
    public boolean addWISPRUserCredential( String SSID, String userID, byte[] password ){
        boolean bSucceeded = false;

        if( TextUtils.isEmpty( SSID ) ){
            bSucceeded = false;
        }else if( MNDDBSettings.IsDBOpened || dbs.openDatabase() ){
           Cursor cur = null;
           final String myQuery = "select userID, password from WisprUserCredential where SSID=?";
           
           UserCredentials uc = new UserCredentials();
           boolean bCanBeInserted = AESEncryptDecrypt.encryptPassword( password, uc );
           // This if guards the whole try statement. When encryption fails nothing is written, no
           // result is logged, and false is returned.
           if( bCanBeInserted )
           try{
              if( dbSettings != null ){
                  ContentValues newEntry = new ContentValues();
                  newEntry.put("SSID", SSID);
                  newEntry.put("userID", userID);
                  //Save encrypted bytePassword.
                  newEntry.put("password", uc.getBytePassword());
                   
                  MNDLog.d( LOGTAG, "HSAuth:addWISPRUserCredential Executing Query " + myQuery + " input newEntry == " + newEntry.toString() );
                   
                  // The select only tests whether the SSID already has a row; its columns are
                  // never read.
                  cur = dbSettings.rawQuery( myQuery, new String[]{ SSID } );
                  long lResult;
                  if( cur != null && cur.moveToFirst() )
                     lResult = dbSettings.update( "WisprUserCredential", newEntry, "SSID=?", new String[]{ SSID } );
                  else
                     lResult = dbSettings.insert( "WisprUserCredential", null, newEntry );

                  // insert returns the new row id, or -1 on failure, and update returns the number
                  // of rows changed. For example, a first save of an SSID yields a row id such as
                  // 1, and re-saving an existing SSID yields 1 changed row; both count as success.
                  if( lResult != -1  ){
                      bSucceeded = true;
                      MNDLog.d( LOGTAG, "HSAuth:addWISPRUserCredential Executed Query " + myQuery );
                  }
              }
           }catch( SQLiteException err ){
                MNDLog.d( LOGTAG, "HSAuth:addWISPRUserCredential Error: " + err.getMessage() + "[" + strDatabasePath + "settings.db]" );
           }finally{
               if( cur != null )
                  cur.close();

               MNDLog.w( LOGTAG, ( bSucceeded ? "HSAuth:addWISPRUserCredential Successfully encrypted and saved" : "HSAuth:addWISPRUserCredential Failed to encrypt/save" ) + " persistent-WISPr credentials." );
           }
        }

        return bSucceeded;
    }
}
