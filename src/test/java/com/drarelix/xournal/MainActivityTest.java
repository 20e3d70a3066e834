/*
 * Drives MainActivity from the outside, as a user would on a 360x640 dp xhdpi screen. Each test
 * starts it through start, acts through the toolbar menu, the mode spinner, dialogs, file-picker
 * results and synthetic finger touches, then checks both the document model reached through the
 * page view (pages, layers, strokes, texts) and the pixels of the drawn window. The helpers share
 * the controller, activity and time fields, so a test that rebuilds or recreates the activity must
 * reassign activity before calling them. Every action ends with draw, which runs the main looper's
 * pending work and lays the window out, so checks see the settled state. Input files are written
 * into the temporary folder as gzipped XOJ XML or as PDFBox documents whose pages are filled red.
 */
package com.drarelix.xournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.drarelix.xournal.lib.Layer;
import com.drarelix.xournal.lib.Page;
import com.drarelix.xournal.lib.Point;
import com.drarelix.xournal.lib.Stroke;
import com.drarelix.xournal.lib.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, each through MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the inputs that pdf
     * and xoj write never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced by start and by tests that rebuild the activity; pick and the lifecycle checks
     * drive pause, resume and recreation through it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Every helper reads this field, so it has to be reset with controller.get() after recreate or
     * a rebuild, or the helpers would act on the destroyed activity.
     */
    private MainActivity activity;
    /**
     * Event time in milliseconds for touch, raised by 20 on each event so each event is later than
     * the one before; tests add 100 to keep two taps inside one double tap, or 1000 to make a
     * later drag a separate gesture.
     */
    private long time = 1000;

    /**
     * One 500x400 white plain page with an empty layer, in XOJ markup; tests concatenate copies
     * and change single words with replace to vary background colour and style.
     */
    private static final String SOLID = "<page width=\"500\" height=\"400\"><background type=\"solid\" color=\"white\" style=\"plain\"/><layer/></page>\n";

    /**
     * With no file a MAIN intent starts the app; with a file a VIEW intent carries its file: URI,
     * as another app's open request would.
     */
    private void start(File file) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (file != null) {
            // Another app hands the file in, and the manifest's filters must take it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
            // Exactly one match is required, so the app resolves this file type through a single
            // activity.
            assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).size());
        }
        // setup() takes the activity through create, start and resume and makes its window
        // visible, which pageViewAt and touch need for real positions.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Drawing once runs the posted fragment and layout work, so the first check already sees
        // the page shown.
        draw();
    }

    private Bitmap draw() {
        // Shares Start's drawing, so tests see exactly the screen that the start command writes
        // out.
        return Start.draw(activity);
    }

    /** Where the page view's top left corner is in the window. */
    private int[] pageViewAt() {
        int[] at = new int[2];
        pageView().getLocationInWindow(at);
        return at;
    }

    /** The screen's pixel at (x, y) of the page view. */
    private int pixel(int x, int y) {
        // Window coordinates are the page view's origin plus (x, y); the bitmap is drawn afresh on
        // each call, and an offset outside the window makes getPixel throw.
        int[] at = pageViewAt();
        return draw().getPixel(at[0] + x, at[1] + y);
    }

    private EditPageView pageView() {
        // Goes through PageFragment's editPageView field, which gives tests the shown page and the
        // view's myScale, scaleFactor, posX, posY and intermediateStroke.
        return ((PageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pageFragment)).editPageView;
    }

    private Page page() {
        return pageView().p;
    }

    private List<Page> pages() {
        // The document is the one owning the page currently shown, so after a load or a new
        // document this list is the new one.
        return page().parentXournal.pages;
    }

    private RecyclerView pageList() {
        return ((PageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pageListFragment)).recyclerView;
    }

    private int cardColor(int position) {
        // A view holder exists only for positions the RecyclerView has laid out, so this is read
        // right after a draw; tests take 0xFF00FFFF as the selected card and 0xFFFFFFFF as the
        // others.
        CardView card = (CardView) pageList().findViewHolderForAdapterPosition(position).itemView;
        return card.getCardBackgroundColor().getDefaultColor();
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        // performIdentifierAction is false when no item takes the id, so a renamed or missing menu
        // entry fails here instead of doing nothing.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        draw();
    }

    /**
     * The tests use positions 0 hand, 1 pen, 2 highlighter and 3 eraser, the order that
     * startsOnOneBlankPage and the stroke tests check.
     */
    private void mode(int position) {
        ((Spinner) activity.findViewById(R.id.modeSpinner)).setSelection(position);
        draw();
    }

    private AlertDialog dialog() {
        // Robolectric keeps the last dialog shown even after it is dismissed, so an action that
        // shows no new dialog leaves this returning the old one;
        // shareAsksANameSavesAndSendsTheFile relies on that.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok() {
        // The positive button runs the dialog's OK handler, such as SaveNameGetter's.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        draw();
    }

    private void choose(int which) {
        // Open shows a list whose items the tests use as 0 new document, 1 PDF to annotate and 2
        // XOJ file.
        menu(R.id.open);
        shadowOf(dialog()).clickOnItem(which);
        draw();
    }

    /** Answers the app's last file request with file, as a picker does; gives its request code. */
    private int pick(File file) {
        // Takes the request off Robolectric's queue, so each pick consumes the request that the
        // last choose or dialog started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The result is delivered between pause and resume, the order a device uses when a picker
        // activity returns.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
        draw();
        // Returned so a test can check which loader asked, such as XOJ_REQUEST or PDF_REQUEST.
        return request.requestCode;
    }

    /** Sends one touch event with a pointer at each (x, y) of the page view. */
    private void touch(int action, float... xy) {
        // Pairs in xy become pointers 0, 1, ... in order; touch(ACTION_MOVE, 200, 200, 300, 200)
        // moves two fingers, the first at (200,200) and the second at (300,200), both offset by
        // the view's window position.
        int[] at = pageViewAt();
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 20;
        // Pointer actions need the pointer index in the action's index bits, which callers add
        // themselves, as handPansZoomsAndResets does for its second finger.
        MotionEvent event = MotionEvent.obtain(1000, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Dispatching through the activity sends the event down the window's view hierarchy, so
        // whichever view lies under the point receives it.
        activity.dispatchTouchEvent(event);
    }

    /** A finger put down at the first point, moved through the middle ones and lifted at the last. */
    private void drag(float... xy) {
        // Needs at least two points; drag(50, 200, 150, 200) is a down at (50,200) and an up at
        // (150,200) with no move, and with three points the middle one is the single move.
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length - 2; i += 2) {
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        draw();
    }

    private List<Stroke> strokes() {
        // Only the first layer, which is where the pen, highlighter and eraser tests expect their
        // strokes.
        return page().layers.get(0).strokes;
    }

    private File pdf(String name, float... sizes) throws IOException {
        // sizes holds width and height pairs in PDF units, one page each: pdf("paper.pdf", 400,
        // 300, 300, 400) makes a landscape page and then a portrait one.
        File file = new File(tmp.getRoot(), name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < sizes.length; i += 2) {
                PDPage page = new PDPage(new PDRectangle(sizes[i], sizes[i + 1]));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Every page is filled red from corner to corner, so any pixel of a rendered
                    // PDF page reads Color.RED.
                    content.setNonStrokingColor(1f, 0f, 0f);
                    content.addRect(0, 0, sizes[i], sizes[i + 1]);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    private File xoj(String name, String pages) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // The XML is gzipped UTF-8 with the xournal header and a title, and pages goes in
        // unchanged, so callers pass complete page elements.
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8")) {
            out.write("<?xml version=\"1.0\" standalone=\"no\"?>\n<xournal version=\"0.4.8\">\n<title>notes</title>\n"
                    + pages + "</xournal>\n");
        }
        return file;
    }

    private File saved(String name) {
        // The folder the tests check for saved documents after share, back and recreation.
        return new File(activity.getExternalFilesDir("data"), "xournals/" + name);
    }

    private String savedName() {
        // The name dialog's view is its EditText, so this reads the name it currently shows.
        return ((EditText) shadowOf(dialog()).getView()).getText().toString();
    }

    /** Everything a page keeps, as text, with points to the two decimals that a file keeps. */
    private static String describe(Page p) {
        // Size, every background field, then per layer each stroke's tool, colour, widths and
        // points and each text's font, size, position, colour and content, so two pages describe
        // the same only if all of these match.
        StringBuilder s = new StringBuilder(p.width + "x" + p.height + " " + p.background.type + " "
                + p.background.style + " " + Integer.toHexString(p.background.color) + " " + p.background.domain
                + " " + p.background.filename + " " + p.background.pageno);
        for (Layer l : p.layers) {
            s.append("\nlayer");
            for (Stroke st : l.strokes) {
                s.append("\n").append(st.tool).append(" ").append(Integer.toHexString(st.getColor()))
                        .append(" ").append(Arrays.toString(st.widths));
                for (Point point : st.coordinates) {
                    // Locale.US keeps the decimal separator a point whatever the default locale,
                    // so the strings compare alike on any machine.
                    s.append(String.format(Locale.US, " %.2f|%.2f", point.x, point.y));
                }
            }
            for (Text t : l.texts) {
                s.append("\n").append(t.font).append(" ").append(t.size).append(" ").append(t.posX).append(" ")
                        .append(t.posY).append(" ").append(Integer.toHexString(t.getColor())).append(" ").append(t.text);
            }
        }
        return s.toString();
    }

    @Test
    public void startsOnOneBlankPage() {
        start(null);
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertEquals(7, toolbar.getMenu().size());
        Spinner spinner = activity.findViewById(R.id.modeSpinner);
        assertEquals(4, spinner.getCount());
        assertEquals("Hand", spinner.getSelectedItem().toString());
        assertEquals(1, pageList().getAdapter().getItemCount());
        assertEquals(0xFF00FFFF, cardColor(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editingFragment).getVisibility());
        assertEquals(1, pages().size());
        assertEquals(500f, page().width, 0);
        assertEquals(400f, page().height, 0);
        assertTrue(page().layers.get(0).strokes.isEmpty());
        assertEquals(Color.WHITE, pixel(250, 200));
    }

    @Test
    public void chooserOffersANewDocumentAPdfOrAXoj() {
        start(null);
        // A second page first, so the check after item 0 shows that a new document replaces the
        // whole document and returns to one page.
        menu(R.id.new_page);
        menu(R.id.open);
        assertEquals(activity.getString(R.string.xournal_loader), shadowOf(dialog()).getTitle().toString());
        assertEquals(3, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        draw();
        assertEquals(1, pages().size());
        choose(1);
        // choose(1) and choose(2) only start the picker; the request is read here and left
        // unanswered.
        assertEquals(XOJLoader.ANNOTATE_PDF, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        choose(2);
        assertEquals(XOJLoader.XOJ_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void opensAPickedXojAndRefusesOtherFiles() throws IOException {
        // Two pages: SOLID, then a 300x200 ruled page whose first of two layers holds a red pen
        // stroke and a blue 60-unit "hello" at (5,6).
        File notes = xoj("notes.xoj", SOLID + "<page width=\"300\" height=\"200\">"
                + "<background type=\"solid\" color=\"white\" style=\"ruled\"/><layer>"
                + "<stroke tool=\"pen\" color=\"red\" width=\"2.00\">10 10 20 20</stroke>"
                + "<text font=\"Sans\" size=\"60\" x=\"5\" y=\"6\" color=\"blue\">hello</text></layer><layer/></page>\n");
        // Another app's file is open first; the picked one replaces it, also when the system
        // restarts the app with its first intent.
        File first = xoj("first.xoj", SOLID);
        start(first);
        choose(2);
        assertEquals(XOJLoader.XOJ_REQUEST, pick(notes));
        Bundle state = new Bundle();
        // Saving the state, destroying, then building again from first.xoj's VIEW intent with that
        // state is how the system restarts the app; the checks after it expect the picked two-page
        // document, not first.xoj's single page.
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(first))).setup(state);
        activity = controller.get();
        draw();
        assertEquals(2, pages().size());
        // The restart keeps the first page as the one shown.
        assertSame(pages().get(0), page());
        assertEquals(2, pageList().getAdapter().getItemCount());
        Layer layer = pages().get(1).layers.get(0);
        assertEquals(2, pages().get(1).layers.size());
        assertEquals(Color.RED, layer.strokes.get(0).getColor());
        assertEquals("hello", layer.texts.get(0).text);
        // The text is drawn at its size: the h's stem reaches 30 of its 60 units down.
        menu(R.id.next);
        float scale = pageView().myScale;
        // With scale s the pixel read is (round(5s + 2), round(36s)): 2 pixels right of the text's
        // x of 5, and 30 units below its y of 6.
        assertEquals(Color.BLUE, pixel(Math.round(5 * scale + 2), Math.round(36 * scale)));

        choose(2);
        // notes.txt is never written, so the picked path names no file; the toast and the
        // unchanged page count show a failed load keeps the open document.
        pick(new File(tmp.getRoot(), "notes.txt"));
        assertEquals(activity.getString(R.string.invalid_xournal), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages().size());
    }

    @Test
    public void annotatesAPickedPdfAndRefusesOtherFiles() throws IOException {
        // Page 0 is 400x300 and page 1 is 300x400, both red.
        File paper = pdf("paper.pdf", 400, 300, 300, 400);
        start(null);
        choose(1);
        // paper.txt is never written; the failed pick leaves the one-page document as it was.
        pick(new File(tmp.getRoot(), "paper.txt"));
        assertEquals(activity.getString(R.string.invalid_pdf), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pages().size());

        choose(1);
        assertEquals(XOJLoader.ANNOTATE_PDF, pick(paper));
        assertEquals(2, pages().size());
        // Pages come out at half the PDF size: 400x300 gives 200x150, and the second page's width
        // of 300 gives 150.
        assertEquals(200f, pages().get(0).width, 0);
        assertEquals(150f, pages().get(0).height, 0);
        assertEquals(150f, pages().get(1).width, 0);
        assertEquals("pdf", pages().get(1).background.type);
        // The second PDF page is held with pageno 1; savedDocumentReopensTheSame likewise has a
        // file's pageno 2 reading back as 1.
        assertEquals(1, pages().get(1).background.pageno);
        assertEquals(Color.RED, pixel(50, 50));
        mode(1);
        // The pen is used here to check the mapping: on this screen the touch at view (232,174)
        // must land at page point (100,75), the centre of the 200x150 page, within half a unit, so
        // other screen qualifiers would change these numbers.
        drag(232, 174, 240, 174);
        assertEquals(100f, strokes().get(0).coordinates[0].x, 0.5);
        assertEquals(75f, strokes().get(0).coordinates[0].y, 0.5);
    }

    @Test
    public void asksForTheMissingPdfOfAXoj() throws IOException {
        // a.pdf is loaded first so that another PDF is open; the XOJ's two pages then name
        // /docs/b.pdf, a path with no file, so the open PDF must be dropped and the user asked.
        File other = pdf("a.pdf", 400, 300);
        File paper = pdf("b.pdf", 400, 300, 400, 300);
        String page = "<page width=\"200\" height=\"150\"><background type=\"pdf\" domain=\"absolute\""
                + " filename=\"/docs/b.pdf\" pageno=\"1\"/><layer/></page>\n";
        File notes = xoj("b.xoj", page + page.replace("pageno=\"1\"", "pageno=\"2\""));
        start(null);
        choose(1);
        pick(other);
        choose(2);
        pick(notes);
        assertNull(page().parentXournal.pdfCore);
        assertEquals(activity.getString(R.string.pdf_not_found), shadowOf(dialog()).getTitle().toString());
        // Recreating while the not-found dialog is up checks that the question survives and still
        // names b.pdf.
        controller.recreate();
        activity = controller.get();
        draw();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("b.pdf"));

        ok();
        // Picking the XOJ itself as the PDF must be refused with the invalid_pdf toast, still
        // leaving no PDF open.
        assertEquals(PDFLoader.PDF_REQUEST, pick(notes));
        assertEquals(activity.getString(R.string.invalid_pdf), ShadowToast.getTextOfLatestToast());
        assertNull(page().parentXournal.pdfCore);

        // The question is asked again, and its OK starts a second picker request; paper answers
        // it, and its two pages cover the XOJ's pageno 1 and 2.
        ok();
        pick(paper);
        assertEquals(2, page().parentXournal.pdfCore.countPages());
        // Red at (50,50) shows the PDF page drawn behind the first XOJ page.
        assertEquals(Color.RED, pixel(50, 50));
    }

    @Test
    public void penDrawsOnTheFirstLayerAtOnce() {
        start(null);
        mode(1);
        // Three touch points give three stored points in page units; the page starts at the view's
        // origin, so the up at view x 150 becomes 150/myScale.
        drag(50, 100, 100, 100, 150, 100);
        Stroke stroke = strokes().get(0);
        assertEquals(Stroke.PEN_TOOL, stroke.tool);
        assertEquals(Color.BLACK, stroke.getColor());
        assertEquals(3, stroke.coordinates.length);
        assertEquals(150 / pageView().myScale, stroke.coordinates[2].x, 0.01);
        assertEquals(100 / pageView().myScale, stroke.coordinates[2].y, 0.01);
        assertNotEquals(Color.WHITE, pixel(120, 100));

        // A stroke lifted off the page ends at its last point on it.
        drag(50, 200, 20, 200, -30, 200);
        // The drag runs through view x 50, 20 and -30; the third stored point is expected at
        // 20/myScale, and intermediateStroke being null shows the up outside the view still
        // finished the stroke.
        assertEquals(2, strokes().size());
        assertNull(pageView().intermediateStroke);
        assertEquals(20 / pageView().myScale, strokes().get(1).coordinates[2].x, 0.01);
    }

    @Test
    public void highlighterDrawsAStraightHalfTransparentStroke() {
        start(null);
        mode(2);
        // Only two points are stored for a highlighter, so the bend at (80,130) leaves no trace in
        // the stroke.
        drag(50, 100, 80, 130, 150, 100);
        Stroke stroke = strokes().get(0);
        assertEquals(Stroke.HIGHLIGHTER_TOOL, stroke.tool);
        assertEquals(Color.YELLOW, stroke.getColor());
        assertEquals(2, stroke.coordinates.length);
        assertEquals(20f, stroke.widths[0], 0);
        // Yellow at about half opacity over white keeps red at 255 and puts blue near 128; the
        // range 64 to 192 allows for the exact alpha.
        int shown = pixel(100, 100);
        assertEquals(255, Color.red(shown));
        assertTrue(Color.blue(shown) > 64 && Color.blue(shown) < 192);

        // The colour radio applies to the next stroke drawn.
        activity.findViewById(R.id.radioRed).performClick();
        drag(50, 200, 150, 200);
        assertEquals(Color.RED, strokes().get(1).getColor());
    }

    @Test
    public void eraserSplitsTheStrokesItCrosses() {
        start(null);
        mode(1);
        // Pen points at view x 50, 150 and 250 on y 100; the eraser then runs down x 200, crossing
        // only the segment from 150 to 250.
        drag(50, 100, 150, 100, 250, 100);
        mode(3);
        drag(200, 50, 200, 150, 200, 160);
        // The expected pieces are one point at 50 and two points from 150, the second piece
        // starting at 150/myScale.
        assertEquals(2, strokes().size());
        assertEquals(1, strokes().get(0).coordinates.length);
        assertEquals(2, strokes().get(1).coordinates.length);
        assertEquals(150 / pageView().myScale, strokes().get(1).coordinates[0].x, 0.01);
    }

    @Test
    public void handPansZoomsAndResets() {
        start(null);
        EditPageView view = pageView();
        // First finger down at (200,200), then a second at (250,200) with pointer index 1 in the
        // action's index bits.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 250, 200);
        // The fingers' gap grows from 50 to 5800 pixels, 116 times, yet scaleFactor is expected to
        // stop at 5.
        for (float x : new float[] {300, 700, 1500, 3000, 6000}) {
            touch(MotionEvent.ACTION_MOVE, 200, 200, x, 200);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 6000, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        assertEquals(5f, view.scaleFactor, 0);

        // Two taps 120 ms apart (20 per event plus the 100 added) form a double tap, which is
        // expected to reset the zoom to 1.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        time += 100;
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        assertEquals(1f, view.scaleFactor, 0);
        draw();

        // The extra second keeps the drag from joining the taps; dragging right and down by (100,
        // 40) is expected to leave posX and posY positive.
        time += 1000;
        drag(100, 100, 150, 120, 200, 140);
        assertTrue(view.posX > 0 && view.posY > 0);
    }

    @Test
    public void colourPanelSetsTheSwatchAndTheNextStroke() {
        start(null);
        mode(1);
        // Moving only the red bar to 255 must show exactly Color.RED, so the swatch follows the
        // bars at once; the blue radio then replaces the whole colour.
        ColorView swatch = activity.findViewById(R.id.colorView1);
        ((SeekBar) activity.findViewById(R.id.seekBarRed)).setProgress(255);
        assertEquals(Color.RED, ((ColorDrawable) swatch.getBackground()).getColor());
        activity.findViewById(R.id.radioBlue).performClick();
        assertEquals(Color.BLUE, ((ColorDrawable) swatch.getBackground()).getColor());
        drag(50, 100, 150, 100);
        assertEquals(Color.BLUE, strokes().get(0).getColor());
        // The colour is also held by the fragment tagged "xournal", read here to check it matches
        // the stroke.
        XournalFragment xournalFragment = (XournalFragment) activity.getSupportFragmentManager().findFragmentByTag("xournal");
        assertEquals(Color.BLUE, xournalFragment.getColor());
    }

    @Test
    public void changesPageByMenuAndThumbnailWithinTheDocument() {
        start(null);
        // Each new page becomes the selected one, so two of them leave page 2 shown; next on the
        // last page is expected to stay there.
        menu(R.id.new_page);
        menu(R.id.new_page);
        menu(R.id.next);
        assertSame(pages().get(2), page());
        // Three prevs from page 2 pass page 0 once, checking that prev on the first page stays
        // put.
        for (int i = 0; i < 3; i++) {
            menu(R.id.prev);
        }
        assertSame(pages().get(0), page());
        assertEquals(0xFF00FFFF, cardColor(0));

        // The click goes to the thumbnail's pageView inside the card, which is expected to select
        // the page and move the cyan highlight from card 0 to card 1.
        pageList().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pageView).performClick();
        draw();
        assertSame(pages().get(1), page());
        assertEquals(0xFF00FFFF, cardColor(1));
        assertEquals(0xFFFFFFFF, cardColor(0));
    }

    @Test
    public void newPageGoesAfterTheSelectedOne() {
        start(null);
        mode(1);
        // The stroke on page 0 means a copy of the selected page would be caught by the
        // empty-layer check below.
        drag(50, 100, 150, 100);
        menu(R.id.new_page);
        Page added = pages().get(1);
        assertSame(added, page());
        assertEquals(1, added.layers.size());
        assertTrue(added.layers.get(0).strokes.isEmpty());
        assertEquals(500f, added.width, 0);
        assertEquals(400f, added.height, 0);
        assertEquals("plain", added.background.style);

        menu(R.id.prev);
        // With page 0 selected the new page goes in at index 1, pushing the earlier new page to
        // index 2.
        menu(R.id.new_page);
        assertEquals(3, pages().size());
        assertSame(pages().get(1), page());
        assertSame(added, pages().get(2));
        assertEquals(0xFF00FFFF, cardColor(1));
    }

    @Test
    public void toggleHidesAndShowsBothPanels() {
        start(null);
        menu(R.id.toggleView);
        assertEquals(View.GONE, activity.findViewById(R.id.editingFragment).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pageListFragment).getVisibility());
        menu(R.id.toggleView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editingFragment).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageListFragment).getVisibility());
    }

    @Test
    public void shareAsksANameSavesAndSendsTheFile() throws IOException {
        start(null);
        menu(R.id.share);
        // temp.xoj is the default name for a document opened from no file.
        assertEquals("temp.xoj", savedName());
        ((EditText) shadowOf(dialog()).getView()).setText("notes.xoj");
        ok();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared stream is the file: URI of the saved copy, and that file is gzipped XML with
        // a xournal element.
        assertEquals(Uri.fromFile(saved("notes.xoj")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(saved("notes.xoj")))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<xournal"));
        }

        // A second share is expected to ask no name: the latest dialog stays the first one and a
        // send starts straight away.
        AlertDialog asked = dialog();
        menu(R.id.share);
        assertSame(asked, dialog());
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backSavesUnderTheNameGivenAndCloses() throws IOException {
        // Opened from a PDF handed in by another app, so the default save name is the PDF's file
        // name plus .xoj.
        start(pdf("paper.pdf", 400, 300));
        // A pause before any save keeps the app and its document.
        controller.pause().resume();
        assertEquals(1, pages().size());
        // Back asks for the name before closing; after OK the file exists and the activity is
        // finishing.
        activity.onBackPressed();
        draw();
        assertEquals("paper.pdf.xoj", savedName());
        ok();
        assertTrue(saved("paper.pdf.xoj").isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheDocumentAndThePage() {
        start(null);
        menu(R.id.new_page);
        menu(R.id.new_page);
        mode(1);
        drag(50, 100, 150, 100);
        // Recreation is expected to save temp.xoj and to bring back all three pages, the selected
        // third one and its stroke.
        controller.recreate();
        activity = controller.get();
        draw();
        assertTrue(saved("temp.xoj").isFile());
        assertEquals(3, pages().size());
        assertSame(pages().get(2), page());
        assertEquals(1, strokes().size());
        assertEquals(0xFF00FFFF, cardColor(2));
    }

    @Test
    public void donateOpensTheWebPage() {
        start(null);
        menu(R.id.donate);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the scheme is checked, so the address itself can change without failing this.
        assertEquals("https", intent.getData().getScheme());
    }

    @Test
    public void savedDocumentReopensTheSame() throws IOException {
        // A PDF page with a pageno but no file; the replaces below make page 4 name /docs/a.pdf
        // with pageno 2, and page 5 pageno 3 with strokes and a text.
        String pdfPage = "<page width=\"300\" height=\"400\"><background type=\"pdf\" pageno=\"2\"/><layer/></page>\n";
        File notes = xoj("notes.xoj", SOLID.replace("white", "#ffff00ff") + SOLID.replace("plain", "ruled")
                + SOLID.replace("plain", "lined") + SOLID.replace("plain", "graph")
                + pdfPage.replace("type=\"pdf\"", "type=\"pdf\" domain=\"absolute\" filename=\"/docs/a.pdf\"")
                + pdfPage.replace("pageno=\"2\"", "pageno=\"3\"").replace("<layer/>", "<layer>"
                + "<stroke tool=\"pen\" color=\"#11223380\" width=\"1.5 2 2.5\">\n10.5 20 30 40.25 50 60 \n</stroke>"
                + "<stroke tool=\"highlighter\" color=\"pink\" width=\"20.00\">1 2 3 4</stroke>"
                + "<text font=\"Sans\" size=\"12.0\" x=\"5.0\" y=\"6.0\" color=\"lightblue\"> hello </text>"
                + "</layer><layer/>"));
        start(notes);
        mode(1);
        activity.findViewById(R.id.radioGreen).performClick();
        drag(50, 100, 150, 100);
        List<Page> before = pages();
        // Colours in the file are #rrggbbaa: #ffff00ff reads as ARGB 0xFFFFFF00, and #11223380 as
        // 0x80112233.
        assertEquals(0xFFFFFF00, before.get(0).background.color);
        // The file's pageno 2 reads back as 1.
        assertEquals(1, before.get(4).background.pageno);
        // Page 5's background names no file in the XOJ, yet it is expected to carry page 4's
        // /docs/a.pdf and absolute domain.
        assertEquals("/docs/a.pdf", before.get(5).background.filename);
        assertEquals("absolute", before.get(5).background.domain);
        Layer layer = before.get(5).layers.get(0);
        assertEquals(0x80112233, layer.strokes.get(0).getColor());
        // The width list "1.5 2 2.5" gives three widths; the point text spans lines and ends in a
        // space, which must not break the read.
        assertEquals(3, layer.strokes.get(0).widths.length);
        // The named colour pink is expected to read as Color.MAGENTA, and the text's surrounding
        // spaces are dropped.
        assertEquals(Color.MAGENTA, layer.strokes.get(1).getColor());
        assertEquals("hello", layer.texts.get(0).text);

        // The reopened document must equal the one before on every page, page 0's new green stroke
        // included, so this needs share to have written the changes back to notes.xoj.
        menu(R.id.share);
        start(notes);
        assertEquals(before.size(), pages().size());
        for (int i = 0; i < before.size(); i++) {
            assertEquals(describe(before.get(i)), describe(pages().get(i)));
        }
    }
}
