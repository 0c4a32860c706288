/*
 * Inserts one ad row into a subclass's RecyclerView list at an adapter position taken from an ad
 * request. The subclass supplies its rows through the getWrap, onWrap and bindWrap methods in its
 * own numbering, and this class shifts every row at or after the ad by one between the two
 * numberings. Data changes must be reported through the wrapNotify methods, which translate
 * positions, keep adPosition in step and report the ad's new position to the request's moved
 * listener. An adPosition of -999 means no ad, and then every call passes straight through.
 */
package com.evrerio.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixInReadAd;
import com.evrerio.view.ViewCandidate;

import pelvarix.Logger;
import pelvarix.ResourceResolver;

public abstract class AbsRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private static final String TAG = "PelvarixInReadAd.AbsRecyclerAdapter";

	/**
	 * Row types for subclasses; TYPE_AD is kept far from these small values so the ad row has its
	 * own view type.
	 */
	protected static final int TYPE_NORMAL = 2;
	protected static final int TYPE_HEADER = TYPE_NORMAL - 1;
	protected static final int TYPE_FOOTER = TYPE_NORMAL + 1;
	protected static final int TYPE_AD = -9999;

	/**
	 * Adapter position of the ad row, or -999 while no ad is placed; every other method tests for
	 * this value.
	 */
	private int adPosition = -999;

	/**
	 * Negative requests other than -999 become 0. Too-large requests are clamped with
	 * getItemCount, which already counts the ad row once adPosition is set: with 5 wrapped rows, a
	 * request of 10 gives a count of 6 and puts the ad at 5, after the last row.
	 */
	public final void setAdPosition(final PelvarixAdRequest request) {
		adPosition = request.getAdPosition();
		Logger.info(TAG, "setAdPosition(" + adPosition + ") invoked!!");

		if (adPosition < 0 && adPosition != -999) {
			adPosition = 0;
		}

		adPositionMovedListener = request.getAdPositionMovedListener();
		if (adPosition >= getItemCount()) {
			adPosition = getItemCount() - 1;
		}

		if (adPosition != -999) {
			notifyItemInserted(adPosition);
		}
	}

	private PelvarixAdRequest.AdPositionMovedListener adPositionMovedListener = null;

	public final void setViewCreatedListener(
			final PelvarixInReadAd.AdapterViewListener listener) {
		viewCreatedListener = listener;
		Logger.debug(TAG, "setViewCreatedListener.adPosition : " + adPosition);
	}

	private PelvarixInReadAd.AdapterViewListener viewCreatedListener = null;

	public class AdViewHolder extends RecyclerView.ViewHolder {

		public AdViewHolder(View itemView) {
			super(itemView);
		}
	}

	@NonNull
	@Override
	public final VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
		Logger.debug(TAG, "onCreateViewHolder(" + type + ") invoked!!");

		// The ad row is a container inflated by resource name, one pixel tall and transparent, and
		// the view-created listener receives it to fill it. Without a context, TYPE_AD falls
		// through to onWrapViewHolder.
		if (type == AbsRecyclerAdapter.TYPE_AD) {
			ViewCandidate view = null;

			if (viewGroup.getContext() != null) {
				view = (ViewCandidate) LayoutInflater.from(viewGroup.getContext()).inflate(
						ResourceResolver.getIdentifier(viewGroup.getContext(), "layout", "vpon_inread_ad_container"),
						viewGroup, false);

				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				view.setBackgroundColor(Color.TRANSPARENT);

				if (viewCreatedListener != null) {
					viewCreatedListener.noticeViewCreated(view);
				}

				return (VH) new AbsRecyclerAdapter.AdViewHolder(view);
			}
		}

		return onWrapViewHolder(viewGroup, type);
	}

	@Override
	public final void onBindViewHolder(@NonNull VH vh, int position) {

		Logger.debug(TAG, "onBindViewHolder(" + position + ") invoked!!");

		// The ad row itself is not bound here. Rows after it are bound with their wrapped
		// position, so with the ad at 2, adapter position 5 binds wrapped row 4.
		if (position >= adPosition && adPosition != -999) {
			if (position > adPosition) {
				bindWrapViewHolder(vh, position - 1);
			}

		} else
			bindWrapViewHolder(vh, position);
	}

	protected abstract void bindWrapViewHolder(@NonNull VH vh, int position);

	protected abstract VH onWrapViewHolder(@NonNull ViewGroup parent,
			int viewType);

	@Override
	public final int getItemViewType(int position) {
		if (AbsRecyclerAdapter.this.adPosition == position) {
			return TYPE_AD;
		} else {
			// Rows after the ad are shifted back by one, as in onBindViewHolder.
			return getWrapItemViewType(adPosition != -999 && position > adPosition ? position - 1 : position);
		}
	}

	protected int getWrapItemViewType(int position) {
		return TYPE_NORMAL;
	}

	@Override
	public final int getItemCount() {
		if (adPosition != -999) {
			return getWrapItemCount() + 1;
		} else
			return getWrapItemCount();
	}

	protected abstract int getWrapItemCount();

	/**
	 * Wrapped positions before the ad map unchanged and pull the ad up one; positions at or after
	 * it map to position + 1. With the ad at 3, removing wrapped row 1 notifies 1 and moves the ad
	 * to 2, while removing wrapped row 3 notifies 4.
	 */
	public final void wrapNotifyItemRemoved(int position) {
		if (adPosition == -999) {
			notifyItemRemoved(position);
		} else {
			if (adPosition > position) {
				notifyItemRemoved(position);
				adPosition -= 1;
				notifyAdPositionChanged(adPosition);

			} else {
				notifyItemRemoved(position + 1);
			}
		}
	}

	public final void wrapNotifyItemChanged(int position) {
		if (adPosition == -999) {
			notifyItemChanged(position);
		} else {
			if (adPosition > position) {
				notifyItemChanged(position);

			} else {
				notifyItemChanged(position + 1);
			}
		}
	}

	public final void wrapNotifyItemRangeRemoved(int positionStart, int itemCount) {
		if (adPosition == -999) {
			notifyItemRangeRemoved(positionStart, itemCount);
		} else {

			int newAdPosition = adPosition;
			// A range ending at or before the ad moves it up by the count; a range across the ad
			// is split around it.
			if (positionStart < adPosition) {
				final int positionEnd = positionStart + itemCount;
				if (positionEnd <= adPosition) {
					notifyItemRangeRemoved(positionStart, itemCount);
					newAdPosition = adPosition - itemCount;
				} else {
					// The part after the ad first, so the part before keeps its positions.
					notifyItemRangeRemoved(adPosition + 1, positionEnd - adPosition);
					notifyItemRangeRemoved(positionStart, adPosition - positionStart);
					// With the ad at 4, removing 4 rows from 2 notifies 5..6, then 2..3, and the
					// ad lands at 2, which is positionStart.
					newAdPosition = adPosition - (adPosition - positionStart);
				}
			} else {
				// A range starting at the ad lies wholly after it, so the ad stays, though the
				// listener is still told.
				notifyItemRangeRemoved(positionStart + 1, itemCount);
			}

			adPosition = newAdPosition;
			notifyAdPositionChanged(adPosition);
		}
	}

	public final void wrapNotifyItemRangeInserted(int positionStart, int itemCount) {
		if (adPosition == -999) {
			notifyItemRangeInserted(positionStart, itemCount);
		} else {

			int newAdPosition = adPosition;
			// Inserting at the ad's own position puts the rows after the ad. With the ad at 3,
			// inserting 2 rows at 1 moves it to 5, while inserting at 3 notifies 4 and leaves it.
			if (positionStart < adPosition) {
				notifyItemRangeInserted(positionStart, itemCount);
				newAdPosition = adPosition + itemCount;
			} else {
				notifyItemRangeInserted(positionStart + 1, itemCount);
			}

			adPosition = newAdPosition;
			notifyAdPositionChanged(adPosition);
		}

	}

	public final void wrapNotifyItemRangeChanged(int positionStart, int itemCount) {

		if (adPosition == -999) {
			notifyItemRangeChanged(positionStart, itemCount);
		} else {
			// As in range removal, a range across the ad is split so the ad row is never reported
			// changed.
			if (positionStart < adPosition) {
				final int positionEnd = positionStart + itemCount;
				if (positionEnd <= adPosition) {
					notifyItemRangeChanged(positionStart, itemCount);
				} else {
					notifyItemRangeChanged(positionStart, adPosition - positionStart);
					notifyItemRangeChanged(adPosition + 1, positionEnd - adPosition);
				}
			} else {
				notifyItemRangeChanged(positionStart + 1, itemCount);
			}
		}

	}

	public final void wrapNotifyItemMoved(int fromPosition, int toPosition) {
		if (adPosition == -999) {
			notifyItemMoved(fromPosition, toPosition);
		} else {
			int newAdPosition = adPosition;
			// The wrapped row equal to adPosition sits just after the ad, at adapter adPosition +
			// 1. With the ad at 3, moving wrapped row 3 to 1 moves adapter 4 to 1, and the ad
			// becomes 4.
			if (fromPosition == adPosition) {
				if (toPosition > adPosition)
					notifyItemMoved(fromPosition + 1, toPosition + 1);

				if (toPosition < adPosition) {
					notifyItemMoved(fromPosition + 1, toPosition);
					newAdPosition = adPosition + 1;
				}

			}

			// A row moved onto the ad's wrapped position from before it lands just after the ad,
			// which moves the ad to adPosition - 1.
			if (toPosition == adPosition) {
				if (fromPosition > adPosition)
					notifyItemMoved(fromPosition + 1, toPosition + 1);

				if (fromPosition < adPosition) {
					notifyItemMoved(fromPosition, toPosition + 1);
					newAdPosition = adPosition - 1;
				}

			}

			// Moves across the ad shift it by one toward the row's old position; moves on one side
			// leave it in place.
			if (fromPosition < adPosition && adPosition < toPosition) {
				notifyItemMoved(fromPosition, toPosition + 1);
				newAdPosition = adPosition - 1;
			}

			if (fromPosition > adPosition && adPosition > toPosition) {
				notifyItemMoved(fromPosition + 1, toPosition);
				newAdPosition = adPosition + 1;
			}

			if (fromPosition < adPosition && toPosition < adPosition) {
				notifyItemMoved(fromPosition, toPosition);
			}

			if (fromPosition > adPosition && toPosition > adPosition) {
				notifyItemMoved(fromPosition + 1, toPosition + 1);
			}

			adPosition = newAdPosition;
			notifyAdPositionChanged(adPosition);
		}
	}

	/**
	 * Insertion at the ad position goes after the ad; only insertions before it move the ad and
	 * notify the listener.
	 */
	public final void wrapNotifyItemInserted(int position) {
		if (adPosition == -999) {
			notifyItemInserted(position);
		} else {
			if (adPosition > position) {
				notifyItemInserted(position);
				adPosition += 1;
				notifyAdPositionChanged(adPosition);

			} else {
				notifyItemInserted(position + 1);
			}
		}
	}

	/**
	 * Relays the ad's adapter position to the listener taken from the last setAdPosition request,
	 * if any.
	 */
	private void notifyAdPositionChanged(final int position) {
		if (adPositionMovedListener != null)
			adPositionMovedListener.onPositionMoved(position);
	}
}
