// Stand-in for the SectionedRecyclerView library's span lookup
// (com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup): section headers and footers take
// a whole grid row, items one span.
package com.truizlop.sectionedrecyclerview;

import android.support.v7.widget.GridLayoutManager;

public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final SectionedRecyclerViewAdapter<?, ?, ?> adapter;
    private final GridLayoutManager layoutManager;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter<?, ?, ?> adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        return adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position)
                ? layoutManager.getSpanCount() : 1;
    }
}
