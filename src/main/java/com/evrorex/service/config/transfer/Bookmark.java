package com.evrorex.service.config.transfer;

import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

/**
 * A stored bookmark, note or "visited" mark: which story of which feed and module, with a copy of
 * the story's data so the bookmark list can be drawn without the feed.
 */
public class Bookmark implements Serializable {

	private static final long serialVersionUID = 1L;

	private BookmarkType type;
	private String feedId;
	private int moduleId;
	private int templateId;
	private String storyId;
	private String contentType;
	private String title;
	private CompactMap<String, Object> data = new CompactMap<String, Object>();
	/** When it was made, in milliseconds since 1970. */
	private long createdAt;

	public Bookmark() {
	}

	/** A plain bookmark from the server's copy of it. */
	public static Bookmark fromBookmarkInfo(BookmarkInfo info) {
		Bookmark bookmark = new Bookmark();
		bookmark.type = BookmarkType.bookmark;
		bookmark.feedId = info.getFeedId();
		bookmark.moduleId = info.getModuleId();
		bookmark.templateId = info.getTemplateId();
		bookmark.storyId = info.getStoryId();
		bookmark.contentType = info.getContentType();
		bookmark.title = info.getTitle();
		if (info.getData() != null) {
			bookmark.data.putAll(info.getData());
		}
		bookmark.createdAt = info.getCreatedAt();
		return bookmark;
	}

	/** The server's copy of this bookmark. */
	public BookmarkInfo toBookmarkInfo() {
		BookmarkInfo info = new BookmarkInfo();
		info.setFeedId(feedId);
		info.setModuleId(moduleId);
		info.setTemplateId(templateId);
		info.setStoryId(storyId);
		info.setContentType(contentType);
		info.setTitle(title);
		info.setData(data);
		info.setCreatedAt(createdAt);
		return info;
	}

	public BookmarkType getType() {
		return type;
	}

	public void setType(BookmarkType type) {
		this.type = type;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Never null. */
	public CompactMap<String, Object> getData() {
		return data;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
}
