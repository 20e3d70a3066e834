/*
 * Holds the page strip. recyclerView is found and given its layout manager in onActivityCreated,
 * which runs before the activity's onStart sets the adapter.
 */
package com.drarelix.xournal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PageListFragment extends Fragment {
    private RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("xournal","created pagelistfragment");
        return inflater.inflate(R.layout.page_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.docView);
        // Pages scroll sideways from left to right, since reverseLayout is false.
        layoutManager=new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);

    }
}
