package com.fenvivio.a54iocar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled down near its end. Page 1 is the one already
 * shown, so the first load asks for page 2. No further page is asked for until setLoaded() or
 * cancel_add_page_index() ends the load.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    // How many rows may still be below the last visible one when the next page is asked for.
    private static final int VISIBLE_THRESHOLD = 2;

    private final LinearLayoutManager linearLayoutManager;
    private int current_page = 1;
    private boolean loading = false;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only a scroll down counts: layout passes report dy 0 and must not start a load.
        if (dy <= 0 || loading) {
            return;
        }
        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
        if (lastVisible + VISIBLE_THRESHOLD >= linearLayoutManager.getItemCount() - 1) {
            loading = true;
            current_page++;
            onLoadMore(current_page);
        }
    }

    public abstract void onLoadMore(int current_page);

    /** The page asked for has arrived. */
    public void setLoaded() {
        loading = false;
    }

    /** The page asked for held nothing: the next load asks for the same page again. */
    public void cancel_add_page_index() {
        current_page--;
        loading = false;
    }

    /** The list was reloaded from page 1. */
    public void backHomePage() {
        current_page = 1;
        loading = false;
    }
}
