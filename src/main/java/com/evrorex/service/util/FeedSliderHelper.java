/*
 * Builds per-section feed toggles from the current module's generic dictionary, shows them in a
 * dialog, and stores the checked route ids as JSON in shared preferences. getFeedSliderConfig
 * turns the section keys into groups of FeedSliderModule entries, and a saved list from
 * getPreferences overrides their defaults. showDialog renders those groups as labelled toggle
 * buttons. On OK it walks the view tree with collectPreferences, saves the result and asks
 * FeedSliderBuilder to repopulate stories. setDefaultPreferences writes a list from the same
 * config without any UI, and the static visible flag keeps a second dialog from opening over the
 * first.
 */
package com.evrorex.service.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.FeedSliderBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

public class FeedSliderHelper {
	/**
	 * Shared-preferences key under which the JSON form of FeedSliderPreferences is read and
	 * written.
	 */
	private static String FEED_SLIDER_PREFS = "feed_slider_prefs";
	/**
	 * Set while the dialog is open so a second showDialog call does nothing; the OK and Cancel
	 * handlers reset it, and so does closing the dialog with back or a touch outside.
	 */
	private static boolean visible = false;
	/**
	 * Returns an empty list when "numberOfSections" is absent or does not parse to a positive
	 * number, because stringToInt falls back to 0. Otherwise section i is read from the keys
	 * "section"+i+"heading", "jumpIndex", "modules" and "maxItems", so sections must be numbered
	 * from 0 without gaps.
	 */
	public static ArrayList<FeedSliderModuleGroup> getFeedSliderConfig(Context context,Modules currentModule){
		FeedSliderPreferences preferences = getPreferences();
		ArrayList<FeedSliderModuleGroup> sliderModuleGroups = new ArrayList<FeedSliderModuleGroup>();
		if(currentModule.getGenericDictionary().containsKey("numberOfSections")){
			int sectionCount = ConvertHelper.stringToInt((String) currentModule.getGenericDictionary().get("numberOfSections"), 0);
			if(sectionCount>0){
				for(int i = 0;i<sectionCount;i++){
					String heading = (String) currentModule.getGenericDictionary().get("section"+i+"heading");
					String jumpIndex = (String) currentModule.getGenericDictionary().get("section"+i+"jumpIndex");
					String moduleConfig = (String) currentModule.getGenericDictionary().get("section"+i+"modules");
					int maxItems = ConvertHelper.stringToInt((String) currentModule.getGenericDictionary().get("section"+i+"maxItems"), 0);
					// Entries are comma separated, each "routeId|key=value|...". For example
					// "news|disabled=true|defaultValue=true" gives route id news, locked, on by
					// default, and a plain "sport" gives an enabled entry that is off by default.
					String[] modules = moduleConfig.split("\\,");
					FeedSliderModuleGroup sliderModuleGroup = new FeedSliderModuleGroup();
					sliderModuleGroup.setHeading(heading);
					sliderModuleGroup.setJumpIndex(jumpIndex);
					sliderModuleGroup.setMaxItems(maxItems);
					for(String module:modules){
						String[] parts = module.split("\\|");
						String routeId = "";
						boolean disabled = false;
						boolean value = false;
						// An entry made only of '|' characters splits to an empty array, which
						// leaves the route id as "".
						if(parts.length>0){
							routeId = parts[0];
							for(int j = 1;j<parts.length;j++){
								String[] subPart = parts[j].split("\\=");
								// Only pieces with exactly one '=' count, so "disabled=true=x" and
								// "disabled=" are ignored, as are keys other than disabled and
								// defaultValue.
								if(subPart.length==2){
									if("disabled".equalsIgnoreCase(subPart[0])){
										disabled = ConvertHelper.stringToBoolean(subPart[1], false);
									}
									else if("defaultValue".equalsIgnoreCase(subPart[0])){
										value = ConvertHelper.stringToBoolean(subPart[1], false);
									}
								}
							}
						}
						// Once any list has been saved it replaces defaultValue for every entry. A
						// route missing from that list is off even if its default is on, while
						// disabled still comes from the config.
						if(preferences.getList().size()>0){
							//this means the user preferences have already been set
							value = preferences.getList().contains(routeId);
						}
						FeedSliderModule feedSliderModule = new FeedSliderModule();
						feedSliderModule.setRouteId(routeId);
						feedSliderModule.setDisabled(disabled);
						feedSliderModule.setValue(value);
						sliderModuleGroup.getModules().add(feedSliderModule);
					}
					// A section whose module string splits to nothing, such as ",", is dropped, so
					// headings without entries never reach the dialog.
					if(sliderModuleGroup.getModules().size()>0){
						sliderModuleGroups.add(sliderModuleGroup);
					}
				}
			}
		}
		return sliderModuleGroups;
	}
	/**
	 * Any read or parse failure leaves the freshly built empty object in place, writes it back
	 * over the stored value and returns it, so callers always get a non-null object.
	 */
	public static FeedSliderPreferences getPreferences(){
		String data = IOHelper.getSharedPreferences(FEED_SLIDER_PREFS, "");
		FeedSliderPreferences preferences = new FeedSliderPreferences();
		try {
			preferences = ParserHelper.getObjectMapper().readValue(data, new TypeReference<FeedSliderPreferences>(){});
		} catch (Throwable e) {
			Log.e("FeedSliderHelper", "Cannot deserialize slider preferences.");
			savePreferences(preferences);
		}
		return preferences;
	}
	/**
	 * Overwrites the stored JSON. Serialization or write errors are only logged, so callers cannot
	 * tell that a save failed.
	 */
	public static void savePreferences(FeedSliderPreferences preferences){
		try{
			String preferencesData = ParserHelper.getObjectMapper().writeValueAsString(preferences);
			IOHelper.writeSharedPreferences(FEED_SLIDER_PREFS, preferencesData);
		}
		catch(Throwable t){
			Log.e("FeedSliderHelper", "Cannot serialize slider preferences.");
		}
	}
	/**
	 * Colours come from the config's heading settings. A row is added only for route ids that
	 * Session can resolve. Since OK saves only the toggles that were shown, unresolved routes drop
	 * out of the saved list.
	 */
	public static void showDialog(final BaseActivity context){
		if(!visible){
			visible = true;
			final Settings settings = Session.getInstance().getConfig().getSettings();
			final int backgroundColor = ConvertHelper.hexToDecimal(settings.getHeadingColor());
			final int foregroundColor = ConvertHelper.hexToDecimal(settings.getHeadingTextColor());
			ScrollView scrollView = new ScrollView(context);
		    scrollView.setPadding(5, 5, 5, 5);
			final LinearLayout view = new LinearLayout(context);
			view.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(view);
			scrollView.setBackgroundColor(backgroundColor);
			final Modules module = Session.getInstance().getCurrentModule();
				final ArrayList<FeedSliderModuleGroup> groups = getFeedSliderConfig(context, module);
			if(groups.size()!=0){
				for(FeedSliderModuleGroup group:groups){
					LinearLayout groupView = new LinearLayout(context);
					groupView.setPadding(5, 5, 5, 5);
					groupView.setHorizontalGravity(Gravity.CENTER);
					groupView.setOrientation(LinearLayout.VERTICAL);
					groupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					TextView textView = new TextView(context);
					textView.setText(group.getHeading());
					textView.setPadding(5, 5, 5, 5);
					textView.setTypeface(null,Typeface.BOLD);
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(foregroundColor);
					groupView.addView(textView);
					LinearLayout feedListView = new LinearLayout(context);
					feedListView.setOrientation(LinearLayout.VERTICAL);
					groupView.addView(feedListView);
					for(FeedSliderModule sliderModule:group.getModules()){
						Modules lookupModule = Session.getInstance().getModuleByRouteId(sliderModule.getRouteId());
						if(lookupModule!=null){
							RelativeLayout itemView = new RelativeLayout(context);
							itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
							labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							TextView labelView = new TextView(context);
							labelView.setText(lookupModule.getTabTitle());
							labelView.setTextColor(foregroundColor);
							labelView.setGravity(Gravity.LEFT);
							labelView.setLayoutParams(labelParams);
							RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
							toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							ToggleButton toggle = new ToggleButton(context);
							// The toggle starts from the merged value and is locked for disabled
							// entries. A locked toggle that is checked is still collected on OK.
							toggle.setChecked(sliderModule.isValue());
							toggle.setEnabled(!sliderModule.isDisabled());
							toggle.setLayoutParams(toggleParams);
							// The route id travels in the tag because collectPreferences sees only
							// views, not FeedSliderModule objects.
							toggle.setTag(sliderModule.getRouteId());
							toggle.setGravity(Gravity.RIGHT);
							itemView.addView(labelView);
							itemView.addView(toggle);
							feedListView.addView(itemView);
						}
					}
					view.addView(groupView);					
				}
			    AlertDialog.Builder builder = new AlertDialog.Builder(context).setPositiveButton(ConfigHelper.localize("button_ok_message"),
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	// A fresh object is filled, so the saved list is replaced rather
			                	// than merged. Stories are then repopulated for the module
			                	// captured when the dialog opened.
			                	FeedSliderPreferences feedSliderPreferences = new FeedSliderPreferences();
			                	collectPreferences(feedSliderPreferences,view);
			                	FeedSliderHelper.savePreferences(feedSliderPreferences);
			                	dialog.dismiss();
			                	FeedSliderBuilder.getInstance().repopulateStories(context, module, false,context.getDecorView());
				                visible = false;
			                }
			            })
			            .setNegativeButton(ConfigHelper.localize("button_cancel_message"),new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
				                visible = false;
			                }
			            })
			            .setOnCancelListener(new DialogInterface.OnCancelListener() {
			                public void onCancel(DialogInterface dialog) {
				                visible = false;
			                }
			            });
			    builder.setView(scrollView);
			    AlertDialog alertDialog = builder.create();
			    alertDialog.setTitle(ConfigHelper.localize("configure_feeds_message"));
			    alertDialog.show();
			}
			else{
				// no dialog was built, so none will reset the flag
				visible = false;
			}
		}
	}
	/**
	 * Saves every enabled, non-empty route id that Session resolves, ignoring defaultValue, and
	 * every locked one whose default is on. Because the saved list is then non-empty, later reads
	 * use it instead of the defaults.
	 * Nothing is saved when no section is configured.
	 */
	public static void setDefaultPreferences(BaseActivity context){
		FeedSliderPreferences feedSliderPreferences = new FeedSliderPreferences();
		final Modules module = Session.getInstance().getCurrentModule();
		final ArrayList<FeedSliderModuleGroup> groups = getFeedSliderConfig(context, module);
		if(groups.size()!=0){
			for(FeedSliderModuleGroup group:groups){
				for(FeedSliderModule sliderModule:group.getModules()){
					Modules lookupModule = Session.getInstance().getModuleByRouteId(sliderModule.getRouteId());
					if(lookupModule!=null){
						// When a list was saved earlier, isValue reflects that list, so a locked
						// entry is kept only if it was in it before.
						if((!sliderModule.isDisabled()||sliderModule.isValue())&&sliderModule.getRouteId()!=null&&sliderModule.getRouteId().length()>=1){
							feedSliderPreferences.getList().add(""+sliderModule.getRouteId());
						}
					}
				}
			}
        	FeedSliderHelper.savePreferences(feedSliderPreferences);
		}
	}
	/**
	 * Depth-first walk over the dialog's views that appends the tag of each checked toggle with a
	 * non-blank String tag, in on-screen order. A route id that appears in two sections is added
	 * once per checked toggle.
	 */
	private static void collectPreferences(FeedSliderPreferences feedSliderPreferences,View view){
		if(view instanceof ToggleButton){
			ToggleButton button = (ToggleButton)view;
			Object tag = button.getTag();
			if(tag!=null&&(tag instanceof String)){
				if(((String)tag).trim().length()>0){
					if(button.isChecked()){
						feedSliderPreferences.getList().add(""+tag);
					}
				}
			}
		}
		else if(view instanceof ViewGroup){
			ViewGroup group = (ViewGroup) view;
			for(int i = 0;i<group.getChildCount();i++){
				collectPreferences(feedSliderPreferences,group.getChildAt(i));
			}
		}
	}
}
