/*
 * Turns a toolbar button or menu item tap into an action. It plays a sound and then, only while a
 * module is current, takes the button's trimmed action string. Template placeholders in it are
 * filled first from the story data and then from any user data. An empty result with option items
 * shows a prompt listing those items; any other result goes to ActionHandler.handleAction.
 */
package com.evrorex.ui.listeners;

import android.view.MenuItem;
import android.view.View;

import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;

import java.util.Map;

public class ToolbarButtonListener implements View.OnClickListener, MenuItem.OnMenuItemClickListener {

	private ButtonInfo buttonInfo;
	private Modules modules;
	private BaseActivity baseActivity;
	
	private FeedStoryModel story;

	private Map<String, Object> userData;
	
	public ToolbarButtonListener(BaseActivity baseActivity, Modules module, 
			ButtonInfo buttonInfo, FeedStoryModel story, Map<String, Object> userData) {
		this.baseActivity = baseActivity;
		this.modules = module;
		this.buttonInfo = buttonInfo;
		
		this.story = story;
		
		this.userData = userData;
	}

	@Override
	public void onClick(View v) {
		((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
		//Reset current story if not set
		
		if(Session.getInstance().getCurrentModule() != null){
			
			String action;
			if(buttonInfo.getAction() == null){
				action = "";
			} else {
				action = buttonInfo.getAction().trim();
			}
			
			// A missing story, or one without data, is replaced by the session's current story,
			// and the replacement stays in the field for later taps.
			if(story == null || story.getData() == null){
				story = Session.getInstance().getCurrentStory();
			}
			
			if(story != null && story.getData() != null){
				action = TemplateParser.getInstance().parse(action, story.getData());
			}
			
			if(userData != null){
				action = TemplateParser.getInstance().parse(action, userData);
			}

			// An empty action with no items still reaches handleAction as "".
			if(action.length() == 0 && buttonInfo.getItems().size() > 0){
				ActionHandler.getInstance().promptOptions(baseActivity,modules, buttonInfo.getPromptTitle(), buttonInfo.getItems());
			} else {
				ActionHandler.getInstance().handleAction(baseActivity, modules, action);
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// Menu taps share the click path; passing null works because onClick never reads its view,
		// and returning true marks the item handled.
		onClick(null);
		return true;
	}
}
