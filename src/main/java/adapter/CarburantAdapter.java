/*
 * Shows each fuel (Carburant) as a card row in a RecyclerView. onCreateViewHolder inflates
 * card_carburant, and CarburantViewHolder looks up its views once. onBindViewHolder then fills the
 * title, price and majoration, colours them by the rupture flag, tints the title from the
 * categories in StationDatabase, and wires the card click to the optional listener. The
 * constructor keeps a reference to the list it is given, so getItemCount and the click handler
 * read that list as it stands at the moment they run.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.List;

import model.Carburant;
import model.ShopCategory;
import utils.StationDatabase;

public class CarburantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {                  ///   CARD CARBURANT ADAPTER

    /**
     * The empty list from the initializer is always replaced by the constructor argument; a null
     * argument makes getItemCount throw NullPointerException.
     */
    private List<Carburant> items = new ArrayList<>();

    private Context ctx;
    /**
     * Stays null until setOnItemClickListener is called; clicks that arrive while it is null are
     * ignored.
     */
    private OnItemClickListener listener;


    public class CarburantViewHolder extends RecyclerView.ViewHolder {
        public TextView title,price,majoration;
        public CardView cardView;


        /**
         * Runs once per inflated row, so later binds reuse these lookups; each id must exist in
         * card_carburant or the field is null.
         */
        public CarburantViewHolder (View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.title);
            majoration = (TextView) v.findViewById(R.id.maj);
            price = (TextView) v.findViewById(R.id.prix);

            cardView = (CardView) v.findViewById(R.id.cardview);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Carburant obj, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }

    // Provide a suitable constructor
    public CarburantAdapter(Context ctx, List<Carburant> items) {
        this.items = items;
        this.ctx = ctx;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only one view type is ever created, so holders from onCreateViewHolder always pass this
        // check.
        if (holder instanceof CarburantViewHolder) {
            final CarburantViewHolder vItem = (CarburantViewHolder) holder;
            final Carburant car = items.get(position);

            vItem.title.setText(car.getTitle());                    // CARBURANT TILES
            // Any value other than exactly "false" counts as rupture for the text, while only
            // exactly "true" turns it red. For example, "False" shows "RUPTURE" in grey. A null
            // rupture value throws here.
            vItem.price.setText(car.getRupture().equals("false") ? car.getPrice() : "RUPTURE" );
            vItem.majoration.setText(car.getRupture().equals("false") ? car.getMajoration() : car.getRuptureInfo());

            // Red text is applied only when rupture is exactly "true"; other rows get the card's colors.
            if (car.getRupture().equals("true")){
                vItem.price.setTextColor(ContextCompat.getColor(ctx, R.color.red_700));
                vItem.majoration.setTextColor(ContextCompat.getColor(ctx, R.color.red_700));
            } else {
                vItem.price.setTextColor(ContextCompat.getColor(ctx, R.color.grey_900));
                vItem.majoration.setTextColor(ContextCompat.getColor(ctx, R.color.grey_600));
            }


            // Categories are reloaded on every bind. The title background takes the color of each
            // category whose title equals the fuel title exactly, so the last match wins and no
            // match leaves the card's grey.
            vItem.title.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_700));
            List<ShopCategory> filteredItems = StationDatabase.getCategories(ctx);   // CARBURANT COLOR BACKGROUND

            // The titles are compared with equals, so case and spacing must match: "Gazole" does
            // not match "gazole".
            for (ShopCategory category : filteredItems){
                if (category.title.equals(car.getTitle())){
                    // category.color holds a colour resource id, which is resolved against the
                    // adapter's context.
                    int colorint = ContextCompat.getColor(ctx, category.color);

                    vItem.title.setBackgroundColor(colorint);

                }
            }



            // card view category
            vItem.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one captured at bind time, so the click passes whatever
                    // the list holds at that index when the tap happens.
                    if (listener != null)
                        listener.onItemClick(v, items.get(position), position);
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies the layout params.
        View root_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_carburant, parent, false);
        return new CarburantViewHolder(root_view);
    }
}
