// Stand-in for the SectionedRecyclerView library's adapter
// (com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter), which no registry serves:
// lays each section out as a header, its items and (if it has one) a footer, and maps adapter
// positions to them.
package com.truizlop.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Lays each section out as a header, its items and an optional footer, and maps a position back to
 * its section and index by walking the sections. For example, sections of two items with a footer
 * and one item give positions 0–3 for section 0 and 4–5 for section 1. View types route creation
 * and binding to the subclass's callbacks, and a position past the end throws.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += sectionSize(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        return place[1] < 0 ? TYPE_SECTION_HEADER : place[1] == getItemCountForSection(place[0]) ? TYPE_SECTION_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        int viewType = getItemViewType(position);
        if (viewType == TYPE_SECTION_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, place[0]);
        } else if (viewType == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, place[0]);
        } else {
            onBindItemViewHolder((VH) holder, place[0], place[1]);
        }
    }

    public boolean isSectionHeaderPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_FOOTER;
    }

    private int sectionSize(int section) {
        return 1 + getItemCountForSection(section) + (hasFooterInSection(section) ? 1 : 0);
    }

    /** {section, index in section}: index -1 is the header, index getItemCountForSection the footer. */
    private int[] locate(int position) {
        for (int section = 0; section < getSectionCount(); section++) {
            int size = sectionSize(section);
            if (position < size) {
                return new int[]{section, position - 1};
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("No section holds position " + position);
    }
}
