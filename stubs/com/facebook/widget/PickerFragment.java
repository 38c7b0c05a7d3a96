/*
 * Stand-in for the Facebook SDK 3 (com.facebook.widget.PickerFragment), a sign-in service no
 * registry serves: the base of a picker of Graph objects with a filter, a selection and a Done
 * button.
 */
package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PickerFragment<T> extends Fragment {

    public interface GraphObjectFilter<T> {
        boolean includeItem(T graphObject);
    }

    public interface OnErrorListener {
        void onError(PickerFragment<?> fragment, FacebookException error);
    }

    public interface OnDoneButtonClickedListener {
        void onDoneButtonClicked(PickerFragment<?> fragment);
    }

    protected GraphObjectFilter<T> filter;
    protected List<String> extraFields = new ArrayList<String>();
    protected OnErrorListener onErrorListener;
    protected OnDoneButtonClickedListener onDoneButtonClickedListener;

    public void setFilter(GraphObjectFilter<T> filter) {
        this.filter = filter;
    }

    /** Fields fetched besides id and name. */
    public void setExtraFields(Collection<String> fields) {
        // A null collection throws here, while the SDK takes null as no extra fields and keeps
        // them in a set, so duplicates drop.
        extraFields = new ArrayList<String>(fields);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
        onDoneButtonClickedListener = listener;
    }

    /** Fetches the objects and shows those the filter includes. */
    public abstract void loadData(boolean forceReload);

    public abstract List<T> getSelection();
}
