/*
 * Carries a template's option settings as a serializable bean, grouping content, sharing, display,
 * list, detail view and authorization values plus a list of inception delimiter strings. Each
 * accessor pair only stores and returns its value; nothing is parsed, validated or cross-checked,
 * and most fields stay null until set. Two values get defaults: the constructor starts the
 * delimiter list empty, and getDetailType reports unknown for an unset detail view type.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLDetailViewType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Object model for template options records in the configuration data.
 */
public class SLTemplateOptionsModel implements Serializable {

	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	
	/**
	 * Nothing here checks the identifier for null, emptiness or uniqueness.
	 */
	private String identifier;
	
	// content options
	private String contentType;
	/**
	 * The five search fields and five search titles are independent slots; this class enforces no
	 * pairing between a field and the title with the same number.
	 */
	private String titleField;
	private String searchField1;
	private String searchField2;
	private String searchField3;
	private String searchField4;
	private String searchField5;
	private String searchTitle1;
	private String searchTitle2;
	private String searchTitle3;
	private String searchTitle4;
	private String searchTitle5;
	private String backgroundImage;
	private String backgroundColor;
	
	// sharing options
	private String shareThumbnail;
	/**
	 * Sharing texts and links are stored verbatim, with no length limit or substitution applied
	 * here.
	 */
	private String shareLink;
	private String shareTweet;
	private String shareEmailSubject;
	private String shareEmailBody;
	private String shareFacebookTitle;
	private String shareFacebookCaption;
	private String shareAndroidSubject;
	private String shareAndroidBody;
	
	// display options
	private Boolean disableList;
	/**
	 * These flags are nullable Booleans; unboxing an unset one in a condition such as if
	 * (getDisableDetail()) throws NullPointerException.
	 */
	private Boolean disableDetail;
		
	// list options
	private String listAction;
	private String gridThumbUrl;
	
	// detail view options
	private String detailPicUrl;
	private String detailPicTitle;
	private String detailPicDescription;
	private String detailWebUrl;
	private String detailHtml;
	/**
	 * Kept nullable; read it through getDetailType, which substitutes SLDetailViewType.unknown for
	 * null.
	 */
	private SLDetailViewType detailViewType;
	
	// auth options
	private String requiresAuth;
	/**
	 * requiresAuth is a String rather than a Boolean, and requiredRoles is a single string; no
	 * conversion into a flag or a role list happens in this class.
	 */
	private String requiredRoles;
	
	// Inception delimiters
	private ArrayList<String> inceptionDelimiters;
	
	
	
	// class constructor. Be sure to initialize all object references
	public SLTemplateOptionsModel() {
		// Starting with an empty list means a freshly built model returns a non-null list from
		// getInceptionDelimiters, so callers can add to it or iterate it without a null check.
		inceptionDelimiters = new ArrayList<>();
	}

	// getters & setters
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}

	public String getShareTweet() {
		return shareTweet;
	}

	public void setShareTweet(String shareTweet) {
		this.shareTweet = shareTweet;
	}

	public String getShareEmailSubject() {
		return shareEmailSubject;
	}

	public void setShareEmailSubject(String shareEmailSubject) {
		this.shareEmailSubject = shareEmailSubject;
	}

	public String getShareEmailBody() {
		return shareEmailBody;
	}

	public void setShareEmailBody(String shareEmailBody) {
		this.shareEmailBody = shareEmailBody;
	}

	public String getShareFacebookTitle() {
		return shareFacebookTitle;
	}

	public void setShareFacebookTitle(String shareFacebookTitle) {
		this.shareFacebookTitle = shareFacebookTitle;
	}

	public String getShareFacebookCaption() {
		return shareFacebookCaption;
	}

	public void setShareFacebookCaption(String shareFacebookCaption) {
		this.shareFacebookCaption = shareFacebookCaption;
	}

	public String getShareThumbnail() {
		return shareThumbnail;
	}

	public void setShareThumbnail(String shareThumbnail) {
		this.shareThumbnail = shareThumbnail;
	}

	public String getTitleField() {
		return titleField;
	}

	public void setTitleField(String titleField) {
		this.titleField = titleField;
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
	
	
	public String getSearchTitle1() {
		return searchTitle1;
	}

	public void setSearchTitle1(String searchTitle1) {
		this.searchTitle1 = searchTitle1;
	}
	
	public String getSearchTitle2() {
		return searchTitle2;
	}

	public void setSearchTitle2(String searchTitle2) {
		this.searchTitle2 = searchTitle2;
	}
	
	public String getSearchTitle3() {
		return searchTitle3;
	}

	public void setSearchTitle3(String searchTitle3) {
		this.searchTitle3 = searchTitle3;
	}
	
	public String getSearchTitle4() {
		return searchTitle4;
	}

	public void setSearchTitle4(String searchTitle4) {
		this.searchTitle4 = searchTitle4;
	}
	
	public String getSearchTitle5() {
		return searchTitle5;
	}

	public void setSearchTitle5(String searchTitle5) {
		this.searchTitle5 = searchTitle5;
	}
	

	/**
	 * A model whose detail view type was never set returns SLDetailViewType.unknown here rather
	 * than null; under JavaBeans naming this pair forms a property called detailType, not
	 * detailViewType.
	 */
	public SLDetailViewType getDetailType() {
		// always return 'unknown', if not set, to avoid NullPointerException
		return (detailViewType == null ? SLDetailViewType.unknown : detailViewType);
	}

	/**
	 * Storing null is allowed and makes getDetailType report unknown again.
	 */
	public void setDetailType(SLDetailViewType detailViewType) {
		this.detailViewType = detailViewType;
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

	public String getDetailHtml() {
		return detailHtml;
	}

	public void setDetailHtml(String detailHtml) {
		this.detailHtml = detailHtml;
	}
	
	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Boolean getDisableList() {
		return disableList;
	}

	public void setDisableList(Boolean disableList) {
		this.disableList = disableList;
	}

	public Boolean getDisableDetail() {
		return disableDetail;
	}

	public void setDisableDetail(Boolean disableDetail) {
		this.disableDetail = disableDetail;
	}

	public String getShareAndroidSubject() {
		return shareAndroidSubject;
	}

	public void setShareAndroidSubject(String shareAndroidSubject) {
		this.shareAndroidSubject = shareAndroidSubject;
	}

	public String getShareAndroidBody() {
		return shareAndroidBody;
	}

	public String getRequiresAuth() {
		return requiresAuth;
	}

	public void setRequiresAuth(String requiresAuth) {
		this.requiresAuth = requiresAuth;
	}

	public String getRequiredRoles() {
		return requiredRoles;
	}

	public void setRequiredRoles(String requiredRoles) {
		this.requiredRoles = requiredRoles;
	}

	public void setShareAndroidBody(String shareAndroidBody) {
		this.shareAndroidBody = shareAndroidBody;
	}

	/**
	 * Returns the live list rather than a copy, so adding or removing items through the result
	 * changes this model's delimiters directly.
	 */
	public ArrayList<String> getInceptionDelimiters() {
		return inceptionDelimiters;
	}

	/**
	 * Stores the given list reference as is; passing null replaces the constructor's empty list,
	 * after which getInceptionDelimiters returns null, and later changes to the passed list show
	 * through this model.
	 */
	public void setInceptionDelimiters(ArrayList<String> inceptionDelimiters) {
		this.inceptionDelimiters = inceptionDelimiters;
	}
	
}
