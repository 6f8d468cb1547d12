package com.garmeria.archive;

/**
 * One archive document: its file name and its title.
 */
public class ImageDetails {

    private String nidFile;
    private String title;

    public String getNidFile() {
        return nidFile;
    }

    public void setNidFile(String nidFile) {
        this.nidFile = nidFile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
