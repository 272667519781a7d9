package com.synetro.android.events;

/**
 * Asks the activity to post a text note.
 */
public class NotePostedEvent {

    private final String note;
    private final double fontSize;

    /**
     * @param fontSize the text size as a fraction of the card height
     */
    public NotePostedEvent(String note, double fontSize) {
        this.note = note;
        this.fontSize = fontSize;
    }

    public String getNote() {
        return note;
    }

    public double getFontSize() {
        return fontSize;
    }
}
