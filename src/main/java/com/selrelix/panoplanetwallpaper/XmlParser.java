/*
 * Reads a server XML listing into parallel string lists that feed the image browser's rows. The
 * constructor opens the URL and attaches a pull parser to its stream, and sets the ready flag only
 * if every step succeeds. parse then walks the events and, for each recognised section element,
 * hands the same parser to a sub-parser, which consumes events until its section or the document
 * ends. Three layouts are read: equirectangular image elements carrying attributes, pangeavr
 * portfolio entries that become folder links, and portfolio panorama entries that become pictures.
 * Failures in the top loop are reported to the handler as message 7.
 */
package com.selrelix.panoplanetwallpaper;

import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class for getting informations of the file xml
 */
public class XmlParser {

	URL url = null;
	URLConnection connection = null;
	InputStream is = null;
	XmlPullParser parser=null;
	Handler h;

	/**
	 * Set only after every constructor step has succeeded; while it is false, parse skips reading
	 * altogether.
	 */
	boolean ready=false;

	/**
	 * 
	 * @param source
	 * @param h
	 */
	public XmlParser(String source,Handler h){

		// Each step below returns at its first failure, so later fields stay null and ready stays
		// false.
		this.h=h;
		try {
			parser= XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e2) {
			Tools.print("Construct parser error");
			e2.printStackTrace();
			return;
		}

		try {
			url=new URL(source);
		} catch (Exception e1) {
			Tools.print("malformed url : "+source);
			e1.printStackTrace();
			return;
		}

		try {
			Tools.print("open connection");
			connection = url.openConnection();
			Tools.print("--ok");
		} catch (Exception e1) {
			Tools.print("connection error to : "+source);
			e1.printStackTrace();
			return;
		}
		
		try {
			Tools.print("get InputStream");
			is=connection.getInputStream();
			Tools.print("--ok");
		} catch (Exception e1) {
			Tools.print("getInputStream error");
			e1.printStackTrace();
			return;
		}

		try {
			Tools.print("set input");
			parser.setInput(is, null);
			Tools.print("--ok");
		} catch (Exception e1) {
			Tools.print("parser.setInput error");
			e1.printStackTrace();
			// The stream is already open at this point, so it is closed here. Because ready stays
			// false, parse never reaches it.
			try { is.close(); } catch (Exception e2) {}
			return;
		}



		ready=true;	
	}
	/**
	 * Parse the xml at his source
	 * @param linkNames
	 * @param names
	 * @param thumbs
	 * @param pres
	 * @param img
	 * @param link
	 */
	public void parse(ArrayList<String> linkNames, ArrayList<String> names, ArrayList<String> thumbs, ArrayList<String> pres, ArrayList<String> img, ArrayList<String> link){

		thumbs.clear();
		pres.clear();
		img.clear();
		link.clear();

		int eventReceived;
		String nodeName;

		if(ready){

			try {

				while (true) {

					// getName is null for text and other non-tag events, so only start and end
					// tags reach the name checks. A sub-parser is entered on a start tag and
					// consumes the events that follow.
					eventReceived = parser.next();
					if (eventReceived == XmlPullParser.END_DOCUMENT){
						return; //end of document
					}

					nodeName = parser.getName();
					if (nodeName == null){
						continue; //node empty
					}

					//document structure initalisation
					if (nodeName.equals("equirectangular")) {

						parseEquirectangular(linkNames, names, thumbs, pres, img, link);
					}

					else if (nodeName.equals("pangeavr")) {

						parsePangeaVr(linkNames, names, thumbs, pres, img, link);
					}
					else if (nodeName.equals("portfolio")) {

						parsePortfolioFolder(linkNames, names, thumbs, pres, img, link);
					}

				}

			} catch (Exception e) {

				e.printStackTrace();
				// Sub-parsers catch their own exceptions and return normally. So message 7, which
				// the adapter shows as an "Xml error" toast, comes only from failures in this
				// loop.
				h.sendEmptyMessage(7); //xml error msg
				return;
			} finally {
				// The stream is done with however the parse ends.
				try { is.close(); } catch (Exception e) {}
			}
		}
	}

	private void parseEquirectangular(ArrayList<String> linkNames, ArrayList<String> names, ArrayList<String> thumbs, ArrayList<String> pres, ArrayList<String> img, ArrayList<String> link){

		int i = 0;
		int eventReceived, nbAttr;
		String nodeName;

		try {

			while (true) {

				eventReceived = parser.next();
				if (eventReceived == XmlPullParser.END_DOCUMENT){
					return; //end of document
				}

				nodeName = parser.getName();
				if (nodeName == null){
					continue; //node empty
				}


				// An image start tag adds one entry each to names, img, pres and thumbs, so a
				// given index matches across all four. Missing attributes stay "": for <image
				// name="A" path="p.jpg"/> the lists get "A", "p.jpg", "" and "". The end tag of
				// that element reports -1 attributes, so it adds nothing.
				if (nodeName.equals("image")) {

					String thumb= "", preview= "", name= "", path=  ""; //init strings
					nbAttr = parser.getAttributeCount(); //gets attributes

					if (nbAttr > 0) {
						for (i = 0; i < nbAttr; i++) { //picture parser

							if (parser.getAttributeName(i).equals("name")) {
								name = parser.getAttributeValue(i);
							} 
							else if (parser.getAttributeName(i).equals("path")) {
								path = parser.getAttributeValue(i);
							} 
							else if (parser.getAttributeName(i).equals("thumb")) {
								thumb = parser.getAttributeValue(i);
							} 
							else if (parser.getAttributeName(i).equals("preview")) {
								preview = parser.getAttributeValue(i);
							}

						}

						//adding information to vectors
						names.add(name);
						img.add(path);
						pres.add(preview);
						thumbs.add(thumb);
						
					}
				}
				else if (nodeName.equals("link")) {
					nbAttr = parser.getAttributeCount();
					if (nbAttr > 0) { //if url has a value
						// Takes the first attribute's value whatever its name; only the link list
						// gets an entry.
						link.add(parser.getAttributeValue(0));
					}
				}
				else if (nodeName.equals("equirectangular")) {
					// parse has already consumed the start tag, so reaching this name means the
					// section's closing tag.
					return;
				}
				else
					continue;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsePangeaVr(ArrayList<String> linkNames, ArrayList<String> names, ArrayList<String> thumbs, ArrayList<String> pres, ArrayList<String> img, ArrayList<String> link){

		int eventReceived;
		String nodeName;
		Tools.print(">> parsePangeaVr");
		try {

			while (true) {

				eventReceived = parser.next();
				if (eventReceived == XmlPullParser.END_DOCUMENT){
					return; //fin du document
				}

				nodeName = parser.getName();
				if (nodeName == null){
					continue; //node vide
				}


				// Each portfolio start tag hands over to parsePortfolio, which consumes events up
				// to the matching end tag. This loop itself runs until the end of the document.
				if (nodeName.equals("portfolio")) {
					parsePortfolio(linkNames, names, thumbs, pres, img, link);
				}

				else
					continue;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsePortfolio(ArrayList<String> linkNames, ArrayList<String> names, ArrayList<String> thumbs, ArrayList<String> pres, ArrayList<String> img, ArrayList<String> link){

		int eventReceived;
		String nodeName;
		// A child that is absent or self-closing leaves its value as "".
		String linkName= "", portfolio= "", thumb=  ""; //init strings
		Tools.print(">> parsePortfolio");
		try {

			while (true) {

				eventReceived = parser.next();
				// The entry gathered so far is still added, so a portfolio cut off by the end of
				// the document yields one link.
				if (eventReceived == XmlPullParser.END_DOCUMENT){
					Tools.print(">> add link : "+linkName+" : "+portfolio);
					linkNames.add(linkName);
					link.add(portfolio);
					thumbs.add(thumb);
					return; //fin du document
				}

				nodeName = parser.getName();
				if (nodeName == null){
					continue; //node vide
				}

				// Each portfolio yields one link entry: its name, url and thumbnail go to
				// linkNames, link and thumbs. The thumbs list is the same one that receives
				// picture thumbnails.
				if (eventReceived == XmlPullParser.END_TAG && nodeName.equals("portfolio")) { 
					Tools.print(">> add link : "+linkName+" : "+portfolio);
					linkNames.add(linkName);
					link.add(portfolio);
					thumbs.add(thumb);
					return;
				}

				if(eventReceived == XmlPullParser.START_TAG){
					// isEmptyElementTag is only asked on start tags, where it is defined.
					if(parser.isEmptyElementTag()){
						continue;
					}
					else if (nodeName.equals("name")) {
						// The event after a child's start tag is read as its text:
						// <name>Alps</name> sets linkName to "Alps".
						parser.next();
						linkName=parser.getText();
					}
					else if (nodeName.equals("link")) {
						parser.next();
						portfolio=parser.getText();
					}
					else if (nodeName.equals("thumb")) {
						parser.next();
						thumb=parser.getText();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsePortfolioFolder(ArrayList<String> linkNames, ArrayList<String> names, ArrayList<String> thumbs, ArrayList<String> pres, ArrayList<String> img, ArrayList<String> link){

		int eventReceived;
		String nodeName;
		try {

			while (true) {

				eventReceived = parser.next();
				if (eventReceived == XmlPullParser.END_DOCUMENT){
					return; //fin du document
				}

				nodeName = parser.getName();
				if (nodeName == null){
					continue; //node vide
				}

				// Follows the same pattern as parsePangeaVr, with each panorama read by
				// parsePanorama.
				if (nodeName.equals("panorama")) {
					parsePanorama(linkNames, names, thumbs, pres, img, link);
				}
				else
					continue;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsePanorama(ArrayList<String> linkNames, ArrayList<String> names, ArrayList<String> thumbs, ArrayList<String> pres, ArrayList<String> img, ArrayList<String> link){

		int eventReceived;
		String nodeName;
		// This local url holds the panorama's link text and hides the url field within this
		// method.
		String title= "", url= "", thumb=  ""; //init strings
		try {

			while (true) {

				eventReceived = parser.next();
				if (eventReceived == XmlPullParser.END_DOCUMENT){
					names.add(title);
					img.add(url);
					thumbs.add(thumb);
					return; //fin du document
				}

				nodeName = parser.getName();
				if (nodeName == null){
					continue; //node vide
				}

				// For <panorama><title>A</title><link>u.jpg</link><thumb>t.jpg</thumb></panorama>,
				// names gets "A", img gets "u.jpg" and thumbs gets "t.jpg"; pres gets nothing.
				if (eventReceived == XmlPullParser.END_TAG && nodeName.equals("panorama")) { 
					names.add(title);
					img.add(url);
					thumbs.add(thumb);
					return;
				}

				if(eventReceived == XmlPullParser.START_TAG){

					if(parser.isEmptyElementTag()){
						continue;
					}
					else if (nodeName.equals("title")) {
						parser.next();
						title=parser.getText();
					}
					else if (nodeName.equals("link")) {
						parser.next();
						url=parser.getText();
					}
					else if (nodeName.equals("thumb")) {
						parser.next();
						thumb=parser.getText();
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
