/*
 * Full-screen friend picker, started by FacebookManager.invite with REQUEST_CODE. onCreate adds or
 * recovers a SearchableFriendPickerFragment, asks it for the locale, installed and devices fields,
 * and makes this activity its filter. Done or back finishes with RESULT_OK and an Intent filled by
 * FacebookPlugin.populatePickFriendsResult, holding the chosen ids (or an empty list), the options
 * and the callback id for FacebookPlugin.onActivityResult. includeItem decides which friends are
 * listed, and it runs against the fragment's current search text.
 */
package gree.gii.mlbfulldeck.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.SearchableFriendPickerFragment;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.dialog.AlertDialogManager;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PickFriendsActivity extends FragmentActivity implements
		PickerFragment.GraphObjectFilter<GraphUser> {

	private static final String TAG = PickFriendsActivity.class.getName();

	/**
	 * These keys are for the launching Intent only; the result Intent uses FacebookPlugin's own
	 * keys.
	 */
	private static final String CALLBACK_ID_BUNDLE_KEY = "gree.gii.mlbfulldeck.PickFriendsActivity.CallbackId";
	private static final String INVITE_OPTIONS_KEY = "gree.gii.mlbfulldeck.PickFriendsActivity.InviteOptions";
	/**
	 * Must match the code that FacebookPlugin.onActivityResult checks, or the selection goes to
	 * the session handler.
	 */
	public static final int REQUEST_CODE = 13131;

	private static final boolean DEFAULT_INSTALLED = false;
	/**
	 * Filters used when no options arrive: only friends without the app whose locale is in this
	 * list.
	 */
	private static final List<String> DEFAULT_LOCALES = Arrays.asList("en_US",
			"en_GB", "es_LA", "es_MX", "fr_CA");

	private static final String DEVICES = "devices";
	private static final String INSTALLED = "installed";
	private static final String LOCALE = "locale";

	private SearchableFriendPickerFragment mFriendPickerFragment;
	private InviteOptions mOptions;

	public static void populateExtras(Intent intent, InviteOptions options,
			String callbackId) {

		if (options != null) {
			intent.putExtra(INVITE_OPTIONS_KEY, options);
		}
		intent.putExtra(CALLBACK_ID_BUNDLE_KEY, callbackId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_friends_activity);

		// Null when invite could not parse its args, since populateExtras then leaves the extra
		// out.
		mOptions = getIntent().getParcelableExtra(INVITE_OPTIONS_KEY);

		FragmentManager fm = getSupportFragmentManager();

		// On recreation the fragment manager has already restored the fragment, so adding a new
		// one here would create a duplicate.
		if (savedInstanceState == null) {
			// First time, set up the picker. 
			Bundle args = getIntent().getExtras();
			
			Logger.i(TAG, "args: " + args);

			// The fragment receives every extra from the launching Intent as its arguments.
			mFriendPickerFragment = new SearchableFriendPickerFragment(args);
			String title = "";

			if (mOptions != null) {
				title = mOptions.title;
			} else {
				title = getString(R.string.facebook_friend_picker_title);
			}

			mFriendPickerFragment.setTitleText(title);
			fm.beginTransaction()
					.add(R.id.friend_picker_fragment, mFriendPickerFragment)
					.commit();
		} else {
			// Otherwise, get the existing picker.
			mFriendPickerFragment = (SearchableFriendPickerFragment) fm
					.findFragmentById(R.id.friend_picker_fragment);
		}

		// The filter and listeners are set on every onCreate, including after recreation.
		mFriendPickerFragment.setFilter(this);
		// These extra fields supply the installed and locale properties that includeItem reads.
		mFriendPickerFragment.setExtraFields(Arrays.asList(

		LOCALE, INSTALLED, DEVICES));

		mFriendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {

			@Override
			public void onError(PickerFragment<?> fragment, FacebookException e) {
				Logger.i(TAG, "onError");
				PickFriendsActivity.this.onError(e);
			}
		});

		mFriendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {

			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				Logger.i(TAG, "onDoneButtonClicked");

				List<GraphUser> friendSelection = mFriendPickerFragment
						.getSelection();

				ArrayList<String> ids = new ArrayList<String>();
				for (GraphUser user : friendSelection) {
					ids.add(user.getId());
				}

				Intent data = new Intent();
				String callbackId = getIntent().getStringExtra(CALLBACK_ID_BUNDLE_KEY);
				FacebookPlugin.populatePickFriendsResult(data, ids, mOptions, callbackId);
				
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}

	private void onError(Exception e) {
		AlertDialogManager.showDialog(this, getString(R.string.error_dialog_title), e.getMessage(),
				null, getString(R.string.ok_button), true, false, false);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		String callbackId = getIntent().getStringExtra(CALLBACK_ID_BUNDLE_KEY);
		// Back still returns RESULT_OK with an empty list, so doInvite runs and the JavaScript
		// call still gets the user's profile.
		FacebookPlugin.populatePickFriendsResult(data, new ArrayList<String>(0), mOptions, callbackId);
		
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The list reloads on every resume; a failure shows an error dialog instead of
			// crashing the activity.
			mFriendPickerFragment.loadData(false);
		} catch (Exception ex) {
			onError(ex);
		}
	}

	@Override
	public boolean includeItem(GraphUser item) {
		boolean include = false;
		String search = mFriendPickerFragment.getSearchText();

		if (StringUtils.isNotBlank(search)) {
			include = item.getName().toLowerCase()
					.contains(search.toLowerCase());
		} else {
			boolean installedVal = DEFAULT_INSTALLED;

			if (mOptions != null) {
				installedVal = mOptions.installed;
			}

			Boolean itemInstalled = (Boolean) item.getProperty(INSTALLED);

			if (itemInstalled == null) {
				itemInstalled = false;
			}

			if (installedVal == itemInstalled) {
				List<String> localesVal = DEFAULT_LOCALES;
				if (mOptions != null) {
					localesVal = mOptions.locales;
				}

				String itemLocale = (String) item.getProperty(LOCALE);
				include = localesVal.contains(itemLocale);
			}
		}

		return include;
	}

}
