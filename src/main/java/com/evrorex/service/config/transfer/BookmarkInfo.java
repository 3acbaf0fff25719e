/*
 * Holds a bookmark in the shape the sync server uses. Bookmark.toBookmarkInfo fills it from a
 * stored Bookmark, and Bookmark.fromBookmarkInfo turns it back into a plain bookmark; the bookmark
 * type is not carried here.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

/**
 * A bookmark as the bookmark sync server keeps it: the story (content type and id), its title,
 * template, feed and module, and the story's data.
 */
public class BookmarkInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String contentType;
	private String storyId;
	private String title;
	private int templateId;
	private int moduleId;
	private String feedId;
	/**
	 * No default, so this may be null; Bookmark.fromBookmarkInfo checks for null before copying
	 * it.
	 */
	private CompactMap<String, Object> data;
	private long createdAt;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public CompactMap<String, Object> getData() {
		return data;
	}

	/**
	 * Keeps the given map itself, so an info made by toBookmarkInfo shares the Bookmark's data
	 * map.
	 */
	public void setData(CompactMap<String, Object> data) {
		this.data = data;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
}
