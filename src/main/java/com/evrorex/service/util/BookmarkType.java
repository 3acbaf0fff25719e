package com.evrorex.service.util;

/**
 * Kinds of stored bookmark: a plain bookmark, a note, or a booth marked as visited on the map.
 */
public enum BookmarkType {
	bookmark,
	note,
	booth_visited
}
