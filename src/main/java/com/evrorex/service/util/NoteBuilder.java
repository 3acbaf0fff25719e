package com.evrorex.service.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.NotepadActivity;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.OnActivityStateChange;

import java.io.File;
import java.util.Map;

/**
 * Builds the notepad detail fragment and ties loading, bookmarking and saving of the note to the
 * activity and fragment lifecycle.
 */
public class NoteBuilder {

	/**
	 * Build the note taking fragment and add it as a detail fragment
	 * @param baseActivity
	 * @param requestInfo - request that contains the note taking module
	 * @param story
	 */
	public static void buildNote(final BaseActivity baseActivity, RequestInfo requestInfo, final FeedStoryModel story) {
		// add detail fragment
		NoteFragment fragment = new NoteFragment();
		fragment.story = story;
		fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.noteedit);
		
		// add to the fragment to the action bar
		ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
	}

	/** The note editor; a public static class, as the fragment manager requires of the fragments it adds. */
	public static class NoteFragment extends GenericDetailFragment {
		private FeedStoryModel story;

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			// The activity is taken from the fragment when it is populated, not from the
			// buildNote argument, so the handlers bind to the activity that actually hosts the
			// fragment.
			executeNotepad((BaseActivity) getActivity(), this, getModule(), story, new OnEndProgressCallBackListener() {
				@Override
				public void onProgressEnd() {
					// hide blocking dialog
					endProgress();
				}
			});
		}
	}

	/**
	 * Loads the note into the note view, bookmarks it and saves it when the screen is paused.
	 * @param baseActivity
	 * @param fragment
	 * @param module
	 * @param story
	 * @param onEndProgressCallBackListener
	 */
	private static void executeNotepad(final BaseActivity baseActivity, final GenericDetailFragment fragment, final Modules module, final FeedStoryModel story, OnEndProgressCallBackListener onEndProgressCallBackListener) {
		
		String noteText = "";
		String key = null;
		String storyId = "";
		
		if (story != null) {

			// get the story id
			Map<String, Object> storyData = story.getData();
			// String concatenation turns a missing story id into the text "null" instead of
			// throwing. Cache id "news" and story id 42 give key "news_42", stored under the
			// preference "note_news_42".
			storyId = "" + storyData.get(BookmarkHelper.STORY_ID);
			key = module.getCacheId() + "_" + storyId;
			String contentType = "" + storyData.get(BookmarkHelper.CONTENT_TYPE);
			 
			// Only stories bookmarked as notes keep their text in shared preferences. Any other
			// story seeds the note with its detail template, rendered with the story data and
			// cleaned of HTML.
			if ("notes".equalsIgnoreCase(contentType)) {
				 noteText = IOHelper.getSharedPreferences("note_" + key, "");
 			} else {
				// get note content from the story
				SLTemplateModel template = BookmarkHelper.getStoryTemplate(story);
				String html = template.getOptions().getDetailHtml();
				noteText = HtmlHelper.cleanup(TemplateParser.getInstance().parse(html, story.getData()));
 			}
			
		} else {	// new note
			// A new note uses the current time in milliseconds as its id, so it gets a fresh key
			// and the lookup below normally falls back to empty text.
			storyId = "" + System.currentTimeMillis();
			key = module.getCacheId() + "_" + storyId;
			if ("notes".equalsIgnoreCase(module.getModuleType())) {
				// check for existing notes
				noteText = IOHelper.getSharedPreferences("note_" + key, "");
			}
		}
		
		// add to the bookmarks
		FeedStoryModel bookmarkStory = null;
		// Other modules bookmark the story currently in the session. Notes modules get a synthetic
		// story in the "_notes" feed whose content type "notes" makes reopening it read the text
		// back from shared preferences.
		if (!module.getModuleType().equalsIgnoreCase(SLModuleType.notes.toString())) {
			bookmarkStory = Session.getInstance().getCurrentStory();
		} else {
			bookmarkStory = new FeedStoryModel();
			bookmarkStory.setData(new CompactMap<String, Object>());
			Map<String, Object> storyData = bookmarkStory.getData(); 
			storyData.put(BookmarkHelper.FEED_ID, "_notes");
			storyData.put(BookmarkHelper.CONTENT_TYPE, "notes");
			storyData.put(BookmarkHelper.STORY_ID, storyId);
		}
		BookmarkHelper.addBookmark(baseActivity, bookmarkStory, module, BookmarkType.note);
		
		
		// update the view with the most updated info
		EditText noteField = (EditText) baseActivity.findViewById(R.id.note);
		// The field may not be on screen yet; resume fills it again from the fragment view.
		if (noteField != null) noteField.setText(noteText); 

		// keys as final
		final String noteKey = "note_" + key;
		// The initial text is the fallback that resume uses while nothing is saved under noteKey.
		final String noteValue = noteText;
		
		
		// watch for up and down while getting the note
		OnActivityStateChange activityStateChange = new OnActivityStateChange() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void resume() {
				
				// load the notes in case they changed
				String note = IOHelper.getSharedPreferences(noteKey, noteValue);
				// Writing the value back stores the initial text on the first resume, so the
				// preference exists before the user edits anything.
				IOHelper.writeSharedPreferences(noteKey, note);
				
				// update the view with the most updated info
				EditText noteField = (EditText) ((fragment != null && fragment.getView() != null) ? 
						fragment.getView().findViewById(R.id.note) : baseActivity.findViewById(R.id.note)); 
				if (noteField != null) {
					if (note != null) {
						noteField.setText(note);
					}
				}
			}

			// Save first, then refresh the bookmark lists so they show the updated note.
			public void pause() {
				
				// save the note
				if (fragment == null) {
					saveNote(baseActivity, noteKey); 					
				} else {
					saveNote(fragment, noteKey);
				}
				// update
				ActionBarBuilder.getInstance().refreshBookmarkFragments(ABApplication.getMainActivity()); 
			}

		};
		// The same handler goes on both activity and fragment, so a pause of either one saves the
		// note.
		baseActivity.setOnActivityStateChange(activityStateChange);
		
		
		
		if (fragment != null) {
			fragment.setOnActivityStateChange(activityStateChange);
			if (onEndProgressCallBackListener != null) {
				// The blocking progress ends only when a fragment is present; buildNote always
				// supplies one.
				onEndProgressCallBackListener.onProgressEnd();
			}
		}
		
		
	}
	
	/**
	 * Save the note
	 * @param baseActivity
	 * @param noteKey
	 */
	public static void saveNote(BaseActivity baseActivity, String noteKey) {
		EditText noteField = (EditText) baseActivity.findViewById(R.id.note);
		// Blank or whitespace-only text is never written, so clearing the field keeps the
		// previously saved note.
		if (noteField != null && noteField.getText() != null && noteField.getText().toString().trim().length() > 0) { 
			String noteText = noteField.getText().toString();
			// save the notes
			IOHelper.writeSharedPreferences(noteKey, noteText);
		}
	}
	
	/**
	 * Save the note
	 * @param fragment
	 * @param noteKey
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void saveNote(Fragment fragment, String noteKey) {
		// Without a fragment view there is no field to read, and nothing is saved.
		if (fragment != null && fragment.getView() != null) {
			EditText noteField = (EditText) fragment.getView().findViewById(R.id.note);
			if (noteField != null && noteField.getText() != null && noteField.getText().toString().trim().length() > 0) { 
				String noteText = noteField.getText().toString();
				// save the notes
				IOHelper.writeSharedPreferences(noteKey, noteText);
			}
		}
	}
	
	/**
	 * Gets the note from the screen.  Empty if no note field is found.
	 * @param baseActivity
	 * @return
	 */
	public String getNote(BaseActivity baseActivity) {
		EditText noteField = (EditText) baseActivity.findViewById(R.id.note);
		return (noteField == null) ? "" : noteField.getText().toString(); 		
	}
	
	/**
	 * Gets the note from the screen.  Empty if no fragment or note field is found.
	 * @param fragment
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public String getNote(Fragment fragment) {
		
		String noteText = "";
		if (fragment != null) {
			EditText noteField = (EditText) fragment.getView().findViewById(R.id.note);
			noteText = (noteField == null) ? "" : noteField.getText().toString();
		}
		return noteText;
	}
	
	/**
	 * This method shares the current notes utilizing whatever tool the user selects.
	 * @param baseActivity
	 * @param module
	 * @param story
	 */
	public static void shareNote(BaseActivity baseActivity, Modules module, FeedStoryModel story) {

		if (baseActivity != null) {
			
			// The notepad saves its current text first, so the shared text includes unsaved edits.
			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity)baseActivity).saveNote(); 
			}
			
			// get the story from the story properties if one is available.
			Map<String, Object> storyData = story.getData();
			// This must match the "note_" + cache id + "_" + story id form used when the note was
			// saved.
			String key = "note_" + module.getCacheId() + "_" + storyData.get(BookmarkHelper.STORY_ID);
			String noteText = IOHelper.getSharedPreferences(key, "");
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, story.getSearchField1()); 
			intent.putExtra(Intent.EXTRA_TEXT, noteText);
			intent.setType("text/plain");			
			baseActivity.startActivity(Intent.createChooser(intent,"Send using"));
		}
	}
	
	/**
	 * Saves the notes to external storage and shares them as an attachment.
	 * @param baseActivity
	 * @param module
	 * @param story
	 */
	public static void shareNoteAttachment(BaseActivity baseActivity, Modules module, FeedStoryModel story) {
		
		if (baseActivity != null && story != null) {
			
			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity)baseActivity).saveNote(); 
			}
			
			// get the story from the story properties if one is available.
			Map<String, Object> storyData = story.getData();
			String key = "note_" + module.getCacheId() + "_" + storyData.get(BookmarkHelper.STORY_ID);
			String fileName = "note_" + key + ".txt";
			
			// prepare for saving the file to a sd card
			String path = IOHelper.getExternalStorageDirectory();
			File dir = new File(path);
			// mkdirs also creates missing parents and does nothing when the directory already
			// exists.
			dir.mkdirs();
			File file = new File(path, fileName);
			fileName = file.getAbsolutePath();		
	
			// save the file
			String noteText = IOHelper.getSharedPreferences(key, "");
			IOHelper.writeStorage(fileName, noteText);
			
			// share the file as an attachment
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, story.getSearchField1()); 
			// The receiving app gets the absolute path of the written file as a file URI.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
			intent.setType("text/plain");
			baseActivity.startActivity(Intent.createChooser(intent,"Send using"));
		}
	}	
}
