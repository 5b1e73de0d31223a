/*
 * Walks a plist-style XML resource with a pull parser and returns the text of every value element
 * in document order, dropping keys. It also builds a readable trace of keys, values and dictionary
 * nesting and logs it at verbose level.
 */
package com.velvira.framework.utils;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistParser {

    public ArrayList<String> getEventsFromAnXML(XmlResourceParser xpp)
            throws XmlPullParserException,
            IOException
    {

        ArrayList<String> values = new ArrayList<String>();
        StringBuffer stringBuffer = new StringBuffer();
        // inKey and inString mark which kind of tag the next TEXT event belongs to, and each is
        // cleared after one text, so only the first text inside a tag is taken.
        boolean inKey = false;
        boolean inString = false;
        boolean inMainDict = false;
        boolean inInnerDict = false;
        int arrayNum = 0;

        // Moves past the parser's starting event, so the loop begins on the event that follows it.
        xpp.next();    // look at the first key

        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String mainTag=xpp.getName();
                // Only two levels are tracked: a dict opened inside the main one sets inInnerDict,
                // and deeper dicts reuse that same flag.
                if(mainTag.equals("dict")){
                    if(!inMainDict){
                        inMainDict = true;
                        // arrayNum counts top-level dicts only, and its final value appears in the
                        // logged summary.
                        arrayNum++;
                        stringBuffer.append("\n--MAIN DICTIONARY STARTS HERE---Number := "+arrayNum+"\n");
                    }else{
                        stringBuffer.append("\n\n------------INNER DICTIONARY STARTS HERE----------\n");
                        inInnerDict = true;
                    }
                }else if(mainTag.equals("key")){
                    inKey = true;
                    inString = false;
                }else{
                    // Any tag other than dict or key, containers included, marks the next text as
                    // a value.
                    inString = true;
                    inKey = false;
                }
                // This is where new nodes will start
            } else if (eventType == XmlPullParser.END_TAG) {
                String mainTag=xpp.getName();
                if(mainTag.equals("dict")){
                    // A closing dict ends the main dictionary only when no inner one is open;
                    // otherwise it closes the inner one.
                    if(inMainDict == true && inInnerDict!=true){
                        stringBuffer.append("\n\n------------MAIN DICTIONARY ENDS HERE----------\n\n\n");
                        inMainDict = false;
                    }else{
                        stringBuffer.append("\n\n-----INNER DICTIONARY ENDS----------\n");
                        inInnerDict = false;
                    }
                }
            } else if (eventType == XmlPullParser.TEXT) {
                if(inKey==true){
                    stringBuffer.append("\nkey:="+xpp.getText());
                    inKey=false;
                }else if(inString == true){
                    stringBuffer.append("\nValue:="+xpp.getText());
                    // Only value texts are collected, so `<key>a</key><string>x</string>` adds
                    // just "x" to the result.
                    values.add(xpp.getText());
                    inString = false;
                }

            }
            eventType = xpp.next();
        }
        stringBuffer.append("\n--- End XML ---");
        stringBuffer.append("\n--- Total Number Of Dictionaries Are ---"+arrayNum);
        Log.v("XML",stringBuffer.toString());

        return values;
    }
}
