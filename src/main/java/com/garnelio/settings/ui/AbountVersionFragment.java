/*
 * Builds the about screen: it shows the app version name and four tappable rows that check for an
 * update, share a store link as plain text, open the privacy policy page and open the support
 * page. Each row's click handler acts only when Utils.isFastDoubleClick(1000) returns false.
 * changeColor gives every row a pressed/unpressed background. It runs once at the end of
 * onCreateView, after all four TextView fields are assigned, and runs again each time
 * onSettingsColorChanged is delivered.
 */
package com.garnelio.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.wave.R;
import com.garnelio.common.ColorDrawableUtils;
import com.garnelio.common.Utils;
import com.garnelio.common.sdkversion.SDKVersionWrapper;
import com.garnelio.settings.uicontroller.ColorsController;
import com.garnelio.settings.uicontroller.ISettingsUiObserver;
import com.garnelio.upgrade.UpdateHelper;
import com.garnelio.upgrade.VersionManager;

public class AbountVersionFragment extends MyFragment implements
		ISettingsUiObserver {

	private static final String TAG = "AbountVersionFragment";

	private static final String URI_PRIVACY_POLICY = "http://www.vendor-privacy.example/mobile-privacy-policy.html";

	private static final String URI_SUPPORT = "http://www.vendor.example/support";

	private static final String APP_GOOLE_PLAY_URL = "https://play.google.com/store/apps/details?id="
			+ "com.garnelio";

	/**
	 * Background color for a pressed row, recomputed on every changeColor call from
	 * ColorsController's default color.
	 */
	private int mPressedColor;

	/**
	 * Background color for an unpressed row, taken from the theme's list_item_bg attribute on
	 * every changeColor call.
	 */
	private int mUnressedColor;

	private TextView mShareApp;

	private TextView mUpdateVersion;

	private TextView mPolicy;

	private TextView mSupport;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		removeRightOption();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so the layout root's own layout parameters are not resolved
		// against the container.
		View view = inflater.inflate(R.layout.settings_abount_version, null);

		TextView versionView = (TextView) view.findViewById(R.id.version_view);
		// If reading the version name throws, the stack trace is printed and the view keeps
		// whatever text the layout gives it, so the screen still opens.
		try {
			versionView.setText(UpdateHelper.getVersionName(getActivity()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		mUpdateVersion = (TextView) view.findViewById(R.id.update_version_button);
		mUpdateVersion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // The update check runs only when Utils.isFastDoubleClick(1000) returns false.
                if (!Utils.isFastDoubleClick(1000)) {
                    VersionManager.instance(getActivity()).checkUpdateVersion(
                            true);
                }

			}
		});

		mShareApp = (TextView) view.findViewById(R.id.shareapp_button);
		mShareApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!Utils.isFastDoubleClick(1000)) {
					// A plain-text ACTION_SEND intent carrying the store link as EXTRA_TEXT, so
					// any app that accepts shared text can receive it.
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, APP_GOOLE_PLAY_URL);
					getActivity().startActivity(shareIntent);
				}
			}
		});

		mPolicy = (TextView) view.findViewById(R.id.update_policy);
		mPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick(1000)) {
					openBrowser(getActivity(), URI_PRIVACY_POLICY);
				}
			}
		});

		mSupport = (TextView) view.findViewById(R.id.support_button);
		mSupport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                if (!Utils.isFastDoubleClick(1000)) {
                    openBrowser(getActivity(), URI_SUPPORT);
                }

			}
		});

		// Must run after the four row fields above are assigned, because changeColor sets a
		// background on each of them.
		changeColor();

		return view;
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.about);
	}

    /**
     * Starts the activity only when the package manager resolves a handler for the VIEW intent.
     * Otherwise, or on any exception, it just logs under TAG, so a tap with no browser does
     * nothing visible.
     */
    private void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Log.d(TAG, "openBrowser can not open !");
            }
        } catch (Exception e) {
            Log.d(TAG, "openBrowser exception :" + e.getMessage());
        }
    }

	@Override
	public void onSettingsColorChanged(int settingsColorType) {
		// The color type argument is ignored; every row is recolored the same way whatever
		// changed.
		changeColor();
	}

	private void changeColor() {
		mPressedColor = ColorsController.getDefaultColor(getActivity());

		// The theme attribute is first resolved to a color resource id, which getColor then turns
		// into the actual color value.
		mUnressedColor = getResources().getColor(
				ColorDrawableUtils.getThemeAttrResourceId(getActivity(),
						R.attr.list_item_bg));

		// Each row gets its own drawable from a separate getPressedStateListColorDrawable call, so
		// rows do not share pressed-state drawables.
		SDKVersionWrapper
				.instance()
				.setBackgroundDrawable(
						mShareApp,
						ColorDrawableUtils.getPressedStateListColorDrawable(
								getActivity(), mPressedColor,
								mUnressedColor));

		SDKVersionWrapper
				.instance()
				.setBackgroundDrawable(
						mUpdateVersion,
                        ColorDrawableUtils.getPressedStateListColorDrawable(
                                getActivity(), mPressedColor,
                                mUnressedColor));

		SDKVersionWrapper
				.instance()
				.setBackgroundDrawable(
						mPolicy,
                        ColorDrawableUtils.getPressedStateListColorDrawable(
                                getActivity(), mPressedColor,
                                mUnressedColor));

		SDKVersionWrapper
				.instance()
				.setBackgroundDrawable(
						mSupport,
                        ColorDrawableUtils.getPressedStateListColorDrawable(
                                getActivity(), mPressedColor,
                                mUnressedColor));
	}

}
