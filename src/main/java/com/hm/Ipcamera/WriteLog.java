/*
 * Wraps one FileOutputStream: open creates or reopens a file, write stores a string's bytes in the
 * platform default charset, and close closes it. All three lock the instance, so calls from
 * different threads do not interleave, and I/O errors are printed rather than thrown.
 */
package com.hm.Ipcamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteLog {
    public FileOutputStream fouts;
    public WriteLog()
    {

    }
    public synchronized void open(String dir,String fileName,boolean append)
    {
        // If opening fails, the error is printed and fouts stays null, so later writes go nowhere.
        fouts = null;
        try
        {
            File file=new File(dir,fileName);
            fouts = new FileOutputStream(file,append);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

    }
    public synchronized void write(String str)
    {
        try
        {
            // Before open succeeds, a write does nothing.
            if (fouts != null)
                fouts.write(str.getBytes());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    public synchronized void close()
    {
        try
        {
            if (fouts != null)
                fouts.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }
}
