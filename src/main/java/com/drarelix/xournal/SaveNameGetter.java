/*
 * onCreateDialog builds an AlertDialog whose only content is an EditText filled from defaultName,
 * so setDefaultName has to be called before the dialog is created for the name to show. Pressing
 * OK reads the field at that moment, so the user's edits are what reaches onGotSaveName.
 */
package com.drarelix.xournal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for the file name to save under, showing the default name ready to keep or edit. OK hands
 * the name to the host activity, which must implement SaveNameListener.
 */
public class SaveNameGetter extends DialogFragment {
    private String defaultName;

    public interface SaveNameListener {
        void onGotSaveName(String name);
    }

    public void setDefaultName(String name) {
        defaultName=name;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameText = new EditText(getActivity());
        nameText.setText(defaultName);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getText(R.string.save_name)).setView(nameText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The host is cast only when OK is clicked, so an activity without
                    // SaveNameListener fails with ClassCastException then, not when the dialog
                    // opens.
                    public void onClick(DialogInterface dialog, int id) {
                        ((SaveNameListener) getActivity()).onGotSaveName(nameText.getText().toString());
                    }
                });
        return builder.create();
    }
}
