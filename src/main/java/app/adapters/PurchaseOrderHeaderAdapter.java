/*
 * Shows purchase-order header cards from a cursor: code, name, joined address, distance from the
 * user and an availability status colour. Subclasses can swap the row layout through
 * getLayoutResId and the holder type through createViewHolder, which the type parameter T names.
 * refreshColumnIndices caches column positions for onBindViewHolder, and the public lastLocation
 * field, read on every bind, drives the distance text. A click moves the shared cursor to the
 * tapped row, builds a PurchaseOrderHeader and dispatches on the view id to the distance or
 * receipts listener, either of which must be a PurchaseOrderListFragment.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import app.auth.ui.BaseActivity;
import app.mobile.commons.adapters.BaseCursorAdapter;
import app.util.CommonUtils;
import app.blanket.orders.PurchaseOrderListFragment;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.activity.PurchaseOrdersActivity;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

/**
 * createViewHolder casts a plain HeaderViewHolder to T without a check, so a subclass that uses
 * another holder type must override it.
 */
public class PurchaseOrderHeaderAdapter<T extends PurchaseOrderHeaderAdapter.HeaderViewHolder>
        extends BaseCursorAdapter {
    public int codeIndex, nameIndex, address1Index, address2Index, address3Index, address4Index, postCodeIndex,
            poAvailableIndex, latitudeIndex, longitudeIndex;
    /**
     * When null, no distance is shown on any card.
     */
    public Location lastLocation;
    /**
     * True converts kilometres to miles before formatting.
     */
    public final boolean distanceInMiles;
    public final int iconResId;
    public OnDistanceClickListener distanceListener;
    public OnReceiptsClickListener receiptsListener;
    /**
     * Read only when a holder is created: when true, the requisitions link is hidden; changing it
     * later affects only new holders.
     */
    public boolean showPoReceipts;
    /**
     * Resolved once in the constructor; active is used when po_available is above zero, inactive
     * otherwise.
     */
    public final int statusColorActive, statusColorInactive;

    public PurchaseOrderHeaderAdapter(Context context, boolean distanceInMiles, PurchaseOrderHeaderType type) {
        super(context, null);
        statusColorActive = ContextCompat.getColor(context, R.color.coins_card_blue);
        statusColorInactive = context.getColor(R.color.coins_card_gray);

        this.distanceInMiles = distanceInMiles;
        this.iconResId = type.iconResId;
        // Only the CONTRACT header type turns this off.
        this.showPoReceipts = type != PurchaseOrderHeaderType.CONTRACT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(context)
                .inflate(getLayoutResId(), parent, false);

        // Delegated to the overridable hook so subclasses can return their own holder.
        return createViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        HeaderViewHolder hvh = (HeaderViewHolder) holder;
        String code = cursor.getString(codeIndex);
        String name = cursor.getString(nameIndex);
        String address1 = cursor.getString(address1Index);
        String address2 = cursor.getString(address2Index);
        String address3 = cursor.getString(address3Index);
        String address4 = cursor.getString(address4Index);
        String postCode = cursor.getString(postCodeIndex);
        double latitude = cursor.getDouble(latitudeIndex);
        double longitude = cursor.getDouble(longitudeIndex);

        // The five address parts are joined with ", "; if the result is empty, the no_address
        // string is shown, parsed as HTML.
        String address = CommonUtils.joinNonEmpty(", ",
                address1, address2, address3, address4, postCode);
        if (TextUtils.isEmpty(address)) {
            hvh.addressView.setText(Html.fromHtml(context.getString(R.string.no_address)));
        } else {
            hvh.addressView.setText(address);
        }

        // dist stays 0 when there is no location or the header sits at 0,0. Both 0 and -1 hide the
        // distance text below.
        double dist = 0;
        Location location = lastLocation;
        if (location != null && (latitude != 0 || longitude != 0)) {
            // We have a last good location measurement
            double myLatitude = location.getLatitude();
            double myLongitude = location.getLongitude();
            // Work out the distance
            if (latitude == 0 && longitude == 0) {
                dist = -1;
            } else {
                // distanceBetween writes metres into results[0], so 2500 m becomes 2.5 km after
                // the division.
                float[] results = new float[3];
                Location.distanceBetween(myLatitude, myLongitude,
                        latitude, longitude,
                        results);
                // Convert to km
                dist = results[0] / 1000.0f;
            }
        }
        if (dist != -1 && dist != 0) {
            String distanceAway;
            if (distanceInMiles) {
                // Miles: 10 km × 0.621371192 ≈ 6.21 miles.
                dist = dist * 0.621371192;
                distanceAway = context.getString(R.string.miles_away, dist);
            } else {
                distanceAway = context.getString(R.string.km_away, dist);
            }
            hvh.distanceView.setText(distanceAway);
            hvh.distanceView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the card keeps its layout space.
            hvh.distanceView.setVisibility(View.INVISIBLE);
        }
        // po_available is optional; a missing column (index -1) counts as unavailable.
        boolean poAvailable = poAvailableIndex != -1 && cursor.getInt(poAvailableIndex) > 0;

        hvh.contractNameView.setText(name);
        hvh.contractNumberView.setText(code);
        hvh.contactCard.setStatusColor(poAvailable ? statusColorActive : statusColorInactive);
        hvh.contactCard.setStatusIcon(iconResId);
    }

    /**
     * Cache the column indices.
     */
    @Override
    public void refreshColumnIndices() {
        // The base refresh runs first; with no cursor the cached indices are left unchanged.
        super.refreshColumnIndices();
        Cursor cursor = this.cursor;
        if (cursor != null) {
            codeIndex = cursor.getColumnIndex("code");
            nameIndex = this.cursor.getColumnIndex("name");
            address1Index = this.cursor.getColumnIndex("address1");
            address2Index = this.cursor.getColumnIndex("address2");
            address3Index = this.cursor.getColumnIndex("address3");
            address4Index = this.cursor.getColumnIndex("address4");
            postCodeIndex = this.cursor.getColumnIndex("post_code");
            this.cursor.getColumnIndex("distance");
            poAvailableIndex = this.cursor.getColumnIndex("po_available");
            latitudeIndex = this.cursor.getColumnIndex("latitude");
            longitudeIndex = this.cursor.getColumnIndex("longitude");
        }
    }

    /**
     * Get the layout file used to inflate each entry.
     * @return layout ID of the item row layout file
     */
    public int getLayoutResId() {
        // Default card layout; override together with createViewHolder to use another row design.
        return R.layout.purchase_order_header_card;
    }

    /**
     * Create a view holder.
     * @param view to embed in the view holder
     * @return PurchaseOrderHeaderAdapter.HeaderViewHolder
     */
    public T createViewHolder(View view) {
        //noinspection unchecked
        return (T) new HeaderViewHolder(view);
    }

    /**
     * Same effect as assigning receiptsListener directly.
     */
    public void setReceiptsListener(OnReceiptsClickListener listener) {
        receiptsListener = listener;
    }

    /////////////////////////////////////////////////////////
    //  ViewHolder implementation
    /////////////////////////////////////////////////////////

    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Views are found once per holder and reused on every bind.
         */
        public final BaseCardView contactCard;
        public final TextView contractNumberView, contractNameView, addressView, distanceView;

        public HeaderViewHolder(View view) {
            super(view);
            contactCard = (BaseCardView) view.findViewById(R.id.contact_item);
            contractNumberView = (TextView) view.findViewById(R.id.contract_number);
            contractNameView = (TextView) view.findViewById(R.id.contract_name);
            addressView = (TextView) view.findViewById(R.id.address);
            distanceView = (TextView) view.findViewById(R.id.distance);
            View poReceiptsLinkView = view.findViewById(R.id.po_receipts_link);
            // When PO receipts are shown, the requisitions link is hidden; the receipts link is
            // wired for clicks in both cases.
            if (showPoReceipts) {
                View requisitionsLinkView = view.findViewById(R.id.requisitions_link);
                requisitionsLinkView.setVisibility(View.GONE);
            }
            // All three click targets arrive at onClick and are dispatched by view id.
            distanceView.setOnClickListener(this);
            contactCard.setOnClickListener(this);
            poReceiptsLinkView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Moves the adapter's shared cursor to the tapped row before reading it; the cursor is
            // left on that row afterwards.
            int position = getAdapterPosition();
            Cursor headersCursor = cursor;
            headersCursor.moveToPosition(position);
            PurchaseOrderHeader header = PurchaseOrderHeader.fromCursor(headersCursor);
            // Only the distance and po_receipts_link ids lead to an action; other ids, such as the
            // card's, pass through without one.
            onItemAction(v.getId(), header);
        }

        /**
         * Both branches assume their listener is a PurchaseOrderListFragment; any other
         * implementation throws ClassCastException.
         */
        public void onItemAction(int actionId, PurchaseOrderHeader header) {
            if (actionId == R.id.distance) {
                OnDistanceClickListener listener = distanceListener;
                if (listener != null) {
                    PurchaseOrderListFragment fragment = (PurchaseOrderListFragment) listener;
                    // Asks LocationService for a fresh last-known location instead of using the
                    // adapter's lastLocation; null gives the no-location toast.
                    Location location = LocationService.getLastKnownLocation(fragment.getContext());
                    if (location != null) {
                        double longitude = header.longitude;
                        double latitude = header.latitude;
                        // A header at 0,0 has no usable coordinates, so nothing is opened.
                        if (latitude != 0.0 || longitude != 0.0) {
                            // Show directions from the current location to the header's location
                            fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr="
                                            + location.getLatitude() + "," + location.getLongitude()
                                            + "&daddr=" + latitude + "," + longitude)));
                        }
                    } else {
                        Toast.makeText(fragment.getContext(), R.string.alert_no_location_provider,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (actionId == R.id.po_receipts_link) {
                OnReceiptsClickListener listener = receiptsListener;
                if (listener != null) {
                    PurchaseOrderListFragment fragment = (PurchaseOrderListFragment) listener;
                    // The selected header is stored on the application before the activity starts.
                    // Without an active session the host activity validates the session instead.
                    if (fragment.app.isSessionActive()) {
                        fragment.app.setSelectedPurchaseOrderHeader(header);
                        // The selected header has already been stored on the application, where
                        // the started activity can read it.
                        Intent intent = new Intent(fragment.app, PurchaseOrdersActivity.class);
                        ((BaseActivity) fragment.getContext()).startActivity(intent);
                    } else {
                        fragment.host.validateSession();
                    }
                }
            }
        }
    }

    /**
     * User has clicked on the distance from user to PurchaseOrderHeader
     */
    public interface OnDistanceClickListener {
    }

    /**
     * User has clicked on the link to view the PO receipts
     */
    public interface OnReceiptsClickListener {
    }
}
