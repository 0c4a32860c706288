/*
 * Wraps the BaseAdapter already set on the request's ListView and adds one extra row at
 * adPosition, shifting every wrapped position at or after it by one. The position-based methods
 * translate list positions to wrapped ones, while observer registration and change notices go
 * straight to the wrapped adapter. The ad row is a single ViewCandidate inflated on demand and
 * reported to the listener from setAdapterViewListener, which must be set before getView first
 * reaches that row for the notice to arrive. When adPosition is -999 no row is added and positions
 * pass through unchanged.
 */
package pelvarix;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixInReadAd;
import com.evrerio.view.ViewCandidate;

public class InReadAdapterWrapper extends BaseAdapter implements SectionIndexer {

    private BaseAdapter listAdapter;
    /**
     * List index of the ad row, at most the wrapped count; -999 leaves the list unchanged.
     */
    private int adPosition;

    public final void setAdapterViewListener(PelvarixInReadAd.AdapterViewListener listener) {
        this.adapterViewListener = listener;
    }

    private PelvarixInReadAd.AdapterViewListener adapterViewListener = null;

    /**
     * Throws IllegalStateException unless the container is a ListView whose adapter is already set
     * and extends BaseAdapter, so the list's adapter must be set first.
     */
    public InReadAdapterWrapper(@NonNull PelvarixAdRequest pelvarixAdRequest) {
        ViewGroup viewGroup = pelvarixAdRequest.getContainer();
        if (!(viewGroup instanceof ListView) || (((ListView) viewGroup).getAdapter() == null)) {
            throw new IllegalStateException("there is no adapter here!!");
        } else {

            if (!(((ListView) viewGroup).getAdapter() instanceof BaseAdapter)) {
                throw new IllegalStateException("the adapter must inherit from BaseAdapter, please contact tech-support");
            }
            listAdapter = (BaseAdapter) ((ListView) viewGroup).getAdapter();
            // A position past the end puts the ad row last.
            adPosition = Math.min(pelvarixAdRequest.getAdPosition(), listAdapter.getCount());
        }

    }

    @Override
    public int getCount() {
        // With adPosition 3 and 10 wrapped items the count is 11.
        return (adPosition != -999) ? listAdapter.getCount() + 1 : listAdapter.getCount();
    }

    @Override
    public Object getItem(int i) {
        // With adPosition 3, position 2 returns wrapped item 2, position 3 returns the Integer 3
        // itself, and position 5 returns wrapped item 4.
        if (adPosition != -999) {
            if (adPosition == i) {
                return i;
            }

            if (adPosition > i) {
                return listAdapter.getItem(i);
            }

            return listAdapter.getItem(i - 1);
        }

        return listAdapter.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        if (adPosition != -999) {
            if (adPosition == i) {
                // The ad row's id is simply its list position.
                return i;
            }

            if (adPosition > i) {
                return listAdapter.getItemId(i);
            }

            return listAdapter.getItemId(i - 1);
        }

        return listAdapter.getItemId(i);

    }

    /**
     * Cached ad row, reused across getView calls until its texture is no longer available.
     */
    private ViewCandidate adView = null;

    private void createAdView(ViewGroup viewGroup) {
        // The row is inflated full width but 1 pixel tall and transparent, so it takes almost no
        // space as created.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                1);

        // Inflating with attachToRoot false lets the ListView add the row itself; the layout root
        // must be a ViewCandidate for the cast to succeed.
        adView = (ViewCandidate) LayoutInflater.from(viewGroup.getContext())
                .inflate(ResourceResolver.getIdentifier(viewGroup.getContext(), "layout",
                        "vpon_inread_ad_container"), viewGroup, false);

        adView.setLayoutParams(layoutParams);
        adView.setBackgroundColor(Color.TRANSPARENT);

        // The listener hears of every new view, including each replacement that getView makes.
        if (adapterViewListener != null) {
            adapterViewListener.noticeViewCreated(adView);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (adPosition != -999) {
            if (adPosition == i) {
                if (adView == null) {
                    createAdView(viewGroup);
                } else {
                    // A texture whose surface is not available causes a fresh view to be inflated
                    // and the old one dropped, and the listener is told again.
                    if (!adView.getTextureView().isAvailable()) {
                        createAdView(viewGroup);
                    }
                }
                return adView;
            } else {
                if (view instanceof ViewCandidate) {
                    // the recycled ad view cannot be reused for a list row
                    return listAdapter.getView((adPosition > i) ? i : i - 1, null, viewGroup);
                } else {
                    // Rows above the ad keep their index and rows below take the one before it;
                    // with adPosition 3, row 4 draws wrapped item 3.
                    return (adPosition > i) ? listAdapter.getView(i, view, viewGroup) : listAdapter.getView(i - 1, view, viewGroup);
                }
            }

        } else {
            return listAdapter.getView(i, view, viewGroup);
        }

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return listAdapter.getDropDownView(position, convertView, parent);
    }

    /**
     * Rows after the ad map to the wrapped item before them; the ad row takes the type of the row
     * above it, so every position asked stays inside the wrapped adapter.
     */
    @Override
    public int getItemViewType(int i) {
        return listAdapter.getItemViewType((adPosition != -999 && i >= adPosition && i > 0) ? i - 1 : i);
    }

    @Override
    public int getViewTypeCount() {
        // No extra view type is added for the ad row, so the ListView may hand the ad view back as
        // convertView for a list row, which getView checks for.
        return listAdapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return listAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Emptiness follows the wrapped adapter alone, even though getCount counts the ad row.
        return listAdapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows after the ad shift; with adPosition 3, position 4 asks about wrapped item 3.
        return listAdapter.isEnabled((adPosition != -999 && position > adPosition) ? position - 1 : position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The list's observers are on the wrapped adapter, so it is the one notified.
        listAdapter.notifyDataSetChanged();

    }

    @Override
    public void notifyDataSetInvalidated() {
        listAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers the ListView registers here land on the wrapped adapter, so that adapter's own
        // change notices reach the list directly.
        listAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        listAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public Object[] getSections() {
        Object[] objs = new Object[0];
        if (listAdapter instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) listAdapter;
            objs = indexer.getSections();
        }
        return objs;
    }


    @Override
    public int getPositionForSection(int sectionIndex) {
        int latestPosition = 0;
        if (listAdapter instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) listAdapter;
            latestPosition = indexer.getPositionForSection(sectionIndex);
        }
        // With adPosition 3, a section starting at wrapped item 3 maps to list position 4, past
        // the ad row; without a SectionIndexer the base of 0 still becomes 1 when adPosition is 0.
        return (adPosition != -999 && latestPosition >= adPosition) ? latestPosition + 1 : latestPosition;
    }


    @Override
    public int getSectionForPosition(int position) {
        int latestSection = 0;
        if (listAdapter instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) listAdapter;
            // Positions after the ad shift back by one before the wrapped indexer is asked;
            // without an indexer every position falls in section 0.
            latestSection = indexer.getSectionForPosition((adPosition != -999 && position > adPosition) ? position - 1 : position);
        }
        return latestSection;
    }
}
