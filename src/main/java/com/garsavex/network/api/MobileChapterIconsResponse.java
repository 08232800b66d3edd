/*
 * Collects chapter-to-icon media pairs from every mobile_chapter element in the XML reply into a
 * list, kept in document order.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MobileChapterIconsResponse extends XMLResponse {

	public static final String ELEMENT_MOBILE_CHAPTER = "mobile_chapter"; 
	public static final String ATTRIBUTE_CHAPTER_ID = "chapter_id";
	public static final String ATTRIBUTE_ICON_MEDIA_ID = "icon_media_id";
	
	private List<MobileChapterIcon> mobileChapterIcons = new ArrayList<MobileChapterIcon>(); 

	protected MobileChapterIconsResponse(Request pRequest, HttpResponse response,
			Exception e) {
		super(pRequest, response, e);
	}

	@Override
	protected SAXContentHandler getContentHandler() {
		return new  SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName,
					String qName, Attributes a) throws SAXException {
				
		       if (ELEMENT_MOBILE_CHAPTER.equals(localName)){
		    	   // Both attributes are parsed with 0 as parseInt's second argument. Each element
		    	   // adds one entry, so a repeated chapter is kept as separate entries.
		    	   int chapterId = parseInt(a.getValue(ATTRIBUTE_CHAPTER_ID),0);
		    	   int iconMediaId = parseInt(a.getValue(ATTRIBUTE_ICON_MEDIA_ID),0);
		    	   mobileChapterIcons.add(new MobileChapterIcon(chapterId, iconMediaId));	   
		       }
			}
		};
	}

	/**
	 * Returns the list itself, not a copy. It is empty before parsing, or when no mobile_chapter
	 * element appears.
	 */
	public List<MobileChapterIcon> getMobileChapterIcons (){
		return mobileChapterIcons;
	}
	
	/**
	 * A non-static inner class, so each icon keeps a reference to its enclosing response and can
	 * only be created through one.
	 */
	public class MobileChapterIcon {
		private int chapterId;
		private int mediaId;
		
		public MobileChapterIcon(int pChapterId, int pMediaId){
			this.chapterId = pChapterId;
			this.mediaId = pMediaId;
		}
		
		public int getChapterId(){
			return chapterId;
		}
		
		public int getMediaId(){
			return mediaId;
		}
	}
}
