/*
 * Shows the page being edited; editPageView is found in the inflated layout in onActivityCreated
 * and is null before that.
 */
package com.drarelix.xournal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PageFragment extends Fragment {
    protected EditPageView editPageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_page_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        editPageView = getView().findViewById(R.id.editPageView);
    }
}
