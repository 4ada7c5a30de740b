/*
 * Removes the dlc and avatars folders under the app's internal files directory each time the
 * application process is created, logging their contents before and after. onCreate builds each
 * path from getFilesAbsolutePath, lists the tree, deletes it depth first, then lists it again.
 * Once deletion succeeds, the second listing logs that the directory does not exist.
 */
package com.calranor.jdnow.externalstorageoptimisationlib;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class JDNowApplication extends MultiDexApplication

{
   private  String TAG ="JDNowApplication";
    @Override
    public void onCreate()
    {
        super.onCreate();
        File songdatapath = new File(getSongDataPath() );
        Log.d(TAG, "Before deleting  Song data file list ");
        listDirectoryRecursively(songdatapath);

        //Delete dlc dir
        deleteDirectoryRecursively(songdatapath);
        Log.d(TAG, "After deleting  Song data file list ");
        listDirectoryRecursively(songdatapath);


        //Cleanup avatar dir
        File avatardatapath = new File(getAvatarsDataPath() );
        Log.d(TAG, "Before deleting  Avatars data file list ");
        listDirectoryRecursively(avatardatapath);

        //Delete avatars dir
        deleteDirectoryRecursively(avatardatapath);
        Log.d(TAG, "After deleting  Avatars data file list ");
        listDirectoryRecursively(avatardatapath);

    }

    /**
     * Returns true only when the top directory itself was removed. Results of deleting its files
     * and subdirectories are ignored, but any leftover child makes the final delete fail.
     */
    private boolean deleteDirectoryRecursively(File dir)
    {
        boolean result = false;
        if (dir.exists() && dir.isDirectory())
        {
            File[] filesDirs = dir.listFiles();
            for (File file : filesDirs)
            {
                if (file.isDirectory())
                    deleteDirectoryRecursively(file);
                else
                    file.delete();
            }
            // File.delete removes a directory only when it is empty, so the children must be
            // deleted first.
            result = dir.delete();
        }
        else
        {
            Log.d(TAG,"files dir does not exist ");
        }
        return result;
    }

    public String getSongDataPath()
    {
        String songDataPath;
        // For example, a files directory of X/files yields X/files/dlc. Locale.ENGLISH keeps the
        // formatting independent of the device locale.
        songDataPath = String.format(Locale.ENGLISH, "%s/dlc", getFilesAbsolutePath());
        Log.d(TAG,"songDataPath " +songDataPath);
        return songDataPath;
    }

    public String getAvatarsDataPath()
    {
        String avatarDataPath;
        avatarDataPath = String.format(Locale.ENGLISH, "%s/avatars", getFilesAbsolutePath());
        Log.d(TAG,"avatarDataPath " +avatarDataPath);
        return avatarDataPath;
    }

    public String getFilesAbsolutePath()
    {
     return  getFilesDir().getAbsolutePath();
    }

    /**
     * Logs one line per directory with its direct entries, then recurses into each subdirectory. A
     * folder holding one subfolder, which holds another, therefore produces three lines.
     */
    private void listDirectoryRecursively(File dir)
    {
        if (dir.exists() && dir.isDirectory())
        {
            File[] filesDirs = dir.listFiles();
            Log.d(TAG,"files dir " +Arrays.toString(filesDirs));
            for (File file : filesDirs)
            {
                if (file.isDirectory())
                {
                    listDirectoryRecursively(file);
                }
            }
        }
        else
        {
            Log.d(TAG," listDirectoryRecursively files dir does not exist ");

        }
    }
}
