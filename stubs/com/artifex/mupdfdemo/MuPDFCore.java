/*
 * Stand-in for MuPDF's native MuPDFCore, which no registry here serves. It has only the members
 * that this app calls and hands the real work (opening, measuring and rendering pages) to PDFBox.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class MuPDFCore {
	private final PDDocument document;
	private final PDFRenderer renderer;

	/** Throws when the file can't be opened as a PDF. */
	public MuPDFCore(Context context, String path) throws IOException {
		document = Loader.loadPDF(new File(path));
		renderer = new PDFRenderer(document);
	}

	public int countPages() {
		return document.getNumberOfPages();
	}

	/** The page's size in PDF units. */
	public PointF getPageSize(int page) {
		PDRectangle box = document.getPage(page).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Renders the page scaled to pageW x pageH and writes the patch of it that starts at
	 * (patchX, patchY) and measures patchW x patchH into bm, from bm's top left corner.
	 */
	public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH) {
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(pageW, pageH, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, pageW, pageH);
		try {
			renderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			graphics.dispose();
		}
		int[] pixels = new int[patchW * patchH];
		image.getRGB(patchX, patchY, patchW, patchH, pixels, 0, patchW);
		bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
	}
}
