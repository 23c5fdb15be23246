// Stand-in for com.esafirm.imagepicker.model.Image: a picked image as a local file path.
package com.esafirm.imagepicker.model;

public class Image {
    private final String path;

    public Image(String path) { this.path = path; }

    public String getPath() { return path; }
}
