/*
 * Builds, writes and reads an in-memory notebook of pages stored as an XML document, where each
 * page has a background and layers of strokes and texts. A notebook comes from createFromPDF
 * (pdfCore must be set first), createEmptyXournal or loadFromFile, and each of these sets isAlive
 * and the state. loadFromFile runs a recursive-descent pull parser from readXournal down through
 * readPage, readBackground, readLayer, readStroke, readText and readCoordinates, with skip
 * discarding unknown elements. saveToFile writes the same element tree back. The color helpers
 * convert between Android color ints and names or #rrggbbaa strings, and PDF page numbers are
 * zero-based in memory but one-based in the file.
 */
package com.drarelix.xournal.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.util.Xml;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Xournal {

	/**
	 * Must be assigned before createFromPDF; readXournal clears it, and loadFromFile reopens it
	 * only when a PDF path is given.
	 */
	public MuPDFCore pdfCore;

	/**
	 * Receives the parsed pages when a loaded document's first page has a pdf background but
	 * loadFromFile got no PDF path, so the caller can locate and open the PDF.
	 */
	public interface OnLoadPDFListener {
		void onLoadPDF(List<Page> pages, Context context);
	}

	private enum XournalState {
		openedFromPDF, openedNew, openedFromXOJ
	}

	/**
	 * Named colors with no Color constant; stringFromColor matches them by value and
	 * colorFromString produces them for "orange" and "lightgreen".
	 */
	private static final int ORANGE = Color.rgb(0xff, 0xa5, 0x00);
	private static final int LGT_GREEN = Color.rgb(0x90, 0xee, 0x90);
	private XournalState state;

	private Context context;
	private OnLoadPDFListener mCallback;

	public String title;
	public String version;

	public List<Page> pages;
	/**
	 * Set true by each of the three builders once pages exist; isAlive() reports it.
	 */
	private boolean isAlive = false;

	/**
	 * Null namespace: namespace processing is turned off in the parser, so tags and attributes are
	 * matched by plain name.
	 */
	private static final String ns = null;
	// The first background's PDF domain and filename, carried to the later pages while reading.
	private String backgroundDomain;
	private String backgroundFilename;

	public Xournal(Context context, OnLoadPDFListener listener) {
		this.context = context;
		this.mCallback = listener;
	}

	/**
	 * With pdfCore null nothing happens: pages keeps its old value and isAlive is not set.
	 * Otherwise one page is made per PDF page, each with one empty layer and a "pdf" background
	 * pointing at page i.
	 */
	public void createFromPDF(String filename) {
		if (pdfCore != null){
			this.version = "1.0";
			int pageCount = pdfCore.countPages();
			this.title = filename;
			this.pages = new ArrayList<Page>();

			for (int i = 0; i < pageCount; i++) {
				Background b = new Background();
				b.type = "pdf";
				// Only the first background records domain and filename; readPage copies them onto
				// later pdf backgrounds when reading, so this shape survives a save and reload.
				if (i == 0) {
					b.domain = "absolute";
					b.filename = filename;
				}
				b.pageno = i;

				Layer l = new Layer();

				Page p = new Page();
				pdfCore.countPages();
				PointF pointF = pdfCore.getPageSize(i);
				Log.v("Xournal", pointF.toString());
				// Page size is half the reported PDF page size, e.g. 1224 by 1584 becomes 612 by
				// 792.
				p.width = pointF.x / 2.0F;
				p.height = pointF.y / 2.0F;
				p.layers.add(l);
				p.background = b;
				b.parentPage = p;
				p.parentXournal = this;
				this.pages.add(p);
			}
			this.isAlive = true;
			state = XournalState.openedFromPDF;
		}
	}

	/**
	 * Replaces any existing pages with a single 500 by 400 page on a plain white solid background
	 * with one empty layer.
	 */
	public void createEmptyXournal() {
		this.pages = new ArrayList<>();
		this.version = "1.0";
		this.title = "empty";

		Page p = new Page();
		p.parentXournal = this;
		p.width = 500f;
		p.height = 400f;

		Background b = new Background();
		b.type = "solid";
		b.color = Color.WHITE;
		b.style = "plain";
		p.background = b;
		b.parentPage = p;

		Layer l = new Layer();
		p.layers.add(l);
		this.pages.add(p);
		this.isAlive = true;
		state = XournalState.openedNew;
	}

	/**
	 * Serialises into a StringWriter first, then writes the whole string as bytes in the platform
	 * default charset; output is flushed and closed, so the caller cannot write to it afterwards.
	 */
	public void saveToFile(OutputStream output) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument(null, false);
		// Literal newlines are emitted as text nodes to put each element on its own line; the
		// reader passes over these text events.
		serializer.text("\n");
		serializer.startTag(ns, "xournal");
		{
			serializer.attribute(ns, "version", this.version);
			serializer.text("\n");
			serializer.startTag(ns, "title");
			{
				serializer.text(this.title);
			}
			serializer.endTag(ns, "title");
			serializer.text("\n");

			for (Page p : this.pages) {
				serializer.startTag(ns, "page");
				{
					serializer.attribute(ns, "width", Float.toString(p.width));
					serializer.attribute(ns, "height", Float.toString(p.height));
					serializer.text("\n");
					serializer.startTag(ns, "background");
					{
						serializer.attribute(ns, "type", p.background.type);
						// Each background type writes its own attributes: solid gets an optional
						// style and a color, pdf gets optional domain and filename plus a page
						// number, pixmap gets optional domain and filename, and any other type
						// writes only its type.
						if (p.background.type.equals("solid")) {
							if (p.background.style != null)
								serializer.attribute(ns, "style",
										p.background.style);
							serializer.attribute(ns, "color",
									stringFromColor(p.background.color));
						} else if (p.background.type.equals("pdf")) {
							if (p.background.domain != null)
								serializer.attribute(ns, "domain",
										p.background.domain);
							if (p.background.filename != null)
								serializer.attribute(ns, "filename",
										p.background.filename);
							// Stored zero-based and written one-based, so pageno 0 becomes "1";
							// readBackground subtracts one again.
							serializer.attribute(ns, "pageno",
									Integer.toString(p.background.pageno + 1));
						} else if (p.background.type.equals("pixmap")) {
							if (p.background.domain != null)
								serializer.attribute(ns, "domain",
										p.background.domain);
							if (p.background.filename != null)
								serializer.attribute(ns, "filename",
										p.background.filename);
						}
					}
					serializer.endTag(ns, "background");
					serializer.text("\n");

					for (Layer l : p.layers) {
						serializer.startTag(ns, "layer");
						{
							serializer.text("\n");

							// Strokes are written before texts in each layer, and the reader keeps
							// them in separate lists, so only the order within each kind survives
							// a round trip.
							for (Stroke s : l.strokes) {
								serializer.startTag(ns, "stroke");
								{
									serializer.attribute(ns, "tool", s.tool);
									serializer.attribute(ns, "color",
											stringFromColor(s.getColor()));
									StringBuilder sb = new StringBuilder();
									for (float f : s.widths) {
										// Locale.US forces a dot as the decimal separator, and
										// "%#.2f" gives two decimals, e.g. 1.5 becomes "1.50".
										sb.append(String.format(Locale.US, "%#.2f", f));
										sb.append(" ");
									}
									// Drops the trailing space after the last width, e.g. "1.50
									// 2.00 " becomes "1.50 2.00".
									sb.deleteCharAt(sb.length() - 1);

									serializer.attribute(ns, "width",
											sb.toString());
									// Coordinates go into the element text as x y pairs separated
									// by spaces and wrapped in newlines, e.g. "\n10.00 20.00 30.00
									// 40.00 \n" for two points.
									sb = new StringBuilder("\n");

									for (Point pt : s.coordinates) {
										sb.append(String.format(Locale.US, "%#.2f", pt.x));
										sb.append(" ");
										sb.append(String.format(Locale.US, "%#.2f", pt.y));
										sb.append(" ");
									}
									sb.append("\n");
									serializer.text(sb.toString());
								}
								serializer.endTag(ns, "stroke");
								serializer.text("\n");
							}

							for (Text t : l.texts) {
								serializer.startTag(ns, "text");
								{
									serializer.attribute(ns, "font", t.font);
									serializer.attribute(ns, "size",
											Float.toString(t.size));
									serializer.attribute(ns, "x",
											Float.toString(t.posX));
									serializer.attribute(ns, "y",
											Float.toString(t.posY));
									serializer.attribute(ns, "color",
											stringFromColor(t.getColor()));
									serializer.text(t.text);
								}
								serializer.endTag(ns, "text");
								serializer.text("\n");
							}
						}
						serializer.endTag(ns, "layer");
						serializer.text("\n");
					}
				}
				serializer.endTag(ns, "page");
				serializer.text("\n");
			}
		}
		serializer.endTag(ns, "xournal");
		serializer.text("\n");

		serializer.endDocument();

		String s = writer.toString();
		output.write(s.getBytes());
		output.flush();
		output.close();
	}

	/**
	 * Parses the whole document into pages and closes input even when parsing throws. Afterwards a
	 * null pdfPath hands pages to the listener if page one has a pdf background; a non-null path
	 * opens the PDF, and a failure there is only printed, leaving pdfCore null.
	 */
	public void loadFromFile(InputStream input, String pdfPath)
			throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(input, null);
			// Moves to the root start tag so the require check in readXournal can see it.
			parser.nextTag();
			this.readXournal(parser);
		} finally {
			input.close();
		}

		if (pdfPath == null) {
			if (this.pages.get(0).background.type.equals("pdf")) {
				mCallback.onLoadPDF(pages, context);
			}
		} else {
			try {
				pdfCore = new MuPDFCore(context,pdfPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.isAlive = true;
		state = XournalState.openedFromXOJ;
	}

	public boolean isAlive() {
		return this.isAlive;
	}

	public XournalState getState() {
		return this.state;
	}

	private void readXournal(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// Clears the PDF core and the carried-over background fields so values from an earlier
		// document do not leak into this one.
		pdfCore = null;
		backgroundDomain = null;
		backgroundFilename = null;
		parser.require(XmlPullParser.START_TAG, ns, "xournal");
		this.version = parser.getAttributeValue(ns, "version");
		this.pages = new ArrayList<Page>();
		// The loop ends at the first END_TAG at this level, which is the closing root tag, because
		// each child element is consumed whole by its reader or by skip.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("title")) {
				this.title = readTitle(parser);
			} else if (name.equals("page")) {
				this.pages.add(readPage(this, parser));
			} else {
				skip(parser);
			}
		}
	}

	private String readTitle(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "title");
		String title = "";
		// An element with no text leaves the title as the empty string.
		if (parser.next() == XmlPullParser.TEXT) {
			title = parser.getText();
		}
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, "title");
		return title;
	}

	private Page readPage(Xournal parentXournal, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "page");
		Page p = new Page();
		p.parentXournal = parentXournal;

		// Width and height are required; a missing attribute makes parseFloat throw.
		p.width = Float.parseFloat(parser.getAttributeValue(ns, "width"));
		p.height = Float.parseFloat(parser.getAttributeValue(ns, "height"));

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("background")) {
				p.background = readBackground(p, parser);
				// The first non-null domain and filename are remembered, and later pdf backgrounds
				// get those values in place of their own, because the file records them only once.
				if (backgroundDomain == null)
					backgroundDomain = p.background.domain;
				else if (p.background.type.equals("pdf"))
					p.background.domain = backgroundDomain; // xournal only
															// sets the domain
															// for the first
															// background tag
				if (backgroundFilename == null)
					backgroundFilename = p.background.filename;
				else if (p.background.type.equals("pdf"))
					p.background.filename = backgroundFilename; // see
																// comment
																// above.
			} else if (name.equals("layer")) {
				p.layers.add(readLayer(parser));
			} else {
				skip(parser);
			}
		}
		return p;
	}

	private Background readBackground(Page parentPage, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "background");

		Background bg = new Background();
		bg.parentPage = parentPage;
		bg.type = parser.getAttributeValue(ns, "type");

		if (bg.type.equals("solid")) {
			bg.color = colorFromString(parser.getAttributeValue(ns, "color"));
			bg.style = parser.getAttributeValue(ns, "style");
		} else if (bg.type.equals("pixmap")) {
			bg.domain = parser.getAttributeValue(ns, "domain");
			bg.filename = parser.getAttributeValue(ns, "filename");
		} else if (bg.type.equals("pdf")) {
			// File page numbers are one-based and stored zero-based, so "pageno" 3 becomes 2.
			bg.pageno = Integer.parseInt(parser.getAttributeValue(ns, "pageno")) - 1;
			bg.domain = parser.getAttributeValue(ns, "domain");
			bg.filename = parser.getAttributeValue(ns, "filename");
		}

		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, "background");
		return bg;
	}

	private Layer readLayer(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "layer");
		Layer l = new Layer();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("stroke")) {
				l.strokes.add(readStroke(parser));
			} else if (name.equals("text")) {
				l.texts.add(readText(parser));
			} else if (name.equals("image")) {

				// Image elements are consumed whole and dropped.
				skip(parser);// TODO implement images for Layer
			} else {
				skip(parser);
			}
		}

		return l;
	}

	private Stroke readStroke(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "stroke");

		Stroke s = new Stroke();

		s.tool = parser.getAttributeValue(ns, "tool"); // TODO: if this
														// value
														// is highlighter:
														// set
														// icon accordingly
		s.setColor(colorFromString(parser.getAttributeValue(ns, "color")));

		String widthString = parser.getAttributeValue(ns, "width");
		// The width attribute holds one or more space-separated numbers, and each becomes one
		// entry of widths; for example, "1.50 2.00" gives two entries.
		String[] widths = widthString.split(" ");
		Float[] list = new Float[widths.length];
		for (int i = 0; i < widths.length; i++) {
			list[i] = Float.valueOf(widths[i].trim());
		}
		s.widths = list;

		// readCoordinates consumes the text and moves to the closing tag, which the next line
		// checks.
		s.coordinates = readCoordinates(parser);

		parser.require(XmlPullParser.END_TAG, ns, "stroke");
		return s;
	}

	private Text readText(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "text");

		Text t = new Text();
		t.font = parser.getAttributeValue(ns, "font");
		t.size = Float.valueOf(parser.getAttributeValue(ns, "size"));
		t.posX = Float.valueOf(parser.getAttributeValue(ns, "x"));
		t.posY = Float.valueOf(parser.getAttributeValue(ns, "y"));
		t.setColor(colorFromString(parser.getAttributeValue(ns, "color")));

		parser.next();
		// Whitespace around the text content is removed before storing.
		t.text = parser.getText().trim(); // TODO: does Xournal really save
											// text with trimmed spacings?
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, "text");
		return t;
	}

	private Point[] readCoordinates(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		LinkedList<Point> list = new LinkedList<Point>();
		// The text is split on single spaces and read in x, y pairs; a leftover odd token, such as
		// the trailing newline after the last space, is ignored. parseFloat ignores surrounding
		// whitespace, so "\n10.00" reads as 10.0.
		if (parser.next() == XmlPullParser.TEXT) {
			String coordinatesString = parser.getText();
			String[] coordinates = coordinatesString.split(" ");
			for (int i = 0; i < coordinates.length - 1; i += 2) {
				Point p = new Point();
				coordinates[i].replaceAll("[ \\n]", "");
				coordinates[i + 1].replaceAll("[ \\n]", "");
				p.x = Float.parseFloat(coordinates[i]);
				p.y = Float.parseFloat(coordinates[i + 1]);
				list.add(p);
			}
			// Advances past the text to the closing stroke tag so the END_TAG check in readStroke
			// matches.
			parser.nextTag(); // otherwise, #text will cause troubles!
		}
		// Copies the linked list into an array of exact size; a stroke without text yields an
		// empty array.
		Point[] out = new Point[list.size()];
		int i = 0;
		for (Point p : list) {
			out[i] = p;
			i++;
		}
		return out;
	}

	/**
	 * Must be called on a START_TAG. It counts nesting depth so the matching end tag is consumed,
	 * e.g. <a><b/></a> goes 1, 2, 1, 0 and stops after </a>.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	private String stringFromColor(int col) {
		String s;
		// Only exact ARGB matches map to names; anything else, including a named color with a
		// different alpha, falls through to the hex form.
		switch (col) {
		case Color.BLACK:
			s = "black";
			break;
		case Color.BLUE:
			s = "blue";
			break;
		case Color.RED:
			s = "red";
			break;
		case Color.GREEN:
			s = "green";
			break;
		case Color.GRAY:
			s = "gray";
			break;
		case Color.CYAN:
			s = "lightblue"; // hard to say, maybe same as Xournal
			break;
		case Color.MAGENTA:
			s = "magenta";
			break;
		case Color.YELLOW:
			s = "yellow";
			break;
		case Color.WHITE:
			s = "white";
			break;
		default:
			if (col == LGT_GREEN) {
				s = "lightgreen";
				break;
			}
			if (col == ORANGE) {
				s = "orange"; // unknown, maybe same as in Xournal
				break;
			}
			// unknown. Has to be another color, use hex-string (#rrggbbaa) for
			// that:
			String red = String.format("%02x", Color.red(col));
			String green = String.format("%02x", Color.green(col));
			String blue = String.format("%02x", Color.blue(col));
			String alpha = String.format("%02x", Color.alpha(col));
			s = "#" + red + green + blue + alpha;
			break;
		}
		return s;
	}

	private int colorFromString(String col) {
		int color;
		if (col.startsWith("#")) { // Xournal stores #rrggbbaa, Android's
									// parser expects #aarrggbb: move the
									// alpha value to the front
			StringBuilder sb = new StringBuilder();
			sb.append("#");
			// E.g. "#ff000080" becomes "#80ff0000", which is red at half alpha; this expects
			// exactly eight hex digits after the hash.
			sb.append(col.substring(7));
			sb.append(col.substring(1, 7));
			String newColorString = sb.toString();
			color = Color.parseColor(newColorString);
		} else
			switch (col) { // col is a string here
			case "black":
				color = Color.BLACK;
				break;
			case "blue":
				color = Color.BLUE;
				break;
			case "red":
				color = Color.RED;
				break;
			case "green":
				color = Color.GREEN;
				break;
			case "gray":
				color = Color.GRAY;
				break;
			case "lightblue":
				color = Color.CYAN;
				break;
			case "lightgreen":
				color = LGT_GREEN;
				break;
			case "magenta":
				color = Color.MAGENTA;
				break;
			case "orange":
				color = ORANGE;
				break;
			case "yellow":
				color = Color.YELLOW;
				break;
			case "white":
				color = Color.WHITE;
				break;
			// "pink" reads as magenta, so it is written back as "magenta".
			case "pink":
				color = Color.MAGENTA;
				break;
			default: // Unknown color --> use android's color
						// parser
				color = Color.parseColor(col);
				break;
			}
		return color;
	}

}
