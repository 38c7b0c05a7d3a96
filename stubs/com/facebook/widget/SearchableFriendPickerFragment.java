/*
 * Stand-in for the friend picker of the Facebook SDK 3 (com.facebook.widget
 * .SearchableFriendPickerFragment), a sign-in service no registry serves. It lists the signed-in
 * user's friends that the filter includes, with a search box the filter can read, lets the user
 * select friends, and has a Done button.
 */
package com.facebook.widget;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchableFriendPickerFragment extends PickerFragment<GraphUser> {

    private final List<GraphUser> friends = new ArrayList<GraphUser>();
    private final List<GraphUser> shown = new ArrayList<GraphUser>();
    private final Set<String> selectedIds = new HashSet<String>();
    private String titleText = "";
    private TextView title;
    private EditText search;
    private ListView list;
    private ArrayAdapter<String> adapter;

    public SearchableFriendPickerFragment() {
    }

    public SearchableFriendPickerFragment(Bundle args) {
        setArguments(args);
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        if (title != null) {
            title.setText(titleText);
        }
    }

    public String getSearchText() {
        return search == null ? "" : search.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(getActivity());
        title.setText(titleText);
        layout.addView(title);
        search = new EditText(getActivity());
        search.setHint("Search");
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
        layout.addView(search);
        Button done = new Button(getActivity());
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (onDoneButtonClickedListener != null) {
                    onDoneButtonClickedListener.onDoneButtonClicked(SearchableFriendPickerFragment.this);
                }
            }
        });
        layout.addView(done);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String friendId = shown.get(position).getId();
                if (!selectedIds.remove(friendId)) {
                    selectedIds.add(friendId);
                }
                list.setItemChecked(position, selectedIds.contains(friendId));
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        refresh();
        return layout;
    }

    /** Fetches the friends of the open session's user, with id, name and the extra fields. */
    @Override
    public void loadData(boolean forceReload) {
        // The forceReload argument is ignored and the list is rebuilt synchronously from the
        // active session on every call, unlike the SDK, which skips a reload when data is already
        // present unless forceReload is set, and which fetches friends with an asynchronous Graph
        // API request.
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            throw new FacebookException("Session is not open");
        }
        friends.clear();
        for (GraphUser friend : session.getFriends()) {
            JSONObject fields = new JSONObject();
            try {
                fields.put("id", friend.getId()).put("name", friend.getName());
                for (String field : extraFields) {
                    fields.putOpt(field, friend.getProperty(field));
                }
            } catch (JSONException e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(this, new FacebookException(e.getMessage()));
                }
            }
            friends.add(new GraphUser(fields));
        }
        refresh();
    }

    private void refresh() {
        shown.clear();
        for (GraphUser friend : friends) {
            if (filter == null || filter.includeItem(friend)) {
                shown.add(friend);
            }
        }
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (GraphUser friend : shown) {
            adapter.add(friend.getName());
        }
        for (int i = 0; i < shown.size(); i++) {
            list.setItemChecked(i, selectedIds.contains(shown.get(i).getId()));
        }
    }

    @Override
    public List<GraphUser> getSelection() {
        List<GraphUser> selection = new ArrayList<GraphUser>();
        for (GraphUser friend : friends) {
            if (selectedIds.contains(friend.getId())) {
                selection.add(friend);
            }
        }
        return selection;
    }
}
