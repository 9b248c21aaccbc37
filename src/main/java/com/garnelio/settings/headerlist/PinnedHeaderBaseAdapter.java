package com.garnelio.settings.headerlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies one pinned header per partition to a PinnedHeaderListView and positions those headers
 * as the list scrolls.
 */
public abstract class PinnedHeaderBaseAdapter extends CompositeBaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {
	
	/**
	 * Tag value marking a view as a partition header view.
	 */
	public static final int PARTITION_HEADER_TYPE = 0;

	private boolean mPinnedPartitionHeadersEnabled;
	private boolean[] mHeaderVisibility;
	int lastTopHeaderHeight = 0;

	public PinnedHeaderBaseAdapter(Context context) {
		super(context);
	}
	
	public PinnedHeaderBaseAdapter(Context context, int pPartitionCount) {
		super(context, pPartitionCount);
	}

	public boolean getPinnedPartitionHeadersEnabled() {
		return mPinnedPartitionHeadersEnabled;
	}

	public void setPinnedPartitionHeadersEnabled(boolean pFlag) {
		mPinnedPartitionHeadersEnabled = pFlag;
	}
	
	/**
	 * @param pIndex
	 *            The section index.
	 * @return true if the header view for the current partition is visible.
	 */
	protected boolean isPinnedPartitionHeaderVisible(int pIndex) {
		// A partition gets a pinned header only if pinning is enabled, the partition has a header
		// and the partition is not empty.
		return getPinnedPartitionHeadersEnabled() && hasHeader(pIndex) && !isPartitionEmpty(pIndex);
	}
	
	public int getPinnedHeaderCount() {
		// If there a header views to be shown
		if (mPinnedPartitionHeadersEnabled) {
			// One pinned header per partition
			return getPartitionCount();
		} else {
			return 0;
		}
	}
	
	public View getPinnedHeaderView(int pIndex, View pConvertView, ViewGroup pParent) {
		View headerView = null;
		if (hasHeader(pIndex)) {
			// Reuse the convert view if it is a header view, otherwise create a new one
			if (pConvertView != null) {
				// Only a recycled view tagged PARTITION_HEADER_TYPE is reused. Any other convert
				// view is ignored and a new header is inflated.
				Integer headerType = (Integer) pConvertView.getTag();
				if (headerType != null && headerType == PARTITION_HEADER_TYPE) {
					headerView = pConvertView;
				}
			}

			// New headers are tagged so they can be recycled later. They are made non-focusable
			// and disabled so the pinned copy takes no input.
			if (headerView == null) {
				headerView = newHeaderView(getContext(), pIndex, null, pParent);
				headerView.setTag(PARTITION_HEADER_TYPE);
				headerView.setFocusable(false);
				headerView.setEnabled(false);
			}
			
			// Bind the header to the view (either newly created or reused)
			bindHeaderView(headerView, pIndex, getObject(pIndex));
		}
		// Stays null when the partition has no header.
		return headerView;
	}
	
	public void configurePinnedHeaders(PinnedHeaderListView pHv) {
		// If the header mode is set, try to configure the header view. Otherwise we won't show one.
		if (getPinnedPartitionHeadersEnabled()) {
			// Find the total count of sections, make sure our flags array is the correct size
			int sectionCount = getPartitionCount();
			// The flags array is reallocated only when the partition count changes, so it always
			// holds one slot per partition.
			if (mHeaderVisibility == null || mHeaderVisibility.length != sectionCount) {
				mHeaderVisibility = new boolean[sectionCount];
			}

			// Set the visibility of all the section headers (but do not invalidate as we'll do that after we have scanned them all)
			for (int i = 0; i < sectionCount; i++) {
				boolean visible = isPinnedPartitionHeaderVisible(i);
				mHeaderVisibility[i] = visible;
				if (!visible) {
					pHv.setHeaderInvisible(i, true);
				}
			}

			// Get the header child count
			int childCount = pHv.getHeaderViewsCount();

			// Get the first visible view position
			int firstVisible = pHv.getFirstVisiblePosition();

			// Get the current section
			int currentSection = getPartitionForPosition(firstVisible);

			// Calculate the current headers size
			int currentSectionHeaderHeight = pHv.getPinnedHeaderHeight(currentSection);

			// Get the section of the item just below the current pinned header
			int nextVisible = pHv.getPositionAt(currentSectionHeaderHeight) - childCount;
			// getPositionAt returns a list position, which counts the list's own header views.
			// Subtracting childCount turns it into an adapter position for the row just under the
			// pinned header.
			int nextSection = getPartitionForPosition(nextVisible);

			// If that row is in the same partition, nothing is pushing the header, so it sits at
			// offset 0.
			if (currentSection == nextSection) {
				// Make the current pinned header visible and set it to be at
				// the top
				pHv.setHeaderPinnedAtTop(currentSection, 0, false);
				
				// Make all other visible headers invisible (unless they are empty)
				for (int i = 0; i < sectionCount; i++) {
					if (mHeaderVisibility[i] && i != currentSection) {
						pHv.setHeaderInvisible(i, isPartitionEmpty(i));
					}
				}
			} else {
				// The next section reaches the current header: push the current one up

				// Get the offset for the start of the next section
				View nextSectionView = pHv.getChildAt(nextVisible - pHv.getFirstVisiblePosition());
				// The child index is relative to the first visible position.
				int nextSectionOffset = nextSectionView.getTop();

				// Move the current header up by the overlap
				pHv.setHeaderPinnedAtTop(currentSection, -currentSectionHeaderHeight + nextSectionOffset, false);

				// Make sure that the next pinned section is visible
				pHv.setHeaderPinnedAtTop(nextSection, nextSectionOffset, false);
			}
		}
	}

	/**
	 * Scrolling to a header means scrolling to the first position of that partition.
	 */
	public int getScrollPositionForHeader(int pViewIndex) {
		return getPositionForPartition(pViewIndex);
	}

}
