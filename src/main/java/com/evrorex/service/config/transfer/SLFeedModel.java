package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * A feed of the configuration ("feeds", keyed by feed id). Modules name their feed by cacheId.
 * A feed with a keyPath is a lookup feed: its items are stored in the LOOKUP table of the
 * database, keyed by the value at keyPath, instead of being kept in memory (it is then offloaded).
 */
public class SLFeedModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String feedId;
	private String url;
	private SLFeedFormat format;
	/** Dotted path to the item array inside the feed document; blank when the document is the array. */
	private String elementPath;
	/** Dotted path, inside each item, to the item's key (lookup feeds). */
	private String keyPath;
	/** The name the lookup feed is known by. */
	private String lookupName;
	/** Seconds a downloaded copy is used before the feed is downloaded again. */
	private int cacheTime;
	private boolean downloadOnAppLoad;
	/** The content type of the feed's stories (bookmarks are matched to their feed by it). */
	private String contentType;
	/** Set at run time when the feed's items were stored in the database. */
	@JsonIgnore
	private boolean offloaded;

	public String getFeedId() {
		return feedId;
	}

	public String getUrl() {
		return url;
	}

	public SLFeedFormat getFormat() {
		return format;
	}

	public String getElementPath() {
		return elementPath;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public String getLookupName() {
		return lookupName;
	}

	public int getCacheTime() {
		return cacheTime;
	}

	public boolean isDownloadOnAppLoad() {
		return downloadOnAppLoad;
	}

	@JsonIgnore
	public String getContentTypeString() {
		return contentType;
	}

	/** Whether the items are stored in the database: the feed has a key path. */
	@JsonIgnore
	public boolean isLookupFeed() {
		return keyPath != null && keyPath.trim().length() > 0;
	}

	@JsonIgnore
	public boolean isOffloaded() {
		return offloaded;
	}

	public void setOffloaded(boolean offloaded) {
		this.offloaded = offloaded;
	}
}
