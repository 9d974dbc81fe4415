/*
 * Deletes the app's flat storage files from its private files directory, or moves them into a
 * Basic subfolder, and clears the in-memory split-message and CMAS stores that mirror them. Both
 * passes go file by file and log any failed delete or rename. Any exception ends the pass
 * silently. The thread and callback files are handled while locking on their file-name constants;
 * because string literals are interned, any code that synchronizes on the same literal shares that
 * lock.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;

import java.io.File;

public class TMFileManager {

    public static final String SPLIT_FILE_NAME = "SplitMsgStorage.txt";
    public static final String THREADS_FILE_NAME = "ThreadsDataStorage.txt";
    public static final String CALLBACK_FILE_NAME = "callbackStorage.txt";
    public static final String GROUP_FILE_NAME = "GroupStorage.txt";
    public static final String CMAS_FILE_NAME = "TMCMASStorage.txt";
    public static final String PRIORITY_FILE_NAME = "priorityStorage.txt";

    /**
     * Deletes a directory tree depth first. listFiles gives null for a plain file or on an I/O
     * error, and then only path itself is deleted. Failures on children are ignored, and the
     * result reports only whether path itself was removed, so a missing path gives false.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return path.delete();
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    private void deleteFile(File folder, String fileName)
    {
        File file = new File(folder, fileName);
        if (file.exists())
        {
            boolean success = file.delete();
            if (success != true)
            {
                Log.e("TMFileManager", "success = " + success);
            }
        }
    }

    /**
     * Removes each file if present, and clears the matching in-memory store after its file is
     * gone.
     */
    public void deleteStorgeFiles(Context appContext)
    {
        try
        {
            final File appFolder = appContext.getFilesDir();

            deleteFile(appFolder, SPLIT_FILE_NAME);
            SplitMsgStorage.getInstance().clear();

            synchronized (THREADS_FILE_NAME)
            {
                deleteFile(appFolder, THREADS_FILE_NAME);
            }

            deleteFile(appFolder, CMAS_FILE_NAME);
            CMASDataStorage.getInstance().clear();
            synchronized (CALLBACK_FILE_NAME)
            {
                deleteFile(appFolder, CALLBACK_FILE_NAME);
            }

            deleteFile(appFolder, PRIORITY_FILE_NAME);



        }
        catch (Exception e)
        {

        }
    }

    private void moveFile(File oldFolder, File newFolder, String fileName)
    {
        File file = new File(oldFolder, fileName);
        if (file.exists())
        {
            boolean success = file.renameTo(new File(newFolder, fileName));
            if (success != true)
            {
                Log.e("TMFileManager", "success = " + success);
            }
        }
    }

    /**
     * Any earlier Basic folder is removed first, so each call leaves only the files moved in that
     * call. If mkdir fails, each renameTo fails too, and the files stay in place with a log entry.
     */
    public void moveStorgeFiles(Context appContext)
    {
        try
        {
            final String BASIC_DIR_NAME = "/Basic/";
            final File appFolder = appContext.getFilesDir();

            // File drops the slashes in the child name, so this resolves to a Basic folder
            // directly under the files directory.
            final File basicFolder = new File(appFolder, BASIC_DIR_NAME);

            if (basicFolder.exists() ) {
                deleteDirectory(basicFolder);
            }

            boolean success = basicFolder.mkdir();
            if (success != true)
            {
                Log.e("TMFileManager", "success = " + success);
            }

            moveFile(appFolder, basicFolder, SPLIT_FILE_NAME);
            SplitMsgStorage.getInstance().clear();

            synchronized (THREADS_FILE_NAME)
            {
                moveFile(appFolder, basicFolder, THREADS_FILE_NAME);
            }

            moveFile(appFolder, basicFolder, CMAS_FILE_NAME);
            CMASDataStorage.getInstance().clear();
            synchronized (CALLBACK_FILE_NAME)
            {
                moveFile(appFolder, basicFolder, CALLBACK_FILE_NAME);
            }

            moveFile(appFolder, basicFolder, PRIORITY_FILE_NAME);

        }
        catch (Exception e)
        {

        }
    }

}
