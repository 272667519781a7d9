package com.synetro.android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The project's token text view: a thin subclass of the tokenautocomplete library's view with
 * untyped tokens. Picking a suggestion turns the typed text into a chip holding the adapter item;
 * deleting a chip removes it. {@link TokenListener} hears about both.
 */
public abstract class TokenCompleteTextView extends com.tokenautocomplete.TokenCompleteTextView<Object> {

    /** Told when a chip is added or removed; the token is the adapter item behind the chip. */
    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTokenListener(final TokenListener listener) {
        if (listener == null) {
            super.setTokenListener(null);
            return;
        }

        super.setTokenListener(new com.tokenautocomplete.TokenCompleteTextView.TokenListener<Object>() {
            @Override
            public void onTokenAdded(Object token) {
                listener.onTokenAdded(token);
            }

            @Override
            public void onTokenRemoved(Object token) {
                listener.onTokenRemoved(token);
            }
        });
    }
}
