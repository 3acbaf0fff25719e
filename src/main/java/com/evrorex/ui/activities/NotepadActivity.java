/*
 * Loads one note from shared preferences into an EditText, records a note bookmark for its story,
 * and writes the text back when the user presses back or the activity pauses. onResume reads the
 * stored value again, writes it back and shows it. saveNote ignores blank text, so clearing the
 * field keeps the previous stored note.
 */
package com.evrorex.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.builders.ChromeBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

import java.util.Map;

/**
 * Edits one note stored in shared preferences under "note_" + cache id + "_" + story id, the key the notes list reads.
 */
public class NotepadActivity extends BaseActivity {
	
	private String noteKey = "";
	private String noteText = "";

	public void onCreate(Bundle bundle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		setContentView(R.layout.notepad);
		RequestInfo requestInfo = (RequestInfo)getIntent().getExtras().get("requestInfo");
		// Without a module in the request, the session's current module is used.
		Modules module = requestInfo.getModule() != null ? requestInfo.getModule() : Session.getInstance().getCurrentModule();
		// The key the notes list reads: "note_" + cache id + "_" + story id. Without a story id
		// (route notepad) the route id is the story id.
		String storyId = requestInfo.getExtras().get("storyid");
		if (storyId == null) {
			storyId = module.getRouteId();
		}
		noteKey = "note_" + module.getCacheId() + "_" + storyId;
		noteText = requestInfo.getExtras().get("notetext");
		noteText = IOHelper.getSharedPreferences(noteKey,noteText);
		FeedStoryModel story;
		// Outside a notes module the bookmark goes to the session's current story; in a notes
		// module a story is built carrying feed id "_notes", content type "notes" and the same
		// story id used in the note key.
		if (!module.getModuleType().equalsIgnoreCase(SLModuleType.notes.toString())) {
			story = Session.getInstance().getCurrentStory();
		}else {
			story = new FeedStoryModel();
			story.setData(new CompactMap<String, Object>());
			Map<String,Object> storyData = story.getData();
			storyData.put(BookmarkHelper.FEED_ID,"_notes");
			storyData.put(BookmarkHelper.CONTENT_TYPE,"notes");
			storyData.put(BookmarkHelper.STORY_ID,storyId);
		}
		BookmarkHelper.addBookmark(this,story,module,BookmarkType.note);
		EditText mText = (EditText) findViewById(R.id.note);
		mText.setText(noteText);
		// A failure while building the chrome is logged when it has a message and is otherwise
		// ignored, so the editor still opens.
		try {
			ChromeBuilder.getInstance().build(this,module,SLNavigationLocation.detail,module.getTabTitle()); 
		}catch(Throwable th) {
			if (th != null && th.getMessage() != null) {
				Log.e("ABActivity",th.getMessage());
			}
		}   	 
	}
	
	@Override
	public void onBackPressed() {
		saveNote();
		super.onBackPressed();  
	}

	@Override
	protected void onPause() {
		saveNote();
		super.onPause();
	}

	/**
	 * Only text with non-space characters is written: a field holding only spaces leaves the
	 * stored note unchanged. After a write, the main activity's bookmark fragments are refreshed.
	 */
	public void saveNote() {
		EditText mText = (EditText) findViewById(R.id.note);
		if (mText != null && mText.getText() != null && mText.getText().toString().trim().length() > 0) {
		  noteText = mText.getText().toString();
		  IOHelper.writeSharedPreferences(noteKey,noteText);
		  ActionBarBuilder.getInstance().refreshBookmarkFragments(ABApplication.getMainActivity());  
		}
	}	  

	/**
	 * Returns the field's current, unsaved text, or an empty string when the view is missing.
	 */
	public String getNote() {
		EditText mText = (EditText) findViewById(R.id.note);
		return mText == null ? "" : mText.getText().toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		noteText = IOHelper.getSharedPreferences(noteKey,noteText);
		IOHelper.writeSharedPreferences(noteKey,noteText);
		EditText mText = (EditText) findViewById(R.id.note);
		if (mText != null && noteText != null)
		mText.setText(noteText);
	}
	
}
