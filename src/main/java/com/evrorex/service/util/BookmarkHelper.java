package com.evrorex.service.util;

import android.content.Context;
import android.util.Log;

import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.BookmarkInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The stored bookmarks, notes and visited marks: one JSON list in the shared preference
 * "bookmarks". A bookmark is one story of one feed and type; it keeps a copy of the story's data.
 * Stories rebuilt from bookmarks carry the meta keys STORY_ID, MODULE_ID, FEED_ID, TEMPLATE_ID
 * and CONTENT_TYPE in their data.
 */
public class BookmarkHelper {

	public static final String STORY_ID = "_storyId";
	public static final String MODULE_ID = "_moduleId";
	public static final String FEED_ID = "_feedId";
	/** Stored as an Integer. */
	public static final String TEMPLATE_ID = "_templateId";
	public static final String CONTENT_TYPE = "_contentType";

	private static final String TAG = "BookmarkHelper";
	private static final String BOOKMARKS = "bookmarks";
	/** Settings generic dictionary key of the bookmark sync server's URL. */
	private static final String SYNC_URL = "bookmarkSyncUrl";

	/** All stored entries, of every type; empty when none are stored or they cannot be read. */
	public static synchronized ArrayList<Bookmark> getBookmarks(Context context) {
		String data = IOHelper.getSharedPreferences(BOOKMARKS, "");
		if (data != null && data.trim().length() > 0) {
			try {
				ArrayList<Bookmark> bookmarks = ParserHelper.getObjectMapper().readValue(data, new TypeReference<ArrayList<Bookmark>>() {});
				if (bookmarks != null) {
					return bookmarks;
				}
			} catch (Exception ex) {
				Log.e(TAG, "Cannot deserialize bookmarks.", ex);
			}
		}
		return new ArrayList<Bookmark>();
	}

	/** The stored entries of one type, oldest first. */
	public static ArrayList<Bookmark> getBookmarks(Context context, BookmarkType type) {
		ArrayList<Bookmark> ret = new ArrayList<Bookmark>();
		for (Bookmark bookmark : getBookmarks(context)) {
			if (bookmark.getType() == type) {
				ret.add(bookmark);
			}
		}
		return ret;
	}

	/** Replaces every stored entry. */
	public static synchronized void saveBookmarks(Context context, ArrayList<Bookmark> bookmarks) {
		try {
			String data = ParserHelper.getObjectMapper().writeValueAsString(bookmarks == null ? new ArrayList<Bookmark>() : bookmarks);
			IOHelper.writeSharedPreferences(BOOKMARKS, data);
		} catch (Exception ex) {
			Log.e(TAG, "Cannot serialize bookmarks.", ex);
		}
	}

	public static boolean isBookmarked(Context context, FeedStoryModel story, Modules module, BookmarkType type) {
		if (story == null || story.getData() == null) {
			return false;
		}
		String feedId = getFeedId(story, module);
		String storyId = getStoryId(getTemplate(story, module), story.getData());
		for (Bookmark bookmark : getBookmarks(context)) {
			if (matches(bookmark, type, feedId, storyId)) {
				return true;
			}
		}
		return false;
	}

	/** Stores the story as an entry of the type, unless it is stored already. */
	public static synchronized void addBookmark(Context context, FeedStoryModel story, Modules module, BookmarkType type) {
		if (story == null || story.getData() == null) {
			return;
		}
		Map<String, Object> data = story.getData();
		SLTemplateModel template = getTemplate(story, module);
		String feedId = getFeedId(story, module);
		String storyId = getStoryId(template, data);
		ArrayList<Bookmark> bookmarks = getBookmarks(context);
		for (Bookmark bookmark : bookmarks) {
			if (matches(bookmark, type, feedId, storyId)) {
				return;
			}
		}
		Bookmark bookmark = new Bookmark();
		bookmark.setType(type);
		bookmark.setFeedId(feedId);
		bookmark.setStoryId(storyId);
		Object moduleId = data.get(MODULE_ID);
		bookmark.setModuleId(moduleId != null ? ConvertHelper.stringToInt("" + moduleId, 0) : (module == null ? 0 : module.getModuleId()));
		bookmark.setTemplateId(template == null ? 0 : template.getTemplateId());
		bookmark.setContentType(getContentType(story, template));
		bookmark.setTitle(story.getTitle());
		bookmark.getData().putAll(data);
		bookmark.setCreatedAt(System.currentTimeMillis());
		bookmarks.add(bookmark);
		saveBookmarks(context, bookmarks);
	}

	/** Removes the story's entries of the type. */
	public static synchronized void removeBookmark(Context context, FeedStoryModel story, Modules module, BookmarkType type) {
		if (story == null || story.getData() == null) {
			return;
		}
		String feedId = getFeedId(story, module);
		String storyId = getStoryId(getTemplate(story, module), story.getData());
		ArrayList<Bookmark> bookmarks = getBookmarks(context);
		boolean removed = false;
		for (Iterator<Bookmark> it = bookmarks.iterator(); it.hasNext(); ) {
			if (matches(it.next(), type, feedId, storyId)) {
				it.remove();
				removed = true;
			}
		}
		if (removed) {
			saveBookmarks(context, bookmarks);
		}
	}

	/**
	 * The story as an entry of a bookmark list: the stored data plus the meta keys, with the
	 * fields its template derives.
	 */
	public static FeedStoryModel toStory(Bookmark bookmark) {
		CompactMap<String, Object> data = new CompactMap<String, Object>();
		data.putAll(bookmark.getData());
		data.put(STORY_ID, bookmark.getStoryId());
		data.put(FEED_ID, bookmark.getFeedId());
		data.put(MODULE_ID, Integer.valueOf(bookmark.getModuleId()));
		data.put(TEMPLATE_ID, Integer.valueOf(bookmark.getTemplateId()));
		data.put(CONTENT_TYPE, bookmark.getContentType());
		FeedStoryModel story = new FeedStoryModel();
		story.setData(data);
		story.setFeedId(bookmark.getFeedId());
		story.setTitle(bookmark.getTitle());
		story.setContentType(bookmark.getContentType());
		SLTemplateModel template = getStoryTemplate(story);
		if (template != null) {
			StoryParser.addAdditionalFieldsFromTemplate(story, template);
		}
		if (ConvertHelper.isEmpty(story.getTitle())) {
			story.setTitle(bookmark.getTitle());
		}
		return story;
	}

	/**
	 * The template a story is drawn with: that of the module it came from (MODULE_ID), the
	 * template it was stored with (TEMPLATE_ID), that of a module showing its feed, or the first
	 * template of its content type. Null when none is known.
	 */
	public static SLTemplateModel getStoryTemplate(FeedStoryModel story) {
		if (story == null) {
			return null;
		}
		Session session = Session.getInstance();
		Map<Integer, SLTemplateModel> templates = session.getConfig().getTemplates();
		Map<String, Object> data = story.getData();
		if (data != null) {
			Object moduleId = data.get(MODULE_ID);
			if (moduleId != null) {
				SLTemplateModel template = getModuleTemplate(session.getModuleById(ConvertHelper.stringToInt("" + moduleId, -1)));
				if (template != null) {
					return template;
				}
			}
			Object templateId = data.get(TEMPLATE_ID);
			if (templateId != null) {
				SLTemplateModel template = templates.get(ConvertHelper.stringToInt("" + templateId, -1));
				if (template != null) {
					return template;
				}
			}
		}
		String feedId = data != null && data.get(FEED_ID) != null ? "" + data.get(FEED_ID) : story.getFeedId();
		if (!ConvertHelper.isEmpty(feedId)) {
			for (Modules module : session.getModulesByRouteId().values()) {
				if (feedId.equals(module.getCacheId())) {
					SLTemplateModel template = getModuleTemplate(module);
					if (template != null) {
						return template;
					}
				}
			}
		}
		String contentType = data != null && data.get(CONTENT_TYPE) != null ? "" + data.get(CONTENT_TYPE) : story.getContentType();
		if (!ConvertHelper.isEmpty(contentType)) {
			for (SLTemplateModel template : templates.values()) {
				if (template.getOptions() != null && contentType.equalsIgnoreCase(template.getOptions().getContentType())) {
					return template;
				}
			}
		}
		return null;
	}

	/**
	 * A story's id: its template's identifier filled from the data, else the data's "id", else
	 * the STORY_ID meta key, else its "title"; "" when none is there.
	 */
	public static String getStoryId(SLTemplateModel template, Map<String, Object> data) {
		if (data == null) {
			return "";
		}
		if (template != null && template.getOptions() != null && !ConvertHelper.isEmpty(template.getOptions().getIdentifier())) {
			String id = TemplateParser.getInstance().quickParse(null, template, template.getOptions().getIdentifier(), data);
			if (!ConvertHelper.isEmpty(id)) {
				return id.trim();
			}
		}
		for (String key : new String[]{"id", STORY_ID, "title"}) {
			Object value = data.get(key);
			if (value != null && !ConvertHelper.isEmpty("" + value)) {
				return ("" + value).trim();
			}
		}
		return "";
	}

	/**
	 * Sends the plain bookmarks to the bookmark sync server (settings genericDictionary
	 * bookmarkSyncUrl) with the signed-in user's name and token; the answer, the merged list, goes
	 * to the activity's callBack under BaseActivity.TAG_SYNC_BOOKMARKS.
	 */
	public static void syncBookmarks(BaseActivity baseActivity) {
		Object url = Session.getInstance().getConfig().getSettings().getGenericDictionary().get(SYNC_URL);
		if (url == null || ConvertHelper.isEmpty(url.toString())) {
			Log.e(TAG, "No " + SYNC_URL + " in the settings.");
			NotificationHelper.shortToast(ConfigHelper.localize("feature_not_supported_message"));
			return;
		}
		ArrayList<BookmarkInfo> infos = new ArrayList<BookmarkInfo>();
		for (Bookmark bookmark : getBookmarks(baseActivity, BookmarkType.bookmark)) {
			infos.add(bookmark.toBookmarkInfo());
		}
		try {
			CompactMap<String, String> params = new CompactMap<String, String>();
			params.put("userName", IOHelper.getSharedPreferences("user_name", ""));
			params.put("token", IOHelper.getSharedPreferences("auth_token", ""));
			params.put("bookmarks", ParserHelper.getObjectMapper().writeValueAsString(infos));
			new HttpPostAsyncTask(baseActivity, url.toString().trim(), params, BaseActivity.TAG_SYNC_BOOKMARKS).execute();
		} catch (Exception ex) {
			Log.e(TAG, "Cannot send bookmarks.", ex);
		}
	}

	private static boolean matches(Bookmark bookmark, BookmarkType type, String feedId, String storyId) {
		return bookmark.getType() == type
				&& storyId.equals(bookmark.getStoryId())
				&& feedId.equals(bookmark.getFeedId() == null ? "" : bookmark.getFeedId());
	}

	private static String getFeedId(FeedStoryModel story, Modules module) {
		Object feedId = story.getData().get(FEED_ID);
		if (feedId != null) {
			return "" + feedId;
		}
		if (story.getFeedId() != null) {
			return story.getFeedId();
		}
		return module == null || module.getCacheId() == null ? "" : module.getCacheId();
	}

	/** The story's own template, else the module's. */
	private static SLTemplateModel getTemplate(FeedStoryModel story, Modules module) {
		SLTemplateModel template = getStoryTemplate(story);
		return template != null ? template : getModuleTemplate(module);
	}

	private static SLTemplateModel getModuleTemplate(Modules module) {
		if (module == null) {
			return null;
		}
		Map<Integer, SLTemplateModel> templates = Session.getInstance().getConfig().getTemplates();
		SLTemplateModel template = module.getTemplateId() > 0 ? templates.get(module.getTemplateId()) : null;
		if (template == null && module.getDetailTemplateId() > 0) {
			template = templates.get(module.getDetailTemplateId());
		}
		return template;
	}

	private static String getContentType(FeedStoryModel story, SLTemplateModel template) {
		Object contentType = story.getData().get(CONTENT_TYPE);
		if (contentType != null) {
			return "" + contentType;
		}
		if (!ConvertHelper.isEmpty(story.getContentType())) {
			return story.getContentType();
		}
		return template == null || template.getOptions() == null ? null : template.getOptions().getContentType();
	}
}
