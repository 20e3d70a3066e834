package com.drarelix.xournal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.drarelix.xournal.lib.Page;

import java.io.File;
import java.util.List;

/**
 * A non-cancellable dialog saying the first page's background PDF was not found. OK opens a file
 * picker. setPages must be called before show; an empty list fails at get(0). A recreated dialog
 * keeps the file name.
 */
public class PDFLoader extends DialogFragment {
    public static final int PDF_REQUEST=161;
    protected Intent intent;
    private List<Page> pages;
    private String filename;

    public void setPages(List<Page> p) {
        pages=p;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (pages != null) {
            Page firstPage = pages.get(0);
            filename = new File(firstPage.background.filename).getName();
        } else {
            // The system recreates this dialog without setPages, so the name comes from the
            // saved state.
            filename = savedInstanceState.getString("filename");
        }

        builder.setMessage(getResources().getText(R.string.pdf_loader_1) + filename + getResources().getText(R.string.pdf_loader_2))
                .setCancelable(false).setTitle(getResources().getText(R.string.pdf_not_found))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The result goes to the activity's onActivityResult under PDF_REQUEST,
                        // not to this fragment.
                        intent=new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        getActivity().startActivityForResult(intent, PDF_REQUEST);
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filename", filename);
    }
}
