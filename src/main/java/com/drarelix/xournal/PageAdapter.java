/*
 * Feeds the page-list RecyclerView with one card per page of the current Xournal, each holding a
 * PageView that draws that page. The selected page, set through setPage and read by the activity,
 * gets a cyan card and the others a white one. Tapping a page calls XournalFragment.setPage(index,
 * 0) to jump to it. With no Xournal, or one that is not alive, the count is 0, so views are
 * created only while pages exist.
 */
package com.drarelix.xournal;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarelix.xournal.lib.Xournal;

public class PageAdapter extends RecyclerView.Adapter {
    private Xournal xournal;
    private int selectedPage=0;
    private final Context context;
    private XournalFragment xournalFragment;

    static private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public PageView mP;
        public CardView mV;
        public IViewHolderClicks listener;
        public ViewHolder(PageView p, CardView v, IViewHolderClicks l) {
            super(v);
            mP=p;
            mV=v;
            listener=l;
            mP.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            if (v instanceof PageView) {
                listener.sendPageIndex(mP.pageIndex);
            }
        }
        public interface IViewHolderClicks {
            void sendPageIndex(int index);
        }

    }
    public PageAdapter(Xournal x, Context c, XournalFragment xF) {
        xournal=x;
        context=c;
        xournalFragment = xF;
        notifyDataSetChanged();
    }

    public void setXournal(Xournal x) {
        xournal=x;
        notifyDataSetChanged();
    }
    public void setPage(int p) {
        selectedPage=p;
        notifyDataSetChanged();
    }
    public int getPage() {
        return selectedPage;
    }

    /**
     * Holders are recycled, so each bind clears the previous page's pan and zoom before pointing
     * the view at its page.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageView p = ((ViewHolder)holder).mP;
        p.resetScrollAndScale();
        p.p = xournal.pages.get(position);
        p.pageIndex=position;
        p.invalidate();

        if (selectedPage != position) {
            ((ViewHolder)holder).mV.setCardBackgroundColor(Color.WHITE);
        } else {
            ((ViewHolder)holder).mV.setCardBackgroundColor(Color.CYAN);
        }

    }

    /**
     * Each card gets the largest size with the first page's width/height ratio that fits the
     * parent. For example, a 1000x400 parent with ratio 0.75: 1000 > 300, so the card is 300x400.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardView view = (CardView) LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.page_layout, parent, false);
            PageView pView = view.findViewById(R.id.pageView);
            ViewHolder holder = new ViewHolder(pView, view, new ViewHolder.IViewHolderClicks() {
                @Override
                public void sendPageIndex(int index) {
                    xournalFragment.setPage(index,0);
                }

            });
            pView.setTag(holder);
            float ratio = xournal.pages.get(0).getWidthHeightRatio();
            float h = parent.getMeasuredHeight();
            float w = parent.getMeasuredWidth();
            Log.d("inits", h+"|"+w+" ratio: "+ratio);
            if (w > h * ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
            view.getLayoutParams().height=(int)h;
            view.getLayoutParams().width=(int)w;

            return holder;
    }

    @Override
    public int getItemCount() {
        // A document that is no longer alive shows no pages even if its page list still exists.
        if ((xournal==null)||(!xournal.isAlive())) {
            return 0;
        } else {
            return xournal.pages.size();
        }
    }

    @Override
    public long getItemId(int position) {
        if (xournal==null) {
            return -1;
        } else {
            return position;
        }
    }
}
