package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;
import java.util.Map;

/**
 * One story of a feed: the raw item as data, and the fields the story's template derives from it
 * (title, identifier, search fields, images, detail URL, list action, content type).
 * Equality is identity, so the same item read twice gives two different stories.
 */
public class FeedStoryModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The feed item, as read from the feed; null for a story built without data. */
	private Map<String, Object> data;
	/** The id of the feed (its cache id) the story came from. */
	private String feedId;
	/** The story's kind where an app marks one, e.g. ConfigService.CHAR. */
	private String type;
	private int index;
	private String title;
	private String identifier;
	private String searchField1;
	private String searchField2;
	private String searchField3;
	private String searchField4;
	private String searchField5;
	private String listAction;
	private String gridThumbUrl;
	private String detailPicUrl;
	private String detailPicTitle;
	private String detailPicDescription;
	private String detailWebUrl;
	private String contentType;
	/** Keys that are template variables rather than item data; the template fill removes them from data. */
	private Map<String, Object> templateVariables = new CompactMap<String, Object>();

	public FeedStoryModel() {
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getSearchField1() {
		return searchField1;
	}

	public void setSearchField1(String searchField1) {
		this.searchField1 = searchField1;
	}

	public String getSearchField2() {
		return searchField2;
	}

	public void setSearchField2(String searchField2) {
		this.searchField2 = searchField2;
	}

	public String getSearchField3() {
		return searchField3;
	}

	public void setSearchField3(String searchField3) {
		this.searchField3 = searchField3;
	}

	public String getSearchField4() {
		return searchField4;
	}

	public void setSearchField4(String searchField4) {
		this.searchField4 = searchField4;
	}

	public String getSearchField5() {
		return searchField5;
	}

	public void setSearchField5(String searchField5) {
		this.searchField5 = searchField5;
	}

	public String getListAction() {
		return listAction;
	}

	public void setListAction(String listAction) {
		this.listAction = listAction;
	}

	public String getGridThumbUrl() {
		return gridThumbUrl;
	}

	public void setGridThumbUrl(String gridThumbUrl) {
		this.gridThumbUrl = gridThumbUrl;
	}

	public String getDetailPicUrl() {
		return detailPicUrl;
	}

	public void setDetailPicUrl(String detailPicUrl) {
		this.detailPicUrl = detailPicUrl;
	}

	public String getDetailPicTitle() {
		return detailPicTitle;
	}

	public void setDetailPicTitle(String detailPicTitle) {
		this.detailPicTitle = detailPicTitle;
	}

	public String getDetailPicDescription() {
		return detailPicDescription;
	}

	public void setDetailPicDescription(String detailPicDescription) {
		this.detailPicDescription = detailPicDescription;
	}

	public String getDetailWebUrl() {
		return detailWebUrl;
	}

	public void setDetailWebUrl(String detailWebUrl) {
		this.detailWebUrl = detailWebUrl;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** Never null. */
	public Map<String, Object> getTemplateVariables() {
		return templateVariables;
	}
}
