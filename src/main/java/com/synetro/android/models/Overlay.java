package com.synetro.android.models;

import java.io.Serializable;

/**
 * The text drawn over a post (JSON {text, fontSize}).
 */
public class Overlay implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private float fontSize;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the text size as a fraction of the row or photo height
     */
    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
