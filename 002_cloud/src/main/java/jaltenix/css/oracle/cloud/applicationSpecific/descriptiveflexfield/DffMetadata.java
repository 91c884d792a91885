/*
 * Holds a flexfield's context prompt, its global and context segment counts, and a map from string
 * keys to string arrays; the map is created empty and handed out by reference, so callers fill it
 * directly.
 */
package jaltenix.css.oracle.cloud.applicationSpecific.descriptiveflexfield;

import java.util.HashMap;
import java.util.Map;

public class DffMetadata {
	
	private String mContextPrompt;
	private int mNumGlobalSegments;
	private int mNumContextSegments;
	private Map<String,String[]> segmentMap;

	
	public DffMetadata() {
		segmentMap = new HashMap<String,String[]>();
	}
	
	public String getContextPrompt() {
		return mContextPrompt;
	}
	public void setContextPrompt(String pContextPrompt) {
		this.mContextPrompt = pContextPrompt;
	}
	public int getNumGlobalSegments() {
		return mNumGlobalSegments;
	}
	public void setNumGlobalSegments(int pNumGlobalSegments) {
		this.mNumGlobalSegments = pNumGlobalSegments;
	}
	public int getNumContextSegments() {
		return mNumContextSegments;
	}
	public void setNumContextSegments(int pNumContextSegments) {
		this.mNumContextSegments = pNumContextSegments;
	}

	/**
	 * Returns the live map, so changes made by callers are kept in this object.
	 */
	public Map<String, String[]> getSegmentMap() {
		return segmentMap;
	}

}
