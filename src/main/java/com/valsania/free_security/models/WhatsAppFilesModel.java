/*
 * Describes one listed file: name, size, icon and a selection flag; the public fields and the
 * getter/setter pairs read and change the same state.
 */
package com.valsania.free_security.models;

import android.graphics.drawable.Drawable;

public class WhatsAppFilesModel {

    public boolean mSelected;
    public String mFileName;
    public long mFileSize;
    public Drawable mIcon;

    /**
     * The selected flag is not a parameter and stays false until setmSelected is called.
     */
    public WhatsAppFilesModel(String fileName, long fileSize, Drawable icon) {
        this.mFileName = fileName;
        this.mFileSize = fileSize;
        this.mIcon = icon;
    }

    /**
     * Leaves all fields at defaults: null name and icon, zero size.
     */
    public WhatsAppFilesModel() {

    }

    public boolean ismSelected() {
        return mSelected;
    }

    public void setmSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public Drawable getmIcon() {
        return mIcon;
    }

    public void setmIcon(Drawable mIcon) {
        this.mIcon = mIcon;
    }


}
