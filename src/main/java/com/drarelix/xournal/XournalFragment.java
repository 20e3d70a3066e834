/*
 * Ties one Xournal document to a page-list fragment, a page-editing fragment and a PageAdapter,
 * and answers the activity's callbacks for PDFs, notebooks, pages, mode and colour. Each loading
 * callback changes the document's pages, points the edit view's p at the chosen page, gives the
 * adapter the current index, then clears the list's drawing cache and redraws the editor. init
 * must run first: every callback except isXOJReady and getAdapter dereferences the fields it sets.
 */
package com.drarelix.xournal;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.drarelix.xournal.lib.Layer;
import com.drarelix.xournal.lib.Page;
import com.drarelix.xournal.lib.Xournal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class XournalFragment extends Fragment implements
		MainActivity.OnPDFListener,
		MainActivity.OnPageSwitchListener,
		MainActivity.OnXOJListener,
		MainActivity.OnModeSwitchListener {

	private Xournal xournal;
	private PageAdapter pageAdapter;
	private PageListFragment pageListViewFragment;
	private PageFragment editPageViewFragment;

	/**
	 * Opens the PDF, rebuilds the pages from it under the file name without its directory, and
	 * shows pageIndex. Any exception is only printed, so a failure midway leaves the views
	 * unrefreshed.
	 */
	@Override
	public void onPDFAnnotate(Context context, String path, int pageIndex) {
		try {
			xournal.pdfCore = new MuPDFCore(context, path);

			File f = new File(path);

			xournal.createFromPDF(f.getName());
			pageAdapter.notifyDataSetChanged();

			editPageViewFragment.editPageView.p = xournal.pages.get(pageIndex);
			pageAdapter.setPage(pageIndex);

			pageListViewFragment.recyclerView.destroyDrawingCache();
			editPageViewFragment.editPageView.resetScrollAndScale();
			editPageViewFragment.editPageView.invalidate();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps in a new PDF core and shows page 0 without rebuilding the pages; pdf backgrounds read
	 * the core from their parent Xournal on their next draw.
	 */
	@Override
	public void onPDFLoad(Context context, String path) {
		try {
			xournal.pdfCore = new MuPDFCore(context, path);

			editPageViewFragment.editPageView.p = xournal.pages.get(0);
			pageAdapter.setPage(0);
			pageAdapter.notifyDataSetChanged();

			pageListViewFragment.recyclerView.destroyDrawingCache();
			editPageViewFragment.editPageView.resetScrollAndScale();
			editPageViewFragment.editPageView.invalidate();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onXOJCreateEmpty() {
		xournal.createEmptyXournal();

		pageAdapter.notifyDataSetChanged();

		editPageViewFragment.editPageView.p = xournal.pages.get(0);
		pageAdapter.setPage(0);

		editPageViewFragment.editPageView.invalidate();

		pageListViewFragment.recyclerView.destroyDrawingCache();
		editPageViewFragment.editPageView.resetScrollAndScale();
		editPageViewFragment.editPageView.invalidate();
	}

	/**
	 * Reads a gzip-compressed notebook. File, I/O and XML parse errors are only printed; any other
	 * exception propagates to the caller.
	 */
	@Override
	public void onXOJLoad(String xojPath,String pdfPath,int pageIndex) {
		try {
			xournal.loadFromFile(new GZIPInputStream(
					new FileInputStream(new File(xojPath))), pdfPath);

			pageAdapter.notifyDataSetChanged();

			editPageViewFragment.editPageView.p = xournal.pages.get(pageIndex);
			pageAdapter.setPage(pageIndex);

			pageListViewFragment.recyclerView.destroyDrawingCache();
			editPageViewFragment.editPageView.resetScrollAndScale();
			editPageViewFragment.editPageView.invalidate();

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
		}
	}

	@Override
	public void onXOJSave(String path) {
		// Writes gzip, which matches what onXOJLoad reads; nothing is written unless the document
		// reports itself alive.
		if (xournal.isAlive()) {
			try {
				xournal.saveToFile(new GZIPOutputStream(
						new FileOutputStream(new File(path))));
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}
	}

	/**
	 * The activity is cast to Xournal.OnLoadPDFListener while the Xournal is being built. The cast
	 * runs before any assignment, so if it fails the exception is printed and none of the four
	 * fields is set.
	 */
	public void init(PageAdapter adapter, PageListFragment listFragment,
			PageFragment editFragment, final Activity activity) {
		try {

			xournal = new Xournal(activity, (Xournal.OnLoadPDFListener) activity);
			pageListViewFragment = listFragment;
			editPageViewFragment = editFragment;
			pageAdapter = adapter;
			pageAdapter.setXournal(xournal);

		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}

	@Override
	public void switchMode(EditPageView.State newState) {
		editPageViewFragment.editPageView.switchMode(newState);
	}

	@Override
	public boolean isXOJReady() {
		return (xournal == null) ? false : xournal.isAlive();
	}

	public int getColor() {
		return editPageViewFragment.editPageView.getColor();
	}

	public RecyclerView.Adapter getAdapter() {
		return pageAdapter;
	}

	@Override
	public void switchColor(int c) {
		editPageViewFragment.editPageView.switchColor(c);
	}

	/**
	 * Clamps pageIndex + increment into the page range and returns the page shown: with 4 pages,
	 * (3, +1) gives 4, which is clamped to 3, and (0, -1) gives 0. Expects at least one page.
	 */
	@Override
	public int setPage(int pageIndex, int increment) {
		int pos = pageIndex + increment;

		if (pos < 0) {
			pos = 0;
		} else if (pos >= xournal.pages.size()) {
			pos = xournal.pages.size() - 1;
		}

		editPageViewFragment.editPageView.p = xournal.pages.get(pos);

		pageListViewFragment.recyclerView.smoothScrollToPosition(pos);
		pageAdapter.notifyDataSetChanged();
		pageAdapter.setPage(pos);

		editPageViewFragment.editPageView.resetScrollAndScale();
		editPageViewFragment.editPageView.invalidate();
		return pos;
	}

	/**
	 * Inserts a blank page after pageIndex with one empty layer, the same size, and a background
	 * copy bound to the new page. Only the adapter is notified; the editor keeps showing its
	 * current page.
	 */
	public void addPageAfter(int pageIndex){
		Page currentPage = xournal.pages.get(pageIndex);
		Page newPage = new Page();
		//add layer
		newPage.layers.add(new Layer());
		//copy width
		newPage.width = currentPage.width;
		//copy height
		newPage.height = currentPage.height;
		//set parent
		newPage.parentXournal = xournal;
		//copy background
		newPage.background = currentPage.background.getCopy(newPage);

		xournal.pages.add(pageIndex + 1, newPage);

		pageAdapter.notifyDataSetChanged();
	}
}
