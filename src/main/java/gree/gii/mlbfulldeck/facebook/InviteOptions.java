/*
 * Carries invite settings from the JavaScript arguments to the friend picker and back, by way of
 * Intent extras as a Parcelable. parse builds an instance from the first element of the args
 * array. writeToParcel and the Parcel constructor must handle fields in the same order: title,
 * locales, devices, installed as 1 or 0, dialogTitle, dialogMessage. If that order changes in one
 * place and not the other, fields are read into the wrong slots.
 */
package gree.gii.mlbfulldeck.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import gree.gii.mlbfulldeck.utility.message.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteOptions implements Parcelable {

	private static final String TAG = "InviteOptions";
	/**
	 * Only the starting capacity of locales; parse can add any number of entries.
	 */
	private static final int MAX_LOCALES = 10;

	public String title;
	public ArrayList<String> locales = new ArrayList<String>(MAX_LOCALES);
	/**
	 * parse does not fill devices, but it is still written and read so that the parcel order stays
	 * aligned.
	 */
	private ArrayList<String> devices = new ArrayList<String>(2);
	public boolean installed = false;
	public String dialogTitle;
	public String dialogMessage;

	public static final Creator<InviteOptions> CREATOR = new Creator<InviteOptions>() {

		@Override
		public InviteOptions createFromParcel(Parcel pc) {
			return new InviteOptions(pc);
		}

		@Override
		public InviteOptions[] newArray(int size) {
			return new InviteOptions[size];
		}
	};

	public InviteOptions() {
	}

	public InviteOptions(Parcel parcel) {
		title = parcel.readString();
		parcel.readStringList(locales);
		parcel.readStringList(devices);

		// Only 1 is read as true, matching the 1 or 0 that writeToParcel writes.
		installed = parcel.readInt() == 1;
		dialogTitle = parcel.readString();
		dialogMessage = parcel.readString();

	}

	/**
	 * Expects args like
	 * [{"title":"t","filters":{"locale":["en_US"],"installed":false},"dialogTitle":"d","dialogMessage":"m"}].
	 * An empty array, a missing key or a wrong type throws JSONException, the half-filled object
	 * is dropped, and null is returned.
	 */
	public static InviteOptions parse(JSONArray args) {
		InviteOptions options = null;
		try {
			options = new InviteOptions();
			
			JSONObject optionsJO = args.getJSONObject(0);
			options.title = optionsJO.getString("title");

			JSONObject filtersJO = optionsJO.getJSONObject("filters");
			JSONArray localeJA = filtersJO.getJSONArray("locale");
			
			int localeSize = localeJA.length();
			for(int i = 0 ; i<localeSize; i++){
				options.locales.add(localeJA.getString(i));
			}

			options.installed = filtersJO.getBoolean("installed");

			options.dialogTitle = optionsJO.getString("dialogTitle");
			options.dialogMessage = optionsJO.getString("dialogMessage");

		} catch (JSONException e) {
			options = null;
			Logger.w(TAG, "Parse options error", e);
		}

		return options;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeStringList(locales);
		dest.writeStringList(devices);

		dest.writeInt(installed ? 1 : 0);
		dest.writeString(dialogTitle);
		dest.writeString(dialogMessage);
	}
}
