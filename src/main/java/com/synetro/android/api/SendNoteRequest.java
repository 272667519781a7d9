/*
 * Posts a text note to a cluster. The body holds the note and its font size, and the answer is
 * mapped to PhotoDetailResponse as the new post.
 */
package com.synetro.android.api;

import com.synetro.android.responses.PhotoDetailResponse;

import java.util.HashMap;

/**
 * POST clusters/{id}/notes {note, fontSize}: posts a text note; answers with the new post.
 */
public class SendNoteRequest extends ApiRequest {

    private final String clusterId;
    private final String note;
    private final double fontSize;

    public SendNoteRequest(String clusterId, String note, double fontSize) {
        this.clusterId = clusterId;
        this.note = note;
        this.fontSize = fontSize;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/notes";
    }

    @Override
    protected Object getBody() {
        // fontSize is a double and is autoboxed into the map; a null note is still put under its
        // key.
        HashMap<String, Object> json = new HashMap<String, Object>();
        json.put("note", note);
        json.put("fontSize", fontSize);
        return json;
    }

    @Override
    protected Class<?> getResultClass() {
        return PhotoDetailResponse.class;
    }
}
