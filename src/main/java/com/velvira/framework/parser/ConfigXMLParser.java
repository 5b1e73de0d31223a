package com.velvira.framework.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Standardized Parser class for managing XML parsed configuration files
 */
public class ConfigXMLParser extends DefaultHandler {
	/** Buffer for current elements value */
	protected StringBuffer mCurrentElementValue = null;
	
	/** Context of application **/
	protected final Context mContext;
	/** Editor for shared preference **/
	protected SharedPreferences.Editor mPreferencesEditor;
	
	/**
	 * Creates a new parser for the given XML stream.
	 * Parses it and stores the result into the default shared preferences.
	 * 
	 * @param xmlInputStream - Opened InputStream to DataSet XML
	 */
	public ConfigXMLParser(InputStream xmlInputStream, Context aContext) throws SAXException, IOException, ParserConfigurationException {
		// All values a subclass puts into mPreferencesEditor stay pending until commit runs after
		// a complete parse. If parse throws, commit is skipped and nothing from this parse is
		// stored.
		mContext = aContext;
		
		// Initialize Preferences editor
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferencesEditor = settings.edit();
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		// Parsing runs synchronously inside the constructor. Subclass handlers can rely only on
		// fields set before this point, not on the subclass's own field initializers or
		// constructor body.
		saxParser.parse(xmlInputStream, this);
		
		// Fully parsed, store the preferences
		mPreferencesEditor.commit();
	}

	/**
	 * Alternativ Class Method to work directly with Strings
	 * 
	 * @param xmlString
	 */
	public ConfigXMLParser(String xmlString, Context aContext) throws SAXException, IOException, ParserConfigurationException {
		mContext = aContext;
		
		// Initialize Preferences editor
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferencesEditor = settings.edit();
		
		// The StringReader already supplies characters, so SAX uses the encoding below only for
		// byte streams. It does not change how xmlString is read.
		InputSource source = new InputSource(new StringReader(xmlString));
		source.setEncoding("UTF-8");
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(source, this);
		
		// Fully parsed, store the preferences
		mPreferencesEditor.commit();
	}

	/**
	 * Method to save the settings: @mPreferencesEditor.commit() right now.
	 */
	public void savePreferences() {
		// Store preferences
		mPreferencesEditor.commit();
	}	
	
	/*
	 *	--------------------------------------------------------
	 *					SAX2 EVENT HANDLER OVERRIDES
	 *  --------------------------------------------------------
	 */
	/**
	 * Overriding the {@link DefaultHandler#startElement} method in order to retrieve the element values
	 * staring an Element (<element>)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {		

	}

	/**
	 * Overriding the {@link DefaultHandler#endElement} method in order to retrieve the element values
	 * ending an Element (</element>)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
	}

	/**
	 * Overriding the {@link DefaultHandler#characters} method in order to retrieve the element value in order to store into class property.
	 * Element itself is stored in @endElement.
	 * Please note: Method is called for every element value (= if you have "<entry><value1>0</value1><value2>1</value2></entry>", this method is called twice). In order to avoid this issue, a buffer StringBuffer is used here.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// "characters" may be invoked several times per element. So need to build element value using a buffer (@mCurrentElementValue).
		if( mCurrentElementValue == null ) {
			// Created lazily on the first text chunk. This class never clears it, so text of
			// successive elements accumulates unless a subclass resets it to null.
			mCurrentElementValue = new StringBuffer();
			mCurrentElementValue.append("");
		}
		
		// Copies exactly ch[start] to ch[start+length-1]. The parser may reuse ch after this
		// returns, so the array itself cannot be kept.
		for( int i=0; i<length; i++ ) {
			mCurrentElementValue.append(ch[start+i]);
		}
	}
}
