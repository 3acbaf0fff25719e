/*
 * Builds the search controls for feed screens: an inline search box with an optional location
 * button and up to five quick-search buttons, a plain remote-search prompt, and a filter prompt
 * with a field picker. The inline path wires one SearchListener into the text box and every quick
 * button, so they share one query state. The filter prompt changes the sub-module's tagged field
 * id and feed filter, re-parses the session's unfiltered feed on a background task, then rebinds
 * the activity's list and stores the result in Session. Both prompts reject input shorter than
 * MIN_SEARCH_LENGTH before any search runs.
 */
package com.evrorex.ui.builders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdaptor;
import com.evrorex.ui.adapters.SearchFieldSpinnerAdapter;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AlertBuilder;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.listeners.GenericFeedListListener;
import com.evrorex.ui.listeners.GenericFeedListRefreshListener;
import com.evrorex.ui.listeners.SearchButtonListener;
import com.evrorex.ui.listeners.SearchListener;
import com.evrorex.ui.listeners.SearchLocationButtonListener;
import com.evrorex.ui.listeners.SearchRemoteOnKeyListener;
import com.evrorex.ui.models.SearchFieldEntry;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchBuilder implements ImageNames {
	/**
	 * Eagerly created shared instance; the builder keeps no per-screen state, so one instance
	 * serves every activity.
	 */
	private static SearchBuilder instance = new SearchBuilder();

	public static SearchBuilder getInstance() {
		return instance;
	}

	/**
	 * Protected rather than private, so subclasses can exist while callers use getInstance.
	 */
	protected SearchBuilder() {
	}

	/**
	 * Checked against the raw, untrimmed input, so "a" is refused while "ab" or two spaces pass.
	 */
	private static final int MIN_SEARCH_LENGTH = 2;

	/**
	 * Returns a bare titled button; build adds the click listener and sound setting.
	 */
	private Button createButton(final BaseActivity baseActivity, String title) {
		final Button button = new Button(baseActivity);
		button.setText(title);

		return button;
	}

	/**
	 * Icon colour comes from the "locationIconColor" extra setting when present, otherwise
	 * "FFFFFF"; SRC_ATOP tints only the drawable's opaque pixels, so the icon shape is kept.
	 */
	private ImageButton createLocationButton(final BaseActivity baseActivity) {
		String btnColor = "FFFFFF";
		if (Session.getInstance().getConfig().getSettings().getExtraSettings() != null && Session.getInstance().getConfig().getSettings().getExtraSettings().containsKey("locationIconColor")) {
			btnColor = Session.getInstance().getConfig().getSettings().getExtraSettings().get("locationIconColor").toString();
		}

		// The cast requires R.drawable.findlocationicon to be a bitmap resource.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) baseActivity.getResources().getDrawable(R.drawable.findlocationicon);
		bitmapDrawable.setColorFilter(ConvertHelper.hexToDecimal(btnColor), PorterDuff.Mode.SRC_ATOP);

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		final ImageButton locationButton = new ImageButton(baseActivity);

		locationButton.setLayoutParams(lp);
		locationButton.setImageDrawable(bitmapDrawable);

		locationButton.setSoundEffectsEnabled(false);
		locationButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

		locationButton.setVisibility(View.VISIBLE);
		locationButton.setBackgroundColor(Color.TRANSPARENT);

		locationButton.getLayoutParams().height = ConvertHelper.pixelsFromDip(40, baseActivity);
		locationButton.getLayoutParams().width = ConvertHelper.pixelsFromDip(40, baseActivity);

		return locationButton;
	}

	/**
	 * Dictionary keys that, when present, replace the filter dialog's localized title and message.
	 */
	private static final String PLACEHOLDER_TEXT = "placeholderText";
	private static final String FIRST_NO_RESULTS_TEXT = "firstNoResultsText";

	/**
	 * Does nothing for feedsearch modules (compared case-insensitively); otherwise styles the
	 * existing search box inside searchLayout and fills its location and button holders, so
	 * searchLayout must contain those three ids.
	 */
	public void build(final GenericFeedListAdaptor genericFeedAdaptor, final BaseActivity baseActivity, final Modules module, SLTemplateOptionsModel options, LinearLayout searchLayout) throws ABSystemException {
		if (!module.getModuleType().equalsIgnoreCase(SLModuleType.feedsearch.toString())) {
			final EditText searchEditText = (EditText) searchLayout.findViewById(R.id.genericfeed_searchBox);

			// The cast requires the search box's parent to be a RelativeLayout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchEditText.getLayoutParams();
			lp.setMargins(2, 2, 2, 2);
			searchEditText.setLayoutParams(lp);

			searchEditText.setHint("Search " + module.getTabTitle());

			// Eight values give an x and y radius of 15px for each of the four corners.
			RoundRectShape rect = new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 }, null, null);

			ShapeDrawable sd = new ShapeDrawable(rect);
			sd.setPadding(10, 10, 10, 10);
			sd.getPaint().setColor(ConvertHelper.hexToDecimal("FFFFFF"));

			searchEditText.setBackground(sd);

			searchEditText.setTextColor(ConvertHelper.hexToDecimal("222222"));

			// One listener serves text changes, focus changes and every quick button below, which
			// receive this same instance.
			final SearchListener searchListener = new SearchListener(genericFeedAdaptor, searchEditText, baseActivity);

			searchEditText.addTextChangedListener(searchListener);
			searchEditText.setOnFocusChangeListener(searchListener);

			// Key presses go to a separate listener bound to the module.
			searchEditText.setOnKeyListener(new SearchRemoteOnKeyListener(baseActivity, module));

			LinearLayout locationButtonHolder = (LinearLayout) searchLayout.findViewById(R.id.genericfeed_locationButtonHolder);

			// Clearing first keeps a repeated build on the same layout from stacking duplicate
			// location buttons.
			locationButtonHolder.removeAllViews();

			// Matches any value whose lowercase text contains "true", so "TRUE" qualifies and a
			// missing key or null dictionary does not.
			if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("shouldSupportLocation") && module.getGenericDictionary().get("shouldSupportLocation").toString().toLowerCase().contains("true")) {
				final ImageButton locationButton = createLocationButton(baseActivity);

				locationButtonHolder.addView(locationButton);

				locationButton.setSoundEffectsEnabled(false);

				locationButton.setOnClickListener(new SearchLocationButtonListener(baseActivity, module));
			}

			LinearLayout buttonHolder = (LinearLayout) searchLayout.findViewById(R.id.genericfeed_searchButtonHolder);

			buttonHolder.removeAllViews();

			// Stays empty when options is null, so no quick buttons are created.
			String[] buttonsArray = new String[0];

			if (options != null) {
				buttonsArray = new String[] {options.getSearchTitle1(), options.getSearchTitle2(), options.getSearchTitle3(), options.getSearchTitle4(), options.getSearchTitle5()};
			}

			List<String> buttonsList = Arrays.asList(buttonsArray);

			// A 1-based slot number that advances even for empty titles, so titles {"A", "", "C"}
			// give button A slot 1 and button C slot 3.
			int index = 1;

			for (String searchText : buttonsList) {
				if (!ConvertHelper.isEmpty(searchText)) {
					final Button button = createButton(baseActivity, searchText);

					button.setSoundEffectsEnabled(false);

					button.setOnClickListener(new SearchButtonListener(searchListener, index));

					buttonHolder.addView(button);
				}

				index++;
			}
		}
	}

	/**
	 * Shows a text prompt that starts a remote search; the sub-module's feed URL is cleared as
	 * soon as the prompt is built, even if the user then cancels.
	 */
	@SuppressLint("DefaultLocale")
	public void buildPrompt(final BaseActivity baseActivity, final Modules subModule) {
		subModule.setFeedUrl("");

		final EditText input = new EditText(baseActivity);

		AlertDialog alert = new AlertDialog.Builder(baseActivity)
				.setTitle(ConfigHelper.localize("search_message"))
				.setMessage(ConfigHelper.localize("enter_terms_to_begin_search_message"))
				.setView(input)
				.setPositiveButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");

						// A too-short term shows a message box instead of searching; the dialog is
						// still dismissed afterwards.
						if (input.getText().toString().length() < MIN_SEARCH_LENGTH) {
							String message = ConfigHelper.localize("search_term_too_short_message");

							AlertBuilder.messageBox(baseActivity, message);
						} else {
							NotificationHelper.longToast(ConfigHelper.localize("searching_message"));

							String inputText = input.getText().toString();

							SearchHelper.getInstance().executeRemoteSearch(baseActivity, subModule, inputText, false);
						}

						dialog.dismiss();
					}
				})
				.setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_BACK");

						dialog.dismiss();
					}
		  }).create();
		
		// getWindow is called after create(); any Throwable from window setup or show is
		// swallowed, leaving no dialog on screen.
		try {
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);		// show the keyboard now
			
			input.requestFocus();						// ensure the search text box is focused when alert comes up
			
			alert.show();
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Builds a dialog with a text box and a spinner of search fields taken from the sub-module's
	 * template; OK sets a tag filter and re-parses the session's unfiltered stories off the UI
	 * thread.
	 */
	public void buildFilterPrompt(final BaseActivity baseActivity, final Modules subModule) {
		LinearLayout linearLayout = new LinearLayout(baseActivity);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		final EditText input = new EditText(baseActivity);
		
		linearLayout.addView(input);
		
		// A missing template or missing options leaves both arrays empty, so the spinner has no
		// entries.
		final SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(subModule.getTemplateId());
		
		final ArrayList<SearchFieldEntry> searchFieldEntries = new ArrayList<SearchFieldEntry>();
		
		String[] buttonsArray = new String[0];

		if (templateModel != null && templateModel.getOptions() != null) {
			buttonsArray = new String[] {templateModel.getOptions().getSearchTitle1(), templateModel.getOptions().getSearchTitle2(), templateModel.getOptions().getSearchTitle3(), templateModel.getOptions().getSearchTitle4(), templateModel.getOptions().getSearchTitle5()};
		}
		
		// Filled under the same condition as buttonsArray, so both arrays have length 5 or 0 and
		// index i pairs title i with field i.
		String[] templateArray = new String[0];
		
		if (templateModel != null && templateModel.getOptions() != null) {
			templateArray = new String[] {templateModel.getOptions().getSearchField1(), templateModel.getOptions().getSearchField2(), templateModel.getOptions().getSearchField3(), templateModel.getOptions().getSearchField4(), templateModel.getOptions().getSearchField5()};
		}
		
		// Entry ids are 0-based slot numbers, unlike the 1-based index in build: if only the third
		// title is set, the single entry gets id 2.
		for (int i = 0; i < buttonsArray.length; i++) {
			if (buttonsArray[i] != null && buttonsArray[i].trim().length() > 0) {
				// Blank titles are skipped; a null field becomes an empty string.
				searchFieldEntries.add(new SearchFieldEntry(i, buttonsArray[i].trim(), templateArray[i] == null ? "" : templateArray[i].trim()));
			}
		}
		
		final Spinner spinner = new Spinner(baseActivity);
		spinner.setPrompt("Search by...");
		
		spinner.setAdapter(new SearchFieldSpinnerAdapter(searchFieldEntries, baseActivity));
		
		linearLayout.addView(spinner);
		
		// Dictionary values for the title and message are cast to String.
		AlertDialog alert = new AlertDialog.Builder(baseActivity)
				.setTitle(subModule.getGenericDictionary().containsKey(PLACEHOLDER_TEXT) ? (String) subModule.getGenericDictionary().get(PLACEHOLDER_TEXT) : ConfigHelper.localize("search_message"))
				.setMessage(subModule.getGenericDictionary().containsKey(FIRST_NO_RESULTS_TEXT) ? (String) subModule.getGenericDictionary().get(FIRST_NO_RESULTS_TEXT) : ConfigHelper.localize("enter_terms_to_begin_search_message"))
				.setView(linearLayout)
				.setPositiveButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (input.getText().toString().length() < MIN_SEARCH_LENGTH) {
							// The PS2 app shows a different refusal message for the same length
							// rule.
							String message = Session.getInstance().isPs2App() ? ConfigHelper.localize("char_name_required_message") : ConfigHelper.localize("search_term_too_short_message");

							AlertBuilder.messageBox(baseActivity, message);
						} else {
							// Reset first, so with no spinner selection (for example, no entries)
							// the tagged field id stays -1.
							subModule.setTaggedFieldId(-1);
							
							if (spinner.getSelectedItem() != null) {
								// The entry text is run through the localization values only to
								// build the toast text; the id stored below is what selects the
								// field.
								String field = TemplateParser.getInstance().parse(((SearchFieldEntry) spinner.getSelectedItem()).getText(), Session.getInstance().getLocalization().getValues());
								
								NotificationHelper.shortToast(ConfigHelper.localize("searching_message") + field + "...");
								
								subModule.setTaggedFieldId(((SearchFieldEntry) spinner.getSelectedItem()).getId());																							
							}
							
							// The filter uses the trimmed, lowercased input, so " Foo " becomes
							// STORY TAGGED 'foo'.
							subModule.setFeedFilter("STORY TAGGED '" + input.getText().toString().trim().toLowerCase() + "'");
							
							// filter the adaptor
							
							new InlineAsyncTask() {
								// Created in onPreExecute and dismissed in onPostExecute on the
								// same task instance.
								ProgressDialog progressDialog;
								
								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									
									try {									
										if (progressDialog == null) {
											progressDialog = new ProgressDialog(baseActivity);
											
											progressDialog.setMessage(ConfigHelper.localize("searching_message"));
											progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
											progressDialog.setCancelable(false);
											
											// The gravity is set before show, since the dialog is
											// built here each time the task runs.
											progressDialog.getWindow().setGravity(Gravity.CENTER);
										}
										
										progressDialog.show();
									} catch (Throwable t) {
									}
								}
								
								@Override
								protected Object doInBackground(Void... params) {
									// Starts from the session's unfiltered feed rather than the
									// rows on screen, so a new filter replaces the previous one
									// instead of narrowing it.
									FeedInfo feedInfo = Session.getInstance().getUnfilteredFeedInfo();
									
									try {
										// Fills each story from the template before StoryParser
										// applies the sub-module's filter.
										for (FeedStoryModel story : feedInfo.getStories()) {
											TemplateBuilder.getInstance().fillStory(story, templateModel);
										}						
										
										feedInfo = StoryParser.getStories(subModule, feedInfo, templateModel, baseActivity);
									} catch (ABSystemException e) {
										e.printStackTrace();
									}

									return feedInfo;
								}
								@Override
								protected void onPostExecute(Object result) {
									// Dismissal errors are ignored so the list is still rebound.
									if (progressDialog != null) {
										try {
											progressDialog.dismiss();									
										} catch (Throwable t) {
										}
									}
									
									// If the activity has no such list view, the result is dropped
									// and Session's feed info is left unchanged.
									PullToRefreshListView mListView = (PullToRefreshListView) baseActivity.findViewById(R.id.genericfeed_ListView);
									
									if (mListView != null) {
										mListView.onRefreshComplete();
										
										// Pull-to-refresh on the rebound list reloads this
										// sub-module.
										mListView.setOnRefreshListener(new GenericFeedListRefreshListener(baseActivity, subModule, SLNavigationLocation.unknown, null, null));
										
										// A fresh adaptor over the filtered result replaces the
										// old one, rather than updating it in place.
										GenericFeedListAdaptor genericFeedAdaptor = new GenericFeedListAdaptor(baseActivity, subModule, (FeedInfo) result, false, baseActivity.getDecorView(), SLNavigationLocation.list);
										
										mListView.setAdapter(genericFeedAdaptor);
										// taps, next and previous follow the filtered rows
										mListView.setOnItemClickListener(new GenericFeedListListener(baseActivity, subModule, genericFeedAdaptor));
										Session.getInstance().setFeedInfo((FeedInfo) result);
									}
								}
							}.execute();
						}
					}
				})
				.setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_BACK");

						dialog.dismiss();
					}
		  }).create();
		
		// As in buildPrompt, failures while showing the dialog are swallowed.
		try {
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);		// show the keyboard now
			
			input.requestFocus();						// ensure the search text box is focused when alert comes up
			
			alert.show();
		} catch (Throwable t) {
		}
	}
}
