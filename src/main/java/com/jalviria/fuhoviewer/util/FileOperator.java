/*
 * Static helpers that copy a directory tree, copy single files, move a folder and delete
 * recursively. copyDir walks the tree, calling itself for subfolders and copyFile for files.
 * moveFile calls copyDir and deletes the source with deleteFile only when the copy reports
 * success. Each copy streams through a 1024-byte buffer and reports any exception as false.
 */
package com.jalviria.fuhoviewer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileOperator {

    //*************** folder Operation *****************************
    //copy dir to dir
    public static boolean copyDir(String fromFileName, String toFileName) {
        // Copies recursively. It returns false when the source is missing or not a directory,
        // or when a nested file or folder copy fails.
        File from = new File(fromFileName);
        // A missing source and a source that is a plain file both return false before any target
        // folder is created.
        if (!from.exists()) {
            return false;
        }
        if (!from.isDirectory()) {
            return false;
        }
        File[] filelist = from.listFiles();
        boolean ok = true;
        File temp = new File(toFileName);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        for (int i = 0; i < filelist.length; i++) {
            if (filelist[i].isDirectory()) {
                // Subfolder targets are built with a trailing "/", but files are joined to
                // toFileName with no separator, so the caller's target path must end with "/":
                // with "/b", a child "x.txt" is written to "/bx.txt".
                ok &= copyDir(filelist[i].getPath() + "/", toFileName + "/" + filelist[i].getName() + "/");
            } else {
                // The &= keeps ok false after any failed copy while the remaining entries are
                // still copied.
                ok &= copyFile(filelist[i].getPath(), toFileName + filelist[i].getName());
            }
        }
        copyFileToDir(fromFileName, toFileName);
        return ok;
    }

    //copy file to file
    public static boolean copyFile(String oldPath, String newPath) {
        // Overwrites an existing target; a missing source or missing target folder throws and
        // gives false.
        try {
            int byteread = 0;
            try (InputStream inStream = new FileInputStream(oldPath); // read original file
                 FileOutputStream fs = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) > 0) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    //copy file to dir
    public static boolean copyFileToDir(String fromFileName, String toFileName) {
        //toFileName +fileName
        File to = new File(toFileName);
        // mkdir creates only the last folder level, so the parent of toFileName must already
        // exist.
        if (!to.exists()) {
            to.mkdir();
        }
        File from = new File(fromFileName);
        String fileName = from.getName();
        String newFile = toFileName + "/" + fileName;
        try {
            try (InputStream inStream = new FileInputStream(fromFileName); // read original file
                 FileOutputStream fs = new FileOutputStream(newFile)) {
                byte[] buffer = new byte[1024];
                int byteread = 0;
                while ((byteread = inStream.read(buffer)) > 0) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    //move folder
    public static boolean moveFile(String oldPath, String newPath) {
        // The source is deleted only when copyDir returns true, meaning every nested copy
        // succeeded; the result of the delete itself is not checked.
        if (copyDir(oldPath, newPath)) {
            File from = new File(oldPath);
            deleteFile(from);
            return true;
        }
        return false;
    }

    //delete all file
    public static void deleteFile(File file) {
        // Deletes children first, then the folder itself, because a folder must be empty to be
        // deleted; for a plain file the second delete call has nothing left to remove.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File subfile : files) {
                deleteFile(subfile);
            }
        } else {
            file.delete();
        }
        file.delete();
    }
}
