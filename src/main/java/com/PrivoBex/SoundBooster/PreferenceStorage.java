/*
 * Persists strings and string lists in SharedPreferences, and hash maps as serialized files in
 * app-private storage. Each preference key gets its own preferences file named after the key, and
 * a list is stored as one comma-joined string. Map saves run on a background thread; map loads run
 * either synchronously or, with a callback, in the background, and a missing or unreadable file
 * yields an empty map.
 */
package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PreferenceStorage {
    /**
     * A missing key gives an empty list. The stored string is split on commas, so "a,b" gives [a,
     * b] and an item that itself contained a comma comes back as several items.
     */
    static ArrayList<String> loadStringList( String key ) {
        SharedPreferences prefs = AppDelegate.getAppContext().getSharedPreferences( key, Context.MODE_PRIVATE );
        String data = prefs.getString( key, null );

        if ( data == null ) {
            return new ArrayList<>();
        }

        return new ArrayList<>( Arrays.asList( data.split( "," ) ) );
    }

    /**
     * With a callback the returned map is only an empty placeholder; the real map arrives through
     * onMapLoaded(), on the background thread if the file exists or before this method returns if
     * it does not. Without a callback the file is read on the calling thread.
     */
    static HashMap<String, ArrayList> loadHashMap( final String fileName, final MapCallback callback ) {
        HashMap<String, ArrayList> map = new HashMap<>();

        if ( callback != null ) {
            if ( !fileExists( fileName ) ) {
                callback.onMapLoaded( map );
                return map;
            }

            AsyncTask.execute( new Runnable() {
                @Override
                public void run() {
                    try ( FileInputStream fileInputStream = AppDelegate.getAppContext().openFileInput( fileName );
                          ObjectInputStream is = new ObjectInputStream( fileInputStream ) ) {
                        // Raw cast: the entries are not checked to be string keys with list
                        // values.
                        callback.onMapLoaded( (HashMap)is.readObject() );
                    } catch ( Exception e ) {
                        ProgressHelper.logInfo( "loadHashMap Error " + e );
                        // A failed read still calls back, with an empty map, so every caller gets
                        // exactly one result.
                        callback.onMapLoaded( new HashMap<String, ArrayList>() );
                    }
                }
            } );

            return map;
        }

        if ( !fileExists( fileName ) ) {
            return map;
        }

        try ( FileInputStream fis = AppDelegate.getAppContext().openFileInput( fileName );
              ObjectInputStream is = new ObjectInputStream( fis ) ) {
            map = (HashMap)is.readObject();
        } catch ( Exception e ) {
            // Without a callback a failed read leaves map as the empty map created above.
            ProgressHelper.logInfo( "loadHashMap Error " + e );
        }

        return map;
    }

    static void saveString( String value, String key ) {
        Context context = AppDelegate.getCurrentActivity();
        SharedPreferences settings = context.getSharedPreferences( key, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key; apply() writes to disk in the background.
        if ( value == null ) {
            editor.remove( key );
        } else {
            editor.putString( key, value );
        }

        editor.apply();
    }

    static void saveStringList( ArrayList list, String key ) {
        Context context = AppDelegate.getCurrentActivity();
        SharedPreferences settings = context.getSharedPreferences( key, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = settings.edit();
        // A null list removes the key with apply(), while a non-null list is written with
        // commit(), which writes synchronously on the calling thread.
        if ( list == null ) {
            editor.remove( key ).apply();
        } else {
            editor.putString( key, TextUtils.join( ",", list ) );
            editor.commit();
        }
    }

    static void saveHashMap( final HashMap map, final String fileName ) {
        // Returns before the file is written, so a loadHashMap() called right after may still read
        // the previous file.
        AsyncTask.execute( new Runnable() {
            @Override
            public void run() {
                try ( FileOutputStream fileOutputStream = AppDelegate.getAppContext().openFileOutput( fileName, Context.MODE_PRIVATE );
                      ObjectOutputStream os = new ObjectOutputStream( fileOutputStream ) ) {
                    os.writeObject( map );
                    os.flush();
                } catch ( Exception e ) {
                    ProgressHelper.logInfo( "saveHashMap Error " + e.getMessage() );
                }
            }
        } );
    }

    static String loadString( String key ) {
        SharedPreferences prefs = AppDelegate.getAppContext().getSharedPreferences( key, Context.MODE_PRIVATE );
        // An unset key gives an empty string, never null.
        return prefs.getString( key, "" );
    }

    public interface MapCallback {
        void onMapLoaded( HashMap<String, ArrayList> map );
    }

    private static boolean fileExists( String fileName ) {
        // Looks in the app's private files directory, the same place openFileInput() and
        // openFileOutput() use.
        return AppDelegate.getAppContext().getFileStreamPath( fileName ).exists();
    }
}
