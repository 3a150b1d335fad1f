/*
 * Stores app settings and login details in one private SharedPreferences file named "seishak": the
 * last search, the signed-in user's profile, repeat and shuffle modes, and a few flags. Getters
 * return fixed defaults when a key is absent, such as "nodata" or "nogmail", and callers compare
 * against these. Setters write through one shared editor and call commit, so the value is stored
 * before they return. The repeat and shuffle toggles read the current mode, store the next one and
 * return a label to display.
 */
package com.zalrevo.tanthada;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    SharedPreferences prefs;
    /**
     * One editor per instance is reused by every setter, so each setter must commit before its
     * changes are stored.
     */
    SharedPreferences.Editor editor;
    Context context;
    int position=0;
    public AppPreferences(Context context)
    {
        this.context=context;
        // Every instance opens the same file by name, so instances created by different screens
        // read and write the same values.
        prefs=context.getSharedPreferences("seishak", Context.MODE_PRIVATE);
        editor=prefs.edit();
    }
    public String getLastSearch(){
        // SearchFragment compares the result with "nodata" to decide whether any search was ever
        // stored.
        return prefs.getString("last_search","nodata");
    }
    public void setLastSearch(String data){
        editor.putString("last_search",data);
        editor.commit();
    }
    public boolean isAdsEnabled(){
        return prefs.getBoolean("showads",true);
    }
    /**
     * Back presses take the default path once the flag is written.
     */
    public boolean useDefaultBack(){
        return prefs.getBoolean("default_back",false);
    }
    /**
     * All four profile fields and the logged-in flag are committed together, so isLoggedIn turns
     * true in the same write that stores the profile.
     */
    public void saveLogin(String token,String name,String gmail,String pic)
    {
         editor.putString("token",token);
         editor.putString("user_image",pic);
         editor.putString("user_name",name);
         editor.putString("user_gmail",gmail);
         editor.putBoolean("IsLoggedIn",true);
         editor.commit();
    }

    public String getUserImage() {
        return prefs.getString("user_image","noimage");
    }
    public String getUserName(){
        return prefs.getString("user_name","noname");
    }

    /**
     * FavoriteSongsFragment uses this value as the Firestore document id for the user's favorites;
     * before saveLogin it is "nogmail".
     */
    public String getUserGmail() {
        return prefs.getString("user_gmail","nogmail");
    }

    /**
     * Holds 0, 1 or 2; changeRepeatMode moves between them.
     */
    public int getRepeatMode(){
        return prefs.getInt("repeat",0);
    }

    public boolean isShuffleOn() {
        return prefs.getBoolean("shuffle",false);
    }
    public boolean isShared(){
        return prefs.getBoolean("is_shared",false);
    }
    public void setShared(boolean isShared){
        editor.putBoolean("is_shared",isShared);
        editor.commit();
    }
    // First load
    public boolean isFirstPlay(){
        return prefs.getBoolean("firstplay",true);
    }
    /**
     * After this commit, isFirstPlay returns false on every later call.
     */
    public void markFirstPlayDone(){
        editor.putBoolean("firstplay",false);
        editor.commit();
    }
    public boolean isLoggedIn(){
        return prefs.getBoolean("IsLoggedIn",false);
    }
    /**
     * Cycles 0 → 2 → 1 → 0 and returns the label for the new mode. From 0 it stores 2 and returns
     * "Repeat ON", from 2 it stores 1 and returns "Single Repeat ON", and from 1 it stores 0 and
     * returns "Repeat OFF". Any other stored value matches no branch, so nothing is written and
     * the label is empty.
     */
    public String changeRepeatMode(){
        String label="";
        if(getRepeatMode()==0){
            editor.putInt("repeat",2);
            editor.commit();
            label="Repeat ON";
        }else if(getRepeatMode()==1){
            editor.putInt("repeat",0);
            editor.commit();
            label="Repeat OFF";
        }else if(getRepeatMode()==2){
            editor.putInt("repeat",1);
            editor.commit();
            label="Single Repeat ON";
        }
        return label;
    }
    /**
     * Flips the stored flag and returns the label for the state it now holds.
     */
    public String changeShuffleMode(){
        String label="";
        if(isShuffleOn()){
            editor.putBoolean("shuffle",false);
            editor.commit();
            label="Shuffle Off";
        }else{
            editor.putBoolean("shuffle",true);
            editor.commit();
            label="Shuffle On";
        }
        return label;
    }
}
