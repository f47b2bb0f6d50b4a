/*
 * Result of an image-tag request: help text, upload terms, a limit on how many tags an upload may
 * use, and the parent tag list. Unlike several other results in this package, it does not extend
 * DefaultResponse.
 */
package com.selnebex.SMSAddict.entities.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImageTagListResult{

	String helpText;
	
	String uploadTerms;
	
	/**
	 * The JSON key starts with a capital letter, so it differs from the field name.
	 */
	@SerializedName("UploadTagsLimit")  
	int uploadTagsLimit;
	
    /**
     * The key contains a space, so it cannot be a Java identifier and needs this annotation.
     */
    @SerializedName("Parent Tags")
    List<ParentImageTag> tagsList;

	public List<ParentImageTag> getTagsList() {
		return tagsList;
	}

	public void setTagsList(List<ParentImageTag> tagsList) {
		this.tagsList = tagsList;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}
	
	public int getUploadTagsLimit() {
		return uploadTagsLimit;
	}

	public void setUploadTagsLimit(int uploadTagsLimit) {
		this.uploadTagsLimit = uploadTagsLimit;
	}

	public String getUploadTerms() {
		return uploadTerms;
	}

	public void setUploadTerms(String uploadTerms) {
		this.uploadTerms = uploadTerms;
	}

}
