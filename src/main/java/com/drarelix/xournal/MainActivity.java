/*
 * Hosts the note editor. It tracks the open document's xoj path, background PDF path and page
 * index, and hands every load, save and page change to a XournalFragment, added without a view,
 * that also feeds the PageAdapter of the page list. Files come from the launch intent, from the
 * XOJLoader and PDFLoader pickers through onActivityResult, or from saved state, and onResume
 * reloads from the resulting paths. Saves go through save(), which has the fragment write the file
 * and then runs the action queued in gotSaveNameEvents, so that field must be set before save or
 * before a name dialog is shown.
 */
package com.drarelix.xournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.drarelix.xournal.lib.Page;
import com.drarelix.xournal.lib.Xournal;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        Xournal.OnLoadPDFListener,
        XOJLoader.OnCreateEmptyListener,
        SaveNameGetter.SaveNameListener,
        EditingFragment.ColorListener {
    private EditingFragment editingFragment;
    private PageListFragment pageListFragment;
    private XournalFragment xournalFragment;
    private PageFragment pageFragment;
    private PageAdapter pageAdapter;
    /**
     * Current page. It is refreshed from pageAdapter before navigation and before saving state,
     * and passed to loads so a reload returns to it.
     */
    private int pageIndex=0;
    /**
     * Path of the xoj being edited. Null means the document has no file yet, which makes back and
     * share ask for a name.
     */
    private String xojPath;
    /**
     * Background PDF path, kept alongside xojPath while a document uses one and null otherwise.
     */
    private String pdfPath;
    /**
     * Action that save() runs after writing the file; every call to save() resets it to none.
     */
    private GotSaveNameEvents gotSaveNameEvents=GotSaveNameEvents.none;

    private enum GotSaveNameEvents {
        none,justSave,sendIntent,quit
    }

    public interface OnModeSwitchListener {
        void switchMode(EditPageView.State s);
        void switchColor(int c);
    }

    /**
     * Document operations the activity calls on xournalFragment; isXOJReady decides whether back
     * saves before leaving.
     */
    public interface OnXOJListener {
        void onXOJLoad(String path,String pdfpath,int pageindex);
        void onXOJSave(String path);
        void onXOJCreateEmpty();
        boolean isXOJReady();

    }

    public interface OnPDFListener {
        void onPDFLoad(Context context, String path);
        void onPDFAnnotate(Context context, String path,int pageIndex);
    }

    /**
     * Moves relativeIndex pages from currentPage and returns the resulting index, which callers
     * store; -1 and 1 step, 0 jumps to currentPage.
     */
    public interface OnPageSwitchListener {
        int setPage(int currentPage, int relativeIndex);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Cancelled pickers are ignored. Each branch checks only the extension of the URI path and
        // on a mismatch shows a toast without changing any state.
        if (resultCode==Activity.RESULT_OK) {
            switch (requestCode) {
                // PDFLoader's picker supplies the background for the document already loading, so
                // xojPath and pageIndex are left as they are.
                case PDFLoader.PDF_REQUEST:
                    if (!(data.getData().getPath().endsWith(".pdf"))) {
                        Toast t = Toast.makeText(getApplicationContext(), getResources().getText(R.string.invalid_pdf), Toast.LENGTH_SHORT);
                        t.show();
                    } else {
                        pdfPath=data.getData().getPath();
                        xournalFragment.onPDFLoad(getApplicationContext(), pdfPath);
                    }
                    break;
                case XOJLoader.XOJ_REQUEST:
                    if (!(data.getData().getPath().endsWith(".xoj"))) {
                        Toast t = Toast.makeText(getApplicationContext(), getResources().getText(R.string.invalid_xournal), Toast.LENGTH_SHORT);
                        t.show();
                    } else {
                        xojPath=data.getData().getPath();
                        // A newly opened xoj always starts on the first page, and the previous
                        // document's PDF is dropped.
                        pdfPath=null;
                        pageIndex=0;
                        xournalFragment.onXOJLoad(xojPath, null, pageIndex);
                    }
                    break;
                // XOJLoader's annotate choice starts a new, unsaved document on its first page, so
                // xojPath is cleared.
                case XOJLoader.ANNOTATE_PDF:
                    if (!(data.getData().getPath().endsWith(".pdf"))) {
                        Toast t = Toast.makeText(getApplicationContext(), getResources().getText(R.string.invalid_pdf), Toast.LENGTH_SHORT);
                        t.show();
                    } else {
                        pdfPath=data.getData().getPath();
                        xojPath=null;
                        pageIndex=0;
                        xournalFragment.onPDFAnnotate(getApplicationContext(), data.getData().getPath(),pageIndex);
                    }
                    break;

            }
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragments);
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // Spinner positions map in order to hand, pen, highlighter and eraser, so
        // R.array.xournal_actions must keep that order; any other position does nothing.
        ArrayAdapter<CharSequence> modeAdapter=ArrayAdapter.createFromResource(this,R.array.xournal_actions,
                android.R.layout.simple_spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner=findViewById(R.id.modeSpinner);
        spinner.setAdapter(modeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:
                        xournalFragment.switchMode(EditPageView.State.hand);
                        break;
                    case 1:
                        xournalFragment.switchMode(EditPageView.State.pen);
                        break;
                    case 2:
                        xournalFragment.switchMode(EditPageView.State.highlighter);
                        break;
                    case 3:
                        xournalFragment.switchMode(EditPageView.State.eraser);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The layout fragments are looked up before the state branch, because init below needs
        // pageListFragment and pageFragment.
        pageListFragment = ((PageListFragment)getSupportFragmentManager().findFragmentById(R.id.pageListFragment));
        editingFragment = ((EditingFragment)getSupportFragmentManager().findFragmentById(R.id.editingFragment));
        editingFragment.setColorListener(this);
        pageFragment = ((PageFragment)getSupportFragmentManager().findFragmentById(R.id.pageFragment));
        //restore
        if (savedInstanceState!=null) {
            // These are the values written by onSaveInstanceState; xojpath is set even for an
            // unnamed document, since that save first writes it to temp.xoj.
            xojPath=savedInstanceState.getString("xojpath");
            pdfPath=savedInstanceState.getString("pdfpath");
            pageIndex=savedInstanceState.getInt("pageindex");
            // The intent's file was taken before this state was saved, and must not replace it.
            getIntent().setData(null);
            // The fragment manager brings back the tagged fragment, but the adapter and fragment
            // references belonged to the old activity, so init rewires it to a new adapter and to
            // this instance.
            xournalFragment=(XournalFragment) getSupportFragmentManager().findFragmentByTag("xournal");
            pageAdapter = new PageAdapter(null,this,xournalFragment);
            xournalFragment.init(pageAdapter,pageListFragment,pageFragment,this);
        } else {
            // On first start the fragment is wired to the adapter and the other fragments, then
            // added without a view under "xournal", the tag that the restore above looks up.
            xournalFragment=new XournalFragment();
            pageAdapter = new PageAdapter(null,this,xournalFragment);
            xournalFragment.init(pageAdapter,pageListFragment,pageFragment,this);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(xournalFragment,"xournal");
            transaction.commit();
        }

    }

    @Override
    protected void onStart () {
        super.onStart();
        // By now the fragments' onActivityCreated has assigned recyclerView; the adapter is taken
        // from xournalFragment and set again on every start.
        pageListFragment.recyclerView.setAdapter(xournalFragment.getAdapter());
    }

    @Override
    protected void onResume() {
        // Intent data, such as a file opened from another app, takes precedence over the stored
        // paths, and is then cleared. The document is reloaded on every resume; the path
        // comparison only decides whether the stored paths are replaced.
        if (getIntent().getData()!=null) {
            if (getIntent().getData().getPath().endsWith(".xoj")) {
                if ((xojPath==null)||(!xojPath.equals(getIntent().getData().getPath()))) {
                    xojPath=getIntent().getData().getPath();
                    pdfPath=null;
                    xournalFragment.onXOJLoad(xojPath, pdfPath,pageIndex);
                } else {
                    // was already loaded
                    xournalFragment.onXOJLoad(xojPath, pdfPath,pageIndex);
                }
            } else if (getIntent().getData().getPath().endsWith(".pdf")) {
                if ((pdfPath==null)||(!pdfPath.equals(getIntent().getData().getPath()))) {
                    xojPath=null;
                    pdfPath=getIntent().getData().getPath();
                    xournalFragment.onPDFAnnotate(this, pdfPath,pageIndex);
                } else {
                    //was already loaded
                    if (xojPath!=null) {
                        xournalFragment.onXOJLoad(xojPath, pdfPath,pageIndex);
                    } else {
                        xournalFragment.onPDFAnnotate(this, pdfPath,pageIndex);
                    }
                }
            }
            // Taken once: a file picked later must not be replaced by it on the next resume.
            getIntent().setData(null);
        } else {
            // Without intent data the stored paths decide: none gives a new empty document, a PDF
            // alone is annotated afresh, and an xoj is loaded together with its PDF.
            if ((xojPath==null)&&(pdfPath==null)) {
                    xournalFragment.onXOJCreateEmpty();
            } else if (xojPath==null) {
                xournalFragment.onPDFAnnotate(this, pdfPath,pageIndex);
            } else {
                xournalFragment.onXOJLoad(xojPath, pdfPath, pageIndex);
            }
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case (R.id.toggleView) :
                // Both side panels follow the editing panel's visibility, so this item hides or
                // shows them together.
                int vis=editingFragment.getView().getVisibility();
                if(vis == View.VISIBLE){
                    editingFragment.getView().setVisibility(View.GONE);
                    pageListFragment.getView().setVisibility(View.GONE);
                } else{
                    editingFragment.getView().setVisibility(View.VISIBLE);
                    pageListFragment.getView().setVisibility(View.VISIBLE);
                }
                return true;
            case R.id.open:
                XOJLoader xojLoader = new XOJLoader();
                xojLoader.show(getFragmentManager(),"xojloader");
                return true;
            case R.id.prev:
                // The selected page can change through a tap in the list, so it is read from the
                // adapter before stepping.
                pageIndex=pageAdapter.getPage();
                pageIndex=xournalFragment.setPage(pageIndex,-1);
                return true;
            case R.id.next:
                pageIndex=pageAdapter.getPage();
                pageIndex=xournalFragment.setPage(pageIndex,1);
                return true;
            case R.id.new_page:
                // Inserts a page after the current one and steps onto it; from index 2 the new
                // page is index 3 and becomes current.
                pageIndex=pageAdapter.getPage();
                xournalFragment.addPageAfter(pageIndex);
                pageIndex=xournalFragment.setPage(pageIndex,1);
                return true;
            case R.id.share:
                // Set before either branch because the name dialog answers later through
                // onGotSaveName, whose save() call then sends the file.
                gotSaveNameEvents = GotSaveNameEvents.sendIntent;
                // Files named temp.xoj or last.xoj are handled like unnamed ones, so the shared
                // copy gets a chosen name; getDefaultPath() supplies the proposed name.
                if ((xojPath==null)||(xojPath.endsWith("temp.xoj"))||(xojPath.endsWith("last.xoj"))) {
                    //ask for the file name & save & send via intent
                    SaveNameGetter getter = new SaveNameGetter();
                    getter.setDefaultName(getDefaultPath());
                    getter.show(getFragmentManager(),"savenamegetter");
                } else {
                    // save & send via intent
                    save(xojPath);
                }
                return true;
            case (R.id.donate) :
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
                startActivity(browserIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Proposed file name: the PDF's file name plus .xoj, so /docs/paper.pdf gives paper.pdf.xoj,
     * or temp.xoj when there is no PDF.
     */
    private String getDefaultPath() {
        if (pdfPath!=null) {
            return new File(pdfPath).getName()+".xoj";
        } else {
            return "temp.xoj";
        }
    }

    @Override
    public void onBackPressed() {
        // With a ready document, back saves first and the quit event makes save() finish the
        // activity; otherwise back behaves normally.
        if ((xournalFragment!=null)&&(xournalFragment.isXOJReady())) {
            gotSaveNameEvents=GotSaveNameEvents.quit;
            if (xojPath==null) {
                //ask for a file name & quit
                SaveNameGetter getter = new SaveNameGetter();
                getter.setDefaultName(getDefaultPath());
                getter.show(getFragmentManager(), "savenamegetter");
            } else {
                //quit when saved
                save(xojPath);
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onLoadPDF(List<Page> pages, Context context) {
        // The tag check keeps a second missing-PDF dialog from opening while one is already
        // showing.
        if (getFragmentManager().findFragmentByTag("pdfloader") == null) {
            PDFLoader loader = new PDFLoader();
            loader.setPages(pages);
            loader.show(getFragmentManager(), "pdfloader");
        }
    }

    @Override
    public void onCreateEmpty() {
        // The new document has neither a file nor a background, so both paths are dropped before
        // the fragment builds it.
        xojPath=null;
        pdfPath=null;
        xournalFragment.onXOJCreateEmpty();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every state save also writes the document; an unnamed one goes to temp.xoj through
        // onGotSaveName, which sets xojPath so the stored path points at that file.
        gotSaveNameEvents=GotSaveNameEvents.justSave;
        if (xojPath==null) {
            //save under a temp name
            onGotSaveName("temp.xoj");
        } else {
            save(xojPath);
        }

        pageIndex=pageAdapter.getPage();
        //save xoj name
        outState.putString("xojpath",xojPath);
        outState.putString("pdfpath",pdfPath);
        outState.putInt("pageindex",pageIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onGotSaveName (String name) {
        // Files are stored under data/xournals in the app's external files directory, so the name
        // notes.xoj gives .../data/xournals/notes.xoj; an existing file of that name is deleted
        // and then written anew.
        File file = new File(getExternalFilesDir("data"),"xournals");
        file.mkdirs();
        File xojFile = new File(file,name);
        if (xojFile.exists()) {
            xojFile.delete();
        }
        xojPath=xojFile.getAbsolutePath();
        save(xojPath);

    }
    private void save(String path) {
        if (xournalFragment != null) {
            xournalFragment.onXOJSave(path);
        }
        // The pending event is used up here. sendIntent shares the written file as a file URI with
        // read permission, quit calls the superclass back handler so the activity leaves without
        // asking again, and justSave or none do nothing.
        switch (gotSaveNameEvents) {

            case sendIntent:
                Intent intent = new Intent(Intent.ACTION_SEND);
                Uri uri = Uri.fromFile(new File(path));
                intent.setData(uri);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                break;
            case quit:
                super.onBackPressed();
                break;
            case justSave:
                break;
        }
        gotSaveNameEvents = GotSaveNameEvents.none;
    }

    @Override
    public void setColor(int c) {
        // Color picks from EditingFragment are passed straight to the document fragment.
        xournalFragment.switchColor(c);
    }
}
