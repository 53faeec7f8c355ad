// Stand-in for QMBForm written for this project: the tag and title that rows and sections share.
package com.quemb.qmbform.descriptor;

public abstract class FormItemDescriptor {
    private String tag;
    private String title;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
