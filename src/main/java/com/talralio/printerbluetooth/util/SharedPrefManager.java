/*
 * Reads and writes app settings as strings in one private SharedPreferences file under fixed keys.
 * The constructor opens that file and creates a single editor that every save reuses. Each getter
 * reads its key back and falls back to a built-in default when nothing has been saved yet. Several
 * of those defaults are JSON array text, returned unparsed.
 */
package com.talralio.printerbluetooth.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    //final variable access with a specific key
    public static final String SP_SS_APP = "spPRINTE";
    /**
     * These key strings are what gets persisted, so renaming one loses any value already saved
     * under the old string.
     */
    public static final String SP_IP = "spIp";
    public static final String SP_PORT = "spPort";
    public static final String SP_TXT = "spTxt";
    public static final String SP_CUS = "spCus";

    public static final String SP_DBC1 = "spDbc1";
    public static final String SP_DBC2 = "spDbc2";
    public static final String SP_DBC3= "spDbc3";

    /*  Holds preference data */
    SharedPreferences sp;

    /*  Editor used to write preference data  */
    SharedPreferences.Editor spEditor;

    /*  Context class allows access to app-specific resources  */
    public SharedPrefManager(Context context){

        //Let's retrieve the shared preferences and initialize the editor
        sp = context.getSharedPreferences(SP_SS_APP, Context.MODE_PRIVATE);
        spEditor = sp.edit();

    }
    /*  Saves a String value under the given key  */
    public void saveSPString (String keySP, String value)   {
        spEditor.putString(keySP, value);
        // commit() writes synchronously, so the value is stored before this method returns; its
        // boolean result is ignored.
        spEditor.commit();
    }

    public String getSpTxt(){
        // The default is a three-entry JSON array in which every entry has the same fields; it is
        // returned only while SP_TXT has never been saved.
        return sp.getString(SP_TXT,"[{\"nama\": \"HEADER\",\"tebal\": true,\"size\": 16f,\"scale\": true," +
                "\"center\": true,\"font\": false,\"space\": 0f},{\"nama\": \"Text\",\"tebal\": false,\"size\": 16f," +
                "\"scale\": false,\"center\": false,\"font\": false,\"space\": 0f},{\"nama\": \"Footer\",\"tebal\": false," +
                "\"size\": 16f,\"scale\": false,\"center\": true,\"font\": false,\"space\": 0f}]");
    }


    /*  JSON array of default custom lines  */
    public String getSpCus(){
        // The default holds nine entries with a different field set from getSpTxt: fontb and wide
        // replace size, font and space.
        return sp.getString(SP_CUS,"[{\"nama\": \"\",\"tebal\": false,\"scale\": false,\"center\": false,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"\",\"tebal\": false,\"scale\": false,\"center\": false,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"HEADER\",\"tebal\": false,\"scale\": false,\"center\": true,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"\",\"tebal\": false,\"scale\": false,\"center\": false,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"00/00/0000 00:00:00  00/00/00\",\"tebal\": false,\"scale\": false,\"center\": false,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"No Nota: 123456   ABCDEFGHIJK\",\"tebal\": false,\"scale\": false,\"center\": false,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"abcdefghij\",\"tebal\": false,\"scale\": false,\"center\": false,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"ABCDEFGHIJKLMNOP       123456\",\"tebal\": false,\"scale\": true,\"center\": false,\"fontb\": false,\"wide\": false}," +
                "{\"nama\": \"ABCDEFGHIJKLMNOPQRSTUVW  1234\",\"tebal\": false,\"scale\": false,\"center\": false,\"fontb\": false,\"wide\": false}]");
    }

    public String getSpIp(){
        return sp.getString(SP_IP,"");
    }

    public String getSpPort(){
        return sp.getString(SP_PORT,"");
    }

    /**
     * Each DBC getter defaults to an empty JSON array, so the text parses before anything has been
     * saved.
     */
    public String getSpDbc1(){
        return sp.getString(SP_DBC1, "[]");
    }

    public String getSpDbc2(){
        return sp.getString(SP_DBC2, "[]");
    }

    public String getSpDbc3(){
        return sp.getString(SP_DBC3, "[]");
    }
}
