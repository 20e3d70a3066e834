/*
 * Holds one layer's strokes and texts, both starting as empty linked lists.
 */
package com.drarelix.xournal.lib;

import java.util.LinkedList;
import java.util.List;

public class Layer {
	public List<Stroke> strokes;
	public List<Text> texts;

	public Layer() {
		strokes = new LinkedList<Stroke>();
		texts = new LinkedList<Text>();
	}
}
