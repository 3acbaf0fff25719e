/*
 * Carries the bookmark sync server's reply. Success defaults to false and the bookmark list to
 * empty, so a reply missing either field reads as failed or as having no bookmarks.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookmark sync server's answer: {"success":true,"bookmarks":[BookmarkInfo...]}.
 */
public class SyncBookmarkList implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private List<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();

	public boolean isSuccess() {
		return success;
	}

	/** Never null. */
	public List<BookmarkInfo> getBookmarks() {
		return bookmarks;
	}
}
