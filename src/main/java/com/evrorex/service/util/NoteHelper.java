package com.evrorex.service.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.NotepadActivity;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;

import java.io.File;
import java.util.Map;

/**
 * Helps with showing and sharing notes
 *
 */
public class NoteHelper {

	/**
	 * Opens the notepad activity with the note of the story, or a new note
	 * @param context
	 * @param module
	 * @param story
	 */
	public static void showNote(Context context, Modules module, FeedStoryModel story) {
		
		// Resolves the note's key and initial text the same way NoteBuilder does, then hands them
		// to the notepad activity.
		Intent intent = IntentFactory.getNotepadActivity();

		// extras for the notepad activity
		CompactMap<String, String> extras = new CompactMap<String, String>();
		
		String noteText = "";
		String key = null;
		String storyId = "";
		
		if (story != null) {

			// get the story id
			Map<String, Object> storyData = story.getData();
			// Cache id "news" and story id 42 give key "news_42"; the text is stored under
			// "note_news_42".
			storyId = "" + storyData.get(BookmarkHelper.STORY_ID);
			key = module.getCacheId() + "_" + storyId;
			String contentType = "" + storyData.get(BookmarkHelper.CONTENT_TYPE);
			 
			// Only notes keep their text in preferences; any other story is rendered from its
			// detail template.
			if ("notes".equalsIgnoreCase(contentType)) {
				 noteText = IOHelper.getSharedPreferences("note_" + key, "");
 			} else {
				// get note content from the story
				SLTemplateModel template = BookmarkHelper.getStoryTemplate(story);
				String html = template.getOptions().getDetailHtml();
				noteText = HtmlHelper.cleanup(TemplateParser.getInstance().parse(html, story.getData()));
 			}
			
		} else {	// new note
			// A new note's id is the current time in milliseconds, giving it a fresh key.
			storyId = "" + System.currentTimeMillis();
			key = module.getCacheId() + "_" + storyId;
			if ("notes".equalsIgnoreCase(module.getModuleType())) {
				// check for existing notes
				noteText = IOHelper.getSharedPreferences("note_" + key, "");
			}
		}
		
		// pass the note to the notepad activity
		extras.put("notekey", key);
		// The key is passed without the "note_" prefix, while preferences here are read under
		// "note_" + key.
		extras.put("storyid", storyId);
		extras.put("notetext", noteText);
		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown, extras);
		intent.putExtra("requestInfo", requestInfo);
		
		// reuse an existing notepad activity
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With SINGLE_TOP and CLEAR_TOP, an existing notepad is brought to the front, activities
		// above it are cleared, and it receives this intent through onNewIntent instead of being
		// recreated.
		context.startActivity(intent);
		
	}
	
	/**
	 * This method shares the current notes utilizing whatever tool the user selects.
	 * @param baseActivity
	 * @param module
	 * @param story
	 */
	public static void shareNote(BaseActivity baseActivity, Modules module, FeedStoryModel story) {

		if (baseActivity != null) {
	
			// Save first so the shared text includes edits not yet stored.
			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity)baseActivity).saveNote(); 
			}
			
			// get the story from the story properties if one is available.
			Map<String, Object> storyData = story.getData();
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
		
		if (baseActivity != null) {
			
			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity)baseActivity).saveNote(); 
			}
			
			// get the story from the story properties if one is available.
			Map<String, Object> storyData = story.getData();
			String key = "note_" + module.getCacheId() + "_" + storyData.get(BookmarkHelper.STORY_ID);
			// The file name is built from the full preference key plus ".txt".
			String fileName = "note_" + key + ".txt";
			
			// prepare for saving the file to a sd card
			String path = IOHelper.getExternalStorageDirectory();
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(path, fileName);
			fileName = file.getAbsolutePath();		
	
			// save the file
			String noteText = IOHelper.getSharedPreferences(key, "");
			IOHelper.writeStorage(fileName, noteText);
			
			// share the file as an attachment
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, story.getSearchField1()); 
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
			intent.setType("text/plain");
			baseActivity.startActivity(Intent.createChooser(intent,"Send using"));
		}
	}	
	
}
