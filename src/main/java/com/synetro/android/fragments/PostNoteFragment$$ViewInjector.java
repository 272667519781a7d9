/*
 * Binds six view fields of a PostNoteFragment to views found by id in a given source, and clears
 * them again; inject looks up each id as a required view and casts it to the field's type, except
 * noteContainer and attachPhoto, which are plain View fields and take the view as found, while
 * reset sets the same six fields back to null.
 */
package com.synetro.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class PostNoteFragment$$ViewInjector<T extends com.synetro.android.fragments.PostNoteFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup carries a text naming the target field, so a layout missing one of these ids fails
   * at that lookup with the field named, rather than later when the field is first used.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.overlay_container, "field 'overlayContainer'");
    target.overlayContainer = finder.castView(view, R.id.overlay_container, "field 'overlayContainer'");
    view = finder.findRequiredView(source, R.id.note_container, "field 'noteContainer'");
    target.noteContainer = view;
    view = finder.findRequiredView(source, R.id.attach_photo, "field 'attachPhoto'");
    target.attachPhoto = view;
    view = finder.findRequiredView(source, R.id.current_date, "field 'currentDate'");
    target.currentDate = finder.castView(view, R.id.current_date, "field 'currentDate'");
    view = finder.findRequiredView(source, R.id.note_field, "field 'noteField'");
    target.noteField = finder.castView(view, R.id.note_field, "field 'noteField'");
    view = finder.findRequiredView(source, R.id.background_photo, "field 'backgroundPhoto'");
    target.backgroundPhoto = finder.castView(view, R.id.background_photo, "field 'backgroundPhoto'");
  }

  /**
   * Drops the fragment's references to the bound views, so any use of these fields after reset
   * meets null until inject runs again.
   */
  @Override public void reset(T target) {
    target.overlayContainer = null;
    target.noteContainer = null;
    target.attachPhoto = null;
    target.currentDate = null;
    target.noteField = null;
    target.backgroundPhoto = null;
  }
}
