package com.velvira.tools.tmcconnectionmanager.utils;

import java.util.ArrayList;

public class TMCConnectionDefines {

	/**
	 * Bounds of the 4xx and 5xx status range, 400 through 599.
	 */
	public static final int HTTP_STATUS_4XX_MIN_CODE = 400;
	public static final int HTTP_STATUS_5XX_MAX_CODE = 599;
	
	public static final int EXECUTING_TASKS = 10;
	public static final int MAX_CORE_POOLSIZE = 30;

	/**
	 * Value is in milliseconds: 15 * 1000 = 15000.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 15 * 1000; // 15 sec

	public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HTTP_HEADER_ACCEPT = "Accept"; 

	public static enum TMCContentType {
		APPLICATION_JSON("application/json"), APPLICATION_XML("application/xml"), TEXT_PLAIN(
				"text/plain");

		/**
		 * Because enum can't be inherited to add new values, this array have
		 * to be used. You can add new values to this array before call to {@link TMCContentType.isString} 
		 */
		private static ArrayList<String> mTextContentArray;

		private final String mText;

		private TMCContentType(String text) {
			mText = text;
		}
		
		/**
		 * Method to check if a content type matches with the enums defined
		 * or an custom one added with use of {@link addTextContentType}.
		 * @param contentType
		 * @return true if is String, false otherwise
		 */
		public static boolean isString(TMCContentType contentType) {
			
			// The three built-in types always count as text, whatever the custom list holds.
			return contentType == APPLICATION_JSON || contentType == APPLICATION_XML ||
					contentType == TEXT_PLAIN || checkCustomValues(contentType);
		}
		
		private static boolean checkCustomValues(TMCContentType contentType){
			
			// With no custom values added yet, the list is null or empty and the loop is skipped.
			if(mTextContentArray != null && mTextContentArray.size() != 0){
				
				for(String contentStr : mTextContentArray)
					if(contentStr.equalsIgnoreCase(contentType.toString())) return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return mText;
		}
		
		/**
		 * Adds to one static list shared by every constant, so an entry added through any constant
		 * is seen by all of them.
		 */
		public void addTextContentType(String pContentTypeStr){
			if(mTextContentArray == null)
				mTextContentArray = new ArrayList<String>();
			mTextContentArray.add(pContentTypeStr);
		}
	}
	
	public static enum TMCRequestMethod {
		
		GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

		private final String mText;

		private TMCRequestMethod(String text) {
			mText = text;
		}

		@Override
		public String toString() {
			return mText;
		}
	}

	public static enum TMCConnectionErrors {
		ERROR_MALFORMED_URL, ERROR_REQUEST_SETUP, ERROR_EMPTY_RESPONSE, ERROR_CONNECTION, ERROR_IO, ERROR_WRONG_RESPONSE_CONTENT_TYPE
	}
	
	/**
	 * Standard Java Mac algorithm name.
	 */
	public static final String HASH_TYPE = "HmacSHA1";
}
