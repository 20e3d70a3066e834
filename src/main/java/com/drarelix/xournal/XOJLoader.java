/*
 * Offers a non-cancellable choice between a new empty document, a PDF to annotate and an xoj to
 * open. The first goes straight to the host activity's onCreateEmpty. The other two start a picker
 * from the activity, so the result reaches its onActivityResult under ANNOTATE_PDF or XOJ_REQUEST.
 */
package com.drarelix.xournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class XOJLoader extends DialogFragment {
    /**
     * These request codes differ from PDFLoader's 161, so onActivityResult can tell the pickers
     * apart.
     */
    public static final int XOJ_REQUEST=162;
    public static final int ANNOTATE_PDF=163;
    private Intent intent;
    private OnCreateEmptyListener onCreateEmptyListener;

    public interface OnCreateEmptyListener {
        void onCreateEmpty();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnCreateEmptyListener; any other activity makes this cast throw
        // ClassCastException.
        onCreateEmptyListener = (OnCreateEmptyListener) activity;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false).setTitle(getResources().getText(R.string.xournal_loader))
                .setItems(R.array.open_xournal_actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cases follow the item order of R.array.open_xournal_actions.
                        switch (which) {
                            case 0:
                                //new empty document
                                onCreateEmptyListener.onCreateEmpty();
                                break;
                            case 1:
                                //find PDF to annotate
                                intent=new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                getActivity().startActivityForResult(intent, ANNOTATE_PDF);
                                break;
                            case 2:
                                //find xoj
                                intent=new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                getActivity().startActivityForResult(intent, XOJ_REQUEST);
                                break;
                        }
                        // The dialog cannot be cancelled, so it closes itself after any choice.
                        getDialog().dismiss();
                    }
                });
        return builder.create();
    }
}
