/*
 * Shows stations like StationAdapter: each row holds a name, an address, a distance, an icon and a
 * nested five-column fuel grid of CarburantLightAdapter cells. Unlike StationAdapter, it also sets
 * a listener on each nested adapter, so a tap on a fuel cell reports the enclosing station. Both
 * the row tap and the fuel tap therefore call the same OnItemClickListener with a Station and its
 * position. The grid adapter and its layout manager are rebuilt on every bind.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.List;

import model.Carburant;
import model.Station;
import utils.PackageUtils;

public class StationAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Always replaced by the constructor's list, which is kept by reference.
     */
    private List<Station> items = new ArrayList<>();

    private Context context;
    /**
     * One listener serves both the row taps and the nested fuel taps; while it is null, both are
     * ignored.
     */
    private OnItemClickListener listener;
    /**
     * Reassigned on every bind, so it refers only to the last bound row's grid adapter.
     */
    private CarburantLightAdapter nestedAdapter;


    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public TextView name, address, distance;
        public ImageView image;
        public View parentLayout;
        public RecyclerView recyclerView;


        public FavoriteViewHolder (View v) {
            super(v);

            image = (ImageView) v.findViewById(R.id.image);
            name = (TextView) v.findViewById(R.id.name);
            address = (TextView) v.findViewById(R.id.adresse);
            distance = (TextView) v.findViewById(R.id.distance);

            recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
            parentLayout = v.findViewById(R.id.lyt_parent);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Station obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }

    // Provide a suitable constructor
    public StationAdapter2(Context context, List<Station> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FavoriteViewHolder) {

            FavoriteViewHolder vItem = (FavoriteViewHolder) holder;
            final Station station = items.get(position);



            // Configuration du RecyclerView imbriqué
            vItem.recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
            // The grid's own size does not depend on its content changes.
            vItem.recyclerView.setHasFixedSize(true);
            // The grid does not scroll by itself inside the station list.
            vItem.recyclerView.setNestedScrollingEnabled(false);
            // Built fresh from this station's fuel list, so a recycled row never keeps the fuels
            // of its previous station.
            nestedAdapter = new CarburantLightAdapter(context, station.getCarburants());
            vItem.recyclerView.setAdapter(nestedAdapter);

            // The fuel and its index are dropped. For example, tapping the third fuel of the
            // station at position 2 reports that station and 2, not the fuel and 2.
            nestedAdapter.setOnItemClickListener(new CarburantLightAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Carburant obj, int carburantPosition) {
                    if (listener != null) {
                        // position is the station's bind-time index, captured by this inner class
                        // from the enclosing method.
                        listener.onItemClick(view, items.get(position), position);
                    }
                }
            });



            vItem.name.setText(station.getName());
            vItem.address.setText(station.getAddress());
            vItem.distance.setText(station.getDistance());
            // Hands the station's icon resource id and the ImageView to PackageUtils.
            PackageUtils.displayImage(context, vItem.image, station.getIconResId()); //ImageView, StationImage



            // Taps on the row outside the grid reach the same listener with the same arguments.
            vItem.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, items.get(position), position);
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout as StationAdapter; it is not attached here, because
        // RecyclerView adds it.
        View root_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carburant_favoris, parent, false);
        return new FavoriteViewHolder(root_view);

    }
}
