package com.synetro.android.adapters;

import android.content.Context;

import java.util.List;

/**
 * The project's filtering adapter for the token text view: a thin subclass of the
 * tokenautocomplete library's adapter. Its filter keeps the items of the original list for which
 * {@code keepObject(item, typedText)} is true.
 */
public abstract class FilteredArrayAdapter<T> extends com.tokenautocomplete.FilteredArrayAdapter<T> {

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
